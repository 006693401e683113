/*
 * Shop search screen. It queries the Shop database by keyword and packs the first column of each
 * result row into pairs, one pair per list row of ShopTileAdapter. It starts with an empty
 * keyword, and the search button reruns the query with the text field's contents. Pending image
 * fetches are cancelled whenever the screen pauses.
 */
package hu.renrivik.westend;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.adapters.ShopTileAdapter;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.Shop;

import java.util.ArrayList;

public class ProductFinderActivity extends TabActivitySample {
    String mSearch = ""; 
    ArrayList<ArrayList<Integer>> mObjects = new ArrayList<ArrayList<Integer>>();
	ShopTileAdapter mAdapter;
	ListView mLv;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_finder);
        SetSearch(mSearch);
    }

    /*
     * Shows the shops matching the keyword as tiles, two per row
     */
    private void SetSearch(String search) {
        Shop shop = new Shop(this);
        shop.open();
        Cursor c = shop.getByKeyword(search);
        mObjects = new ArrayList<ArrayList<Integer>>(); 
        ArrayList<Integer> tmp = new ArrayList<Integer>();
        // Groups values two by two: five results give [a,b], [c,d], [e], so only the last row can
        // hold one. An empty cursor adds no rows at all.
        if (c.moveToFirst()) {
    	    do {
    	    	if(tmp.size() == 2) {
    	    		mObjects.add(tmp);
    	    		tmp = new ArrayList<Integer>();
    	    	}
    	    	tmp.add(c.getInt(0));
    	    } while (c.moveToNext());
    	    mObjects.add(tmp); 
        }
        // The cursor and database are closed before the adapter is built; the adapter only
        // receives the copied ints.
        c.close();
        shop.close();

        mAdapter = new ShopTileAdapter(this, R.layout.expandable_list_item, mObjects);
        mLv = (ListView) findViewById(R.id.list);
        mLv.setAdapter(mAdapter);
    }

    public void onProductSearch(View item) {
        TextView text = (TextView) findViewById(R.id.product_text);
        mSearch = text.getText().toString();
        SetSearch(mSearch);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        GlobalVars.selectedTab = R.id.menu_shopfinder;
        super.onResume();
        GlobalVars.selectedTab = 0;
        // mAdapter is created in onCreate, so it exists by the time onResume runs.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
		// Cancels outstanding ImageFetcher work so tile image downloads stop when the screen is
		// left.
		ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
    }
}
