/*
 * Contact screen showing a title and an HTML body. The content is fetched through SimpleDataLoader
 * with the GetContact command and cached in GlobalVars.contactHtml, so later visits skip the load.
 * Any failure while loading or parsing leaves the cache null and the screen without content.
 * onResume highlights the info tab and then clears selectedTab.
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

public class WebContactActivity extends TabActivitySample {

        
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        
        // The content is loaded only while the cache is null; after that the cached content is
        // reused.
        if (GlobalVars.contactHtml == null) {
            JSONObject j = null;
            try {
                SimpleDataLoader loader = new SimpleDataLoader(this); 
                j = loader.parseDataFromFile(GlobalVars.BASEURLV2+"cmd=GetContact", "GetContact");
                // The response must hold a "data" object with "title" and "html" strings. A
                // missing key throws into the catch, which logs it, and the cache stays null.
                j = j.getJSONObject("data");
                GlobalVars.contactHtml = new SimpleWebContent(j.getString("title"), j.getString("html") );
            } catch (Exception e) {
            	Log.e("westend", "GetContact failed - " + e);
            }
        }
        
        WebView webContainer;
        if (GlobalVars.contactHtml != null) {

            // set the title
            TextView t = (TextView) findViewById(R.id.titletext);
            t.setText(GlobalVars.contactHtml.getTitle());
            
            // set the html
            webContainer = (WebView) findViewById(R.id.webContainer);
            WebChromeClient wc = new WebChromeClient() {};
            webContainer.setWebChromeClient(wc);
            webContainer.getSettings().setDefaultTextEncodingName("utf-8");
            // Every API level passes the HTML to loadDataWithBaseURL with a null base URL, so a '#'
            // or '%' in it stays text (loadData would read the HTML as a URL).
            webContainer.loadDataWithBaseURL(null, GlobalVars.contactHtml.getContent(), "text/html", "utf-8", null);
        }
    }
		
    @Override
    public void onResume() {
	// selectedTab is set so that super.onResume marks the info tab. It is then reset to 0, so
	// menuSelected opens any tapped tab, including info.
	GlobalVars.selectedTab = R.id.menu_info;
	super.onResume();
	GlobalVars.selectedTab = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returning false means no options menu is shown.
	Log.i("westend", "Menu opened!!!");
    	return false;
    }

    @Override
    public void onPause() {
	super.onPause();
    }	
}
