/*
 * Shows the voucher page and links from it to the rules screen and to the shop finder. onCreate
 * fetches the voucher title and HTML through SimpleDataLoader only while GlobalVars.voucherHtml is
 * still null, so a successful load is reused by later launches. It then renders the cached HTML
 * into the WebView.
 */
package hu.renrivik.westend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hu.renrivik.common.task.SimpleDataLoader;
import hu.renrivik.westend.model.SimpleWebContent;

import org.json.JSONObject;

public class WebVoucherActivity extends TabActivitySample {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_voucher_content);
		
		// Any failure in loading or parsing is swallowed and leaves voucherHtml null. This
		// onCreate then shows an empty page, and the next one tries again.
		if (GlobalVars.voucherHtml == null) 
			try {
				// load voucher data
				JSONObject data = new SimpleDataLoader(this).parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetVoucher", "GetVoucher").getJSONObject("data");
				GlobalVars.voucherHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
			} catch (Exception e) { }
		
		if (GlobalVars.voucherHtml != null)
		{
	    final WebView webView = (WebView) findViewById(R.id.webContainer);
	    webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setWebChromeClient(new WebChromeClient() {
		});		
	    // Every level passes the HTML through loadDataWithBaseURL with a null base, so a '#' or '%'
	    // in it stays text (loadData would read the HTML as a URL).
	    webView.loadDataWithBaseURL(null, GlobalVars.voucherHtml.getContent(), "text/html", "utf-8", null);
		}
	    
	}

	public void onRulesBtnClick(View item)
	{
		Intent rulesIntent = new Intent(this, WebRulesActivity.class);
		startActivity(rulesIntent);
	}	

	public void onCouponBtnClick(View item)
	{
		Intent couponIntent = new Intent(this, ShopFinderActivity.class);
		// The extra's value is the int resource id R.id.onlyCoupons.
		couponIntent.putExtra("onlyCoupons", R.id.onlyCoupons);
		startActivity(couponIntent);
	}	
	
	public void onResume()
	{
		// selectedTab holds the info menu id only while super.onResume runs and is reset to 0
		// right after it.
		GlobalVars.selectedTab = R.id.menu_info;
	    super.onResume();
	    GlobalVars.selectedTab = 0;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("westend", "Menu opened!!!");		
		return false; // don't display anything on the panel
	}

	@Override
	public void onPause() {		
		super.onPause();
	}
	
}
