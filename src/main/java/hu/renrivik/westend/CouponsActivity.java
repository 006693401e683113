package hu.renrivik.westend;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.common.task.ImageFetcher;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon list from GlobalVars.GetCoupons (cmd=GetCoupons). Each row shows the coupon's title
 * ("cim") and opens its image ("kep"). It may be the first screen after the start, so the news
 * tab is marked while resuming and every tab leads on.
 */
public class CouponsActivity extends TabActivitySample {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_list);
		((TextView) findViewById(R.id.titletext)).setText("Akciók");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
		if (GlobalVars.GetCoupons != null) {
			for (int i = 0; i < GlobalVars.GetCoupons.length(); i++) {
				try {
					JSONObject kupon = GlobalVars.GetCoupons.getJSONObject(i);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("name", kupon.getString("cim"));
					ImageView kep = new ImageView(this);
					kep.setAdjustViewBounds(true);
					// the server was asked for images of the screen width - 60
					new ImageFetcher(this, "kuponok").setImage(kep, kupon.getString("kep"), metrics.widthPixels - 60);
					item.put("content", kep);
					objects.add(item);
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
		GlobalVars.selectedTab = R.id.menu_news;
		super.onResume();
		GlobalVars.selectedTab = 0;
	}
}
