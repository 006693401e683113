/*
 * Opening-hours screen showing a title and an HTML body. The content is fetched once with the
 * GetOpeningHours command via SimpleDataLoader and kept in GlobalVars.openingHoursHtml. Any
 * exception while loading or parsing leaves the cache null, and the screen then shows nothing.
 * onResume highlights the info tab and afterwards clears selectedTab.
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

public class WebOpeningHoursActivity extends TabActivitySample {

        
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        
        // The load runs only while openingHoursHtml is null; a cached value skips it.
        if (GlobalVars.openingHoursHtml == null) {
            try {
                SimpleDataLoader loader = new SimpleDataLoader(this); 
                JSONObject j = loader.parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetOpeningHours", "GetOpeningHours");
                // Requires a "data" object with "title" and "html" strings. Anything missing
                // throws into the catch, which logs it, so nothing is cached and the next visit
                // tries again.
                j = j.getJSONObject("data");
                GlobalVars.openingHoursHtml = new SimpleWebContent(j.getString("title"), j.getString("html") );
            } catch (Exception e) {
            	Log.e("westend", "GetOpeningHours failed - " + e);
            }
        }
        
        WebView webContainer;
        if (GlobalVars.openingHoursHtml != null) {

            // set the title
            TextView t = (TextView) findViewById(R.id.titletext);
            t.setText(GlobalVars.openingHoursHtml.getTitle());
            
            // set the html
            webContainer = (WebView) findViewById(R.id.webContainer);
            webContainer.getSettings().setDefaultTextEncodingName("utf-8");
            WebChromeClient wc = new WebChromeClient() {};
            webContainer.setWebChromeClient(wc);
            // Every API level passes the body to loadDataWithBaseURL with a null base URL, so a '#'
            // or '%' in it stays text (loadData would read the body as a URL).
            webContainer.loadDataWithBaseURL(null, GlobalVars.openingHoursHtml.getContent(), "text/html", "utf-8", null);
        }
    }
		
    @Override
    public void onResume() {
	// super.onResume highlights the view whose id is stored here. Resetting selectedTab to 0
	// afterwards lets menuSelected open any tapped tab.
	GlobalVars.selectedTab = R.id.menu_info;
	super.onResume();
	GlobalVars.selectedTab = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returning false suppresses the options menu.
	Log.i("westend", "Menu opened!!!");
    	return false;
    }

    @Override
    public void onPause() {
	super.onPause();
    }	
}
