package hu.renrivik.westend;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Children's menu from GlobalVars.GetChildMenu (cmd=getChildMenu): each row shows an item's title
 * and opens its HTML.
 */
public class ChildrenActivity extends TabActivitySample {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_list);
		((TextView) findViewById(R.id.titletext)).setText("GYERMEK");

		ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
		if (GlobalVars.GetChildMenu != null) {
			for (int i = 0; i < GlobalVars.GetChildMenu.length(); i++) {
				try {
					JSONObject menuItem = GlobalVars.GetChildMenu.getJSONObject(i);
					HashMap<String, Object> menu = new HashMap<String, Object>();
					menu.put("name", menuItem.getString("title"));
					WebView html = new WebView(this);
					html.getSettings().setDefaultTextEncodingName("utf-8");
					html.loadDataWithBaseURL(null, menuItem.getString("html"), "text/html", "utf-8", null);
					menu.put("content", html);
					objects.add(menu);
				} catch (JSONException e) {
				}
			}
		}

		ExpandableAdapter adapter = new ExpandableAdapter(this, R.layout.expandable_list_item, objects);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		adapter.setListView(lv);
	}

	@Override
	public void onResume() {
		GlobalVars.selectedTab = R.id.menu_info;
		super.onResume();
		GlobalVars.selectedTab = 0;
	}
}
