/*
 * Parking screen that shows a title and an HTML body fetched with the GetParking command through
 * SimpleDataLoader. The result is cached in GlobalVars.parkingHtml, so repeat visits skip the
 * load. A failure leaves the cache null and the screen empty. Unlike the other web screens,
 * onResume leaves selectedTab set to the parking tab.
 */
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

public class WebParkActivity extends TabActivitySample {
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        
        // Loads only when nothing is cached yet; otherwise parkingHtml is reused.
        if (GlobalVars.parkingHtml == null) {
            try {
                SimpleDataLoader loader = new SimpleDataLoader(this); 
                JSONObject j = loader.parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetParking", "GetParking");
                // Expects "data" with "title" and "html". A missing key throws into the catch,
                // which logs it and leaves parkingHtml null.
                j = j.getJSONObject("data");
                GlobalVars.parkingHtml = new SimpleWebContent(j.getString("title"), j.getString("html") );
            } catch (Exception e) {
            	Log.e("westend", "GetParking failed - " + e);
            }
        }
        
        WebView webContainer;
        if (GlobalVars.parkingHtml != null) {

            // set the title
            TextView t = (TextView) findViewById(R.id.titletext);
            t.setText(GlobalVars.parkingHtml.getTitle());
            
            // set the html
            webContainer = (WebView) findViewById(R.id.webContainer);
            webContainer.getSettings().setDefaultTextEncodingName("utf-8");
            WebChromeClient wc = new WebChromeClient() {};
            webContainer.setWebChromeClient(wc);
            // Every API level uses loadDataWithBaseURL with a null base URL, so a '#' or '%' in the
            // HTML stays text (loadData would read the HTML as a URL).
            webContainer.loadDataWithBaseURL(null, GlobalVars.parkingHtml.getContent(), "text/html", "utf-8", null);
        }
    }
		
    @Override
    public void onResume() {
	// selectedTab stays on the parking tab after super.onResume, so menuSelected ignores taps on
	// that tab while this screen is current.
	GlobalVars.selectedTab = R.id.menu_parking;
	super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// No options menu is shown, since false is returned.
	Log.i("westend", "Menu opened!!!");
    	return false;
    }

    @Override
    public void onPause() {
	super.onPause();
    }	
}
