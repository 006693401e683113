/*
 * Shows the products of one subcategory in a grid and lets the user step to the previous or next
 * subcategory of the same category. On first use, onCreate fills the shared GlobalVars structures:
 * the category list, each category's subcategory array keyed by category id, and each
 * subcategory's item array keyed by subcategory id as a string. changeList then reads only those
 * maps to rebuild the grid, so the maps must be filled before it runs. upClick and downClick move
 * mCurrindex within the category's subcategory array and call changeList again. Pending image
 * fetches are cancelled whenever the list changes or the activity pauses.
 */
package hu.renrivik.westend;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import hu.renrivik.common.adapters.WestrendGridAdapter;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.common.task.SimpleDataLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class WestrendProductsGridActivity extends TabActivitySample {
	
	GridView mGrid;
	ArrayList<HashMap<String, Object>> mObjects;
	WestrendGridAdapter mAdapter;
	/**
	 * mId is a category id and mSubId a subcategory id; both are overwritten from the launching
	 * intent and by changeList.
	 */
	String mId="1";
	String mSubId="1";
	String mBaseUrl = GlobalVars.BASEURLV2;
    private static DisplayMetrics mMetrics;
    /**
     * Quarter of the screen width after a 40 pixel margin, as a string; static, so every instance
     * shares the value from the last onCreate.
     */
    private static String imageWidth;
    String mTitle="Start";
    /**
     * Position of mSubId inside the category's subcategory array; upClick and downClick step it by
     * one.
     */
    Integer mCurrindex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_westrend_grid);
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		// Example: a 1080 pixel wide display gives (1080 - 40) / 4 = 260.
		imageWidth = String.valueOf((mMetrics.widthPixels - 40) / 4);

		// The launching intent is expected to carry catid, subcatid, title and currindex as
		// strings.
		Intent passed = getIntent();
		if (passed != null){
			mId = passed.getStringExtra("catid");
			mSubId = passed.getStringExtra("subcatid");
			mTitle = passed.getStringExtra("title");
			mCurrindex = Integer.valueOf(passed.getStringExtra("currindex"));
		}
		// The category list is loaded only once and kept in GlobalVars; if loading or parsing
		// fails, the exception is swallowed and the list stays null, so the block below is
		// skipped.
		if (GlobalVars.GetFashionAndTrends == null){
	        try {
	        	JSONObject jObject;
	        	SimpleDataLoader sdl = new SimpleDataLoader(this);
	        	jObject = sdl.parseDataFromFile(mBaseUrl+"cmd=GetFashionAndTrends","GetFashionAndTrends");
	        	GlobalVars.GetFashionAndTrends = jObject.getJSONArray("categories");
	        } catch (Exception e) {
	        }
		}
		// The per-category and per-subcategory maps are rebuilt when either is empty, with one
		// item request per subcategory.
		if (GlobalVars.GetFashionAndTrends != null && (GlobalVars.GetFashionAndTrendsMap == null ||
				GlobalVars.GetFashionAndTrendsMap.isEmpty() ||
					GlobalVars.subcategories == null ||
					GlobalVars.subcategories.isEmpty())){
			for (int i=0; i < GlobalVars.GetFashionAndTrends.length(); i++){
		        try {
		        	JSONObject entry = GlobalVars.GetFashionAndTrends.getJSONObject(i);
		        	JSONArray subcategories = entry.getJSONArray("subcategories");
		        	GlobalVars.subcategories.put(entry.getInt("id"),subcategories);
		        	for (int j=0; j < subcategories.length(); j++){
		        		// The inner try means a failing subcategory loses only its own items; the
		        		// outer try abandons the rest of that category only.
		        		try {
		        			Integer subId = subcategories.getJSONObject(j).getInt("id");
		        			SimpleDataLoader sdl = new SimpleDataLoader(this);
		        			JSONObject jObj = sdl.parseData(mBaseUrl+"cmd=GetFashionAndTrends&categoryId="+subId,"GetFTCategory"+subId);
		        			JSONArray items = jObj.getJSONArray("items");
		        			GlobalVars.GetFashionAndTrendsMap.put(String.valueOf(subId),items);
		        		} catch (Exception e) {
		        		}
		        	}
		        } catch (Exception e) {
		        }
			}
		}
		// Runs even if loading failed; changeList then finds no items and shows an empty grid.
		changeList(mId,mSubId,mTitle);
	}

	public void upClick(View itemv){
    	if (GlobalVars.GetFashionAndTrends == null) {return;}
    	if (GlobalVars.subcategories == null) {return;}
        try {
        	// An index outside the array makes getJSONObject throw; the catch returns without
        	// changing mCurrindex or the grid, which is how moving past the first subcategory
        	// ends.
        	JSONArray subcategories = GlobalVars.subcategories.get(Integer.valueOf(mId));
        	JSONObject szomszed = subcategories.getJSONObject(mCurrindex-1);
        	// mCurrindex is changed only after the neighbour is found and has a name, so a failed
        	// step leaves the position unchanged.
        	if ((szomszed != null) && (szomszed.has("name"))){
        		ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
        		String ujsubId = szomszed.getString("id");
        		String ujnev = szomszed.getString("name");
        		mCurrindex = mCurrindex-1;
        		changeList(mId,ujsubId,ujnev);
        	}
        } catch (Exception e) {
        	return ;
        }
	}

	public void downClick(View item){
    	if (GlobalVars.GetFashionAndTrends == null) {return;}
    	if (GlobalVars.subcategories == null) {return;}
        try {
        	JSONArray subcategories = GlobalVars.subcategories.get(Integer.valueOf(mId));
        	// Mirrors upClick, one position forward; stepping past the last subcategory throws and
        	// is ignored.
        	JSONObject szomszed = subcategories.getJSONObject(mCurrindex+1);
        	if ((szomszed != null) && (szomszed.has("name"))){
        		ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
        		String ujsubId = szomszed.getString("id");
        		String ujnev = szomszed.getString("name");
        		mCurrindex = mCurrindex+1;
        		changeList(mId,ujsubId,ujnev);
        	}
        } catch (Exception e) {
        	return ;
        }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	  @Override
	  public void onResume() {
	   // selectedTab holds menu_info only while the superclass's onResume runs, then is reset to
	   // 0.
	   GlobalVars.selectedTab = R.id.menu_info;
	    super.onResume();
		GlobalVars.selectedTab = 0;
        // mAdapter is set by changeList, which onCreate calls before the first onResume.
        mAdapter.notifyDataSetChanged();
	  }

	/**
	 * Each call builds a new list and a new adapter and replaces the grid's adapter instead of
	 * updating the old one.
	 */
	public void changeList(String id, String subId, String titleText){
    	mId=id;
    	mSubId=subId;
    	mTitle=titleText;
    	mObjects = new ArrayList<HashMap<String, Object>>();

        TextView cim=(TextView)findViewById(R.id.product_group);
    	cim.setText(mTitle);
        TextView title=(TextView)findViewById(R.id.titletext);
    	title.setText("< VISSZA");
    	title.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
    	
        // Items come only from GetFashionAndTrendsMap, keyed by the subcategory id string; a
        // missing key leaves the grid empty.
        JSONArray category = GlobalVars.GetFashionAndTrendsMap.get(mSubId);
        if (category != null){
	        for (int i=0; i < category.length(); i++){
	        	// An item lacking id, thumbnailUrl, name or shop_id throws and is left out, while
	        	// the other items are still added.
	        	try {
	        		JSONObject item = category.getJSONObject(i);
	            	if (item != null){
						HashMap<String, Object> cell = new HashMap<String, Object>();
						// Final copies let the click listener keep this item's grid position and
						// ids after the loop variables change.
						final int currindex=i;
						final String itemid = item.getString("id");
						final String subid = mSubId;
						cell.put("subcatid", mSubId);
						cell.put("itemid",itemid);
						cell.put("imageUrl",item.getString("thumbnailUrl"));
						cell.put("name",item.getString("name"));
						cell.put("shop_id",item.getString("shop_id"));
						View.OnClickListener oclo = new View.OnClickListener() {
							public void onClick(View arg0) {
								Intent FTIntent = new Intent(WestrendProductsGridActivity.this, WestrendGaleryActivity.class);
								FTIntent.putExtra("itemid", itemid);
								FTIntent.putExtra("currindex", String.valueOf(currindex));
								FTIntent.putExtra("subcatid", subid);
								startActivity(FTIntent);
							}
						};
						// The listener is stored under ocl_override in the cell map, so the
						// adapter receives it together with the item data.
						cell.put("ocl_override", oclo);
						mObjects.add(cell);
	            	}
	        	} catch (Exception e) {
	            }
	        }
        }
        mAdapter = new WestrendGridAdapter(this, R.layout.westrend_list_item_grid, mObjects);

        // Set the adapter
        mGrid = (GridView) findViewById(R.id.gridview);
        mGrid.setAdapter(mAdapter);
    }

	@Override
	public void onPause() {
		super.onPause();
		ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
	}
	
}
