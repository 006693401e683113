/*
 * Builds an expandable list of archived newsletters from the shared JSON array
 * GlobalVars.GetAllNewsletter. Each entry's "date" becomes the row name, and the body is a WebView
 * that renders the HTML stored in GlobalVars.NewsletterMap under the entry's "id". The rows go to
 * an ExpandableAdapter, which is bound to the screen's list view.
 */
package hu.renrivik.westend;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsletterArchActivity extends TabActivitySample {
	String mResult;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsletter_arch);
        TextView title = (TextView) findViewById(R.id.titletext);
        title.setText("HÍRLEVÉL ARCHÍVUM");

        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
        if (GlobalVars.GetAllNewsletter != null) { 
	        // Walks the array from the end, so the list shows it reversed: with three entries the
	        // indices run 2, 1, 0, and the array's last entry comes first.
	        for(int i=GlobalVars.GetAllNewsletter.length()-1; i>=0; i--) {
	            // An entry missing "id" or "date" throws JSONException and is skipped silently;
	            // the remaining entries are still listed.
	            try {
	            	JSONObject item = GlobalVars.GetAllNewsletter.getJSONObject(i);
	                String itemId = item.getString("id");
	                String itemDate = item.getString("date");
	                HashMap<String, Object> menu = new HashMap<String, Object>();
	            	menu.put("name", itemDate);
	            	LinearLayout menuContent = (LinearLayout)mLayoutInflater.inflate(R.layout.list_content_news_arch, null); 
					
		            WebView mWebView = (WebView)menuContent.findViewById(R.id.news_arch_web);
					// Wide viewport with overview mode, plus the initial scale of 30 percent set
					// below, opens the page zoomed out to fit; pinch zoom stays available.
					mWebView.getSettings().setLoadWithOverviewMode(true);
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
					mWebView.getSettings().setSupportZoom(true);
					mWebView.setInitialScale(30);
					mWebView.getSettings().setDefaultTextEncodingName("utf-8");
					// The stored newsletter is only a body fragment, so it is wrapped in a full
					// document with a device-width viewport meta tag.
					String header = "<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head><body>";
					String footer = "</body></html>";
					// Every level hands the HTML to loadDataWithBaseURL with a null base and UTF-8,
					// so accented text decodes and a '#' or '%' stays text (loadData would read the
					// HTML as a URL).
					mWebView.loadDataWithBaseURL(null, header+GlobalVars.NewsletterMap.get(itemId)+footer, "text/html", "utf-8", null);
	            	menu.put("content", menuContent);
	            	objects.add(menu);
	            } catch (JSONException e) {
	            }
			}
        }
        ExpandableAdapter adapter = new ExpandableAdapter(this, R.layout.expandable_list_item, objects);
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(adapter);
        // The adapter is also handed the ListView it is attached to, after setAdapter.
        adapter.setListView(lv);
    }

    @Override
    public void onResume() {
        // selectedTab is set only around super.onResume, so the base class sees the info tab as
        // current; it is reset to 0 straight after.
        GlobalVars.selectedTab = R.id.menu_info;
        super.onResume();
        GlobalVars.selectedTab = 0;
    }
}
