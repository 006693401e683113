package hu.renrivik.westend;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import hu.renrivik.common.task.SimpleDataLoader;
import hu.renrivik.westend.model.SimpleWebContent;

import org.json.JSONObject;

/**
 * Shows the rules page, fetched once per process and kept in GlobalVars so later visits skip the
 * request.
 */
public class WebRulesActivity extends TabActivitySample {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_content);
		
		// load rules only once
		if ( GlobalVars.rulesHtml == null ) 
			try {
				// load rules data
				JSONObject data = new SimpleDataLoader(this).parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetRules", "GetRules").getJSONObject("data");
				// Any failure while loading or parsing is swallowed, leaving rulesHtml null; the
				// screen then stays empty and the next onCreate tries again.
				GlobalVars.rulesHtml = new SimpleWebContent(data.getString("title"), data.getString("html"));
			} catch (Exception e) { }
		
		// load data to GUI
		if (GlobalVars.rulesHtml != null)
		{
		final TextView titleText = (TextView) findViewById(R.id.titletext);
		titleText.setText(GlobalVars.rulesHtml.getTitle());
		
	    final WebView webView = (WebView) findViewById(R.id.webContainer);
	    webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.setWebChromeClient(new WebChromeClient() {
		});		
	    // Every level passes the HTML through loadDataWithBaseURL with a null base, so a '#' or '%'
	    // in it stays text (loadData would read the HTML as a URL).
	    webView.loadDataWithBaseURL(null, GlobalVars.rulesHtml.getContent(), "text/html", "utf-8", null);
		}
	
	
	}

	public void onResume()
	{
		// selectedTab is set only for the duration of super.onResume(), so the base class sees the
		// info tab as selected and later code sees 0.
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
