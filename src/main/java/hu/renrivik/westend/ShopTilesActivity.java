/*
 * Lists the shops of one category as tiles, two per row. The shop ids come from the Shop database
 * through a cursor, filtered by the "kat" extra and by GlobalVars.onlyCoupon. onResume refreshes
 * the adapter, and onPause calls ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null).
 */
package hu.renrivik.westend;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import hu.renrivik.common.adapters.ShopTileAdapter;
import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.model.Shop;

import java.util.ArrayList;

public class ShopTilesActivity extends TabActivitySample {

    /**
     * Adapter over rows of shop ids. onResume calls notifyDataSetChanged on it, so onCreate must
     * have set it.
     */
    ShopTileAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_tiles);

	Shop shop = new Shop(this);
	shop.open();
	Intent i = getIntent();
	int kat = 0;
	if (i!=null) {
	    kat = i.getIntExtra("kat", 0);
	}
	Cursor c;
	if (GlobalVars.onlyCoupon)
	    c = shop.getByKatCoupon(kat);
	else 
	    c = shop.getByKat(kat);
	
	// group the shop ids into rows of two tiles
	ArrayList<ArrayList<Integer>> objects = new ArrayList<ArrayList<Integer>>();
	ArrayList<Integer> tmp = new ArrayList<Integer>();
	
	// Each id from column 0 goes into the current row, and a full row of two is flushed before the
	// next id is added. Five ids give [a,b], [c,d], [e]; an empty cursor gives no rows.
	if (c.moveToFirst()) {
	    do {
		if (tmp.size()==2) {
		    objects.add(tmp);
		    tmp = new ArrayList<Integer>();
		}
	        tmp.add(c.getInt(0));
	    } while (c.moveToNext());
	    // Flushes the last row, which holds one or two ids.
	    objects.add(tmp);
	}
	c.close();

	mAdapter = new ShopTileAdapter(this, 
		R.layout.expandable_list_item, objects );

	ListView lv = (ListView) findViewById(R.id.list);
      lv.setAdapter(mAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	return true;
    }

    @Override
    public void onResume() {
	// selectedTab is set so that super.onResume highlights the shop finder tab. It is then reset
	// to 0, so menuSelected treats no tab as current.
	GlobalVars.selectedTab = R.id.menu_shopfinder;
	super.onResume();
	GlobalVars.selectedTab = 0;
	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPause() {
	super.onPause();
	ImageFetcher.ManageTasks(ImageFetcher.CANCEL, null);
    }

}
