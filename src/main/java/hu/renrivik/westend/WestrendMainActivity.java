/*
 * Builds the list of active subcategories across the fashion-and-trends categories. The category
 * array is loaded once into GlobalVars.GetFashionAndTrends. When either cache is null or empty,
 * the code fills GlobalVars.subcategories by category id and GetFashionAndTrendsMap with each
 * subcategory's item list, the map the gallery reads. A second pass over the categories turns
 * every active subcategory of an active category into a row map with a name, an icon and a click
 * listener. The rows are handed to an ExpandableAdapter on the ListView.
 */
package hu.renrivik.westend;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ExpandableAdapter;
import hu.renrivik.common.task.SimpleDataLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WestrendMainActivity extends TabActivitySample {
	
	/**
	 * Screen width minus 40 pixels, divided by 4, kept as a string. For example, 1080 px gives
	 * "260".
	 */
	private static String imageWidth; // to resize the image = display.width / column.count
	private static DisplayMetrics mMetrics;
	
	String mBaseUrl = GlobalVars.BASEURLV2;
	String mResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_westrend_main);

		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		imageWidth = String.valueOf((mMetrics.widthPixels - 40)/4);
		
		// Set header title
		final TextView TextTitle = (TextView) findViewById(R.id.titletext);
		TextTitle.setText("WesTrend");
		
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<HashMap<String, Object>> objects = new ArrayList<HashMap<String, Object>>();
		
		// A failed load is swallowed and leaves the array null. Both passes below are then
		// skipped, and the list stays empty.
		if ( GlobalVars.GetFashionAndTrends == null )
			try {
				GlobalVars.GetFashionAndTrends = new SimpleDataLoader(this).parseDataFromFile(mBaseUrl+"cmd=GetFashionAndTrends", "GetFashionAndTrends").getJSONArray("categories");
			} catch (Exception e) { }

		// The refill is skipped only when both caches already hold entries; otherwise every
		// subcategory is requested again.
		if ( GlobalVars.GetFashionAndTrends != null && (GlobalVars.GetFashionAndTrendsMap == null || GlobalVars.GetFashionAndTrendsMap.isEmpty() || GlobalVars.subcategories == null || GlobalVars.subcategories.isEmpty()))
		{
			for(int i=0; i< GlobalVars.GetFashionAndTrends.length(); i++){
				try {
					JSONObject entry = GlobalVars.GetFashionAndTrends.getJSONObject(i);
					JSONArray scs = entry.getJSONArray("subcategories");
					// Stores the whole subcategory array under the int category id, inactive
					// entries included.
					GlobalVars.subcategories.put(entry.getInt("id"), scs);
					for(int j=0; j< scs.length(); j++){
						try {
							JSONObject sub = scs.getJSONObject(j);
							Integer subId = sub.getInt("id");
							// One request per subcategory, each cached under its own
							// "GetFTCategory<id>" key; WestrendGaleryActivity later reads these lists
							// by subcategory id. A failed one skips only itself.
							JSONArray items = new SimpleDataLoader(this).parseData(mBaseUrl+"cmd=GetFashionAndTrends&categoryId="+subId, "GetFTCategory"+subId).getJSONArray("items");
							GlobalVars.GetFashionAndTrendsMap.put(String.valueOf(subId), items );
						} catch (Exception e) { }
					}
				} catch (Exception e) { }
			}
		}

		
		// Rows are rebuilt on every onCreate from the cached category array, not from the item
		// map.
		if ( GlobalVars.GetFashionAndTrends != null )
		{
			for(int i=0; i< GlobalVars.GetFashionAndTrends.length(); i++){
				JSONObject entry = null;
				try {
					entry = GlobalVars.GetFashionAndTrends.getJSONObject(i);
					JSONArray scs = entry.getJSONArray("subcategories");
					// The value is discarded, but a category without "title" throws here and
					// contributes no rows.
					entry.getString("title");
					int isactive = entry.getInt("isActive");
					final int id = entry.getInt("id");
					if ( isactive == 1 && scs != null )
					{
						// Create subcategory items
						for(int j=0; j< scs.length(); j++){
							final HashMap<String, Object> listItem = new HashMap<String, Object>();
							// The position counts all subcategories of the category, inactive ones
							// included. If entry 0 is inactive, the first row still passes
							// currindex 1.
							final int currindex = j;
							JSONObject sub = scs.getJSONObject(j);
							final int subId = sub.getInt("id");
							// A JSON error in one subcategory jumps to the outer catch. Rows
							// already added stay, but the rest of that category's subcategories
							// are dropped.
							int subisactive = sub.getInt("isActive");
							final String subName = sub.getString("name");
							String subUrl = sub.getString("thumbnailUrl");
							if (subisactive == 1)
							{
								listItem.put("name", subName);
								// An empty thumbnailUrl falls back to the bundled logo drawable
								// under "icon"; otherwise the row gets the URL with a fixed
								// "iconwidth" of "100".
								if (subUrl.length() > 0)
								{
									listItem.put("iconurl", subUrl);
									listItem.put("iconwidth", "100");
								}
								else
								{
									Drawable d = this.getResources().getDrawable(R.drawable._westendlogo_piros);
									listItem.put("icon", d);
								}
								// click action override
								View.OnClickListener oclo = new View.OnClickListener() {
									public void onClick(View arg0) {
										Intent FTIntent = new Intent(WestrendMainActivity.this, WestrendProductsGridActivity.class);
										FTIntent.putExtra("catid", String.valueOf(id));
										FTIntent.putExtra("subcatid", String.valueOf(subId));
										FTIntent.putExtra("title", subName);
										FTIntent.putExtra("currindex", String.valueOf(currindex));
										startActivity(FTIntent);
									}
								};
								listItem.put("ocl_override", oclo);								
								objects.add(listItem);
							}
						}
					}					
				} catch (JSONException e) { }
				
			}
		}

		// === Create our own adapter for the list row ===
		ExpandableAdapter adapter = new ExpandableAdapter( this,
				R.layout.westrend_main_list_item, objects);
		
		// List setting
		final ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
	}
	
	/**
	 * As in the other tabs, selectedTab carries the info menu id only during super.onResume.
	 */
	public void onResume()
	{
		GlobalVars.selectedTab = R.id.menu_info;
	    super.onResume();
	    GlobalVars.selectedTab = 0;
	}	
	
	
	@Override
	public void onPause() {		
		super.onPause();
	}
}
