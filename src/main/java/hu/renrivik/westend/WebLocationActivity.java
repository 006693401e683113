/*
 * Location screen that shows a title and an HTML body obtained with the GetLocation command from
 * SimpleDataLoader. The result is cached in GlobalVars.locationHtml, so later visits reuse it
 * without loading. A failure anywhere in loading or parsing leaves the cache null and the screen
 * empty. onResume marks the info tab and then clears selectedTab.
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

public class WebLocationActivity extends TabActivitySample {

        
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        
        // Fetches only while locationHtml is null; a filled cache is reused on every later
        // onCreate.
        if (GlobalVars.locationHtml == null) {
            try {
                SimpleDataLoader loader = new SimpleDataLoader(this); 
                JSONObject j = loader.parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetLocation", "GetLocation");
                // The response must contain a "data" object with "title" and "html" strings.
                // Otherwise an exception reaches the catch, which logs it, and no content is cached.
                j = j.getJSONObject("data");
                GlobalVars.locationHtml = new SimpleWebContent(j.getString("title"), j.getString("html") );
            } catch (Exception e) {
            	Log.e("westend", "GetLocation failed - " + e);
            }
        }
        
        WebView webContainer;
        if (GlobalVars.locationHtml != null) {

            // set the title
            TextView t = (TextView) findViewById(R.id.titletext);
            t.setText(GlobalVars.locationHtml.getTitle());
            
            // set the html
            webContainer = (WebView) findViewById(R.id.webContainer);
            webContainer.getSettings().setDefaultTextEncodingName("utf-8");
            WebChromeClient wc = new WebChromeClient() {};
            webContainer.setWebChromeClient(wc);
            // Every API level loads the HTML with loadDataWithBaseURL and a null base URL, so a '#'
            // or '%' in it stays text (loadData would read the HTML as a URL).
            webContainer.loadDataWithBaseURL(null, GlobalVars.locationHtml.getContent(), "text/html", "utf-8", null);
        }
    }
		
    @Override
    public void onResume() {
	// The info tab is recorded for super.onResume to highlight. It is then cleared to 0, so
	// menuSelected does not treat any tab as current.
	GlobalVars.selectedTab = R.id.menu_info;
	super.onResume();
	GlobalVars.selectedTab = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// false is returned, so no options menu appears.
	Log.i("westend", "Menu opened!!!");
    	return false;
    }

    @Override
    public void onPause() {
	super.onPause();
    }	
}
