/*
 * Info screen that fetches a title and an HTML body with the GetInfo command through
 * SimpleDataLoader. The result is cached in GlobalVars.infoHtml, so only the first visit loads it.
 * If loading or parsing fails, the cache stays null and nothing is shown. onResume marks the info
 * tab, then clears selectedTab.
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

public class WebInfoActivity extends TabActivitySample {

        
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        
        // Loads only while the cache is empty; once it is filled, every visit reuses it.
        if (GlobalVars.infoHtml == null) {
            try {
                SimpleDataLoader loader = new SimpleDataLoader(this); 
                JSONObject j = loader.parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetInfo", "GetInfo");
                // Expects a "data" object holding "title" and "html". Any missing part throws into
                // the catch, which logs it and leaves infoHtml null.
                j = j.getJSONObject("data");
                GlobalVars.infoHtml = new SimpleWebContent(j.getString("title"), j.getString("html") );
            } catch (Exception e) {
            	Log.e("westend", "GetInfo failed - " + e);
            }
        }
        
        WebView webContainer;
        if (GlobalVars.infoHtml != null) {

            // set the title
            TextView t = (TextView) findViewById(R.id.titletext);
            t.setText(GlobalVars.infoHtml.getTitle());
            
            // set the html
            webContainer = (WebView) findViewById(R.id.webContainer);
            webContainer.getSettings().setDefaultTextEncodingName("utf-8");
            WebChromeClient wc = new WebChromeClient() {};
            webContainer.setWebChromeClient(wc);
            // Every API level passes the HTML to loadDataWithBaseURL with no base URL, so a '#' or
            // '%' in it stays text (loadData would read the HTML as a URL).
            webContainer.loadDataWithBaseURL(null, GlobalVars.infoHtml.getContent(), "text/html", "utf-8", null);
        }
    }
		
    @Override
    public void onResume() {
	// Setting selectedTab before super.onResume highlights the info tab. Resetting it to 0
	// afterwards lets every tab, info included, start its activity when tapped.
	GlobalVars.selectedTab = R.id.menu_info;
	super.onResume();
	GlobalVars.selectedTab = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// No options menu is shown, because false is returned.
	Log.i("westend", "Menu opened!!!");
    	return false;
    }

    @Override
    public void onPause() {
	super.onPause();
    }	
}
