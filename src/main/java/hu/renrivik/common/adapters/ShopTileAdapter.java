/*
 * Lays out each adapter item, a list of shop ids, as one row of tiles that show each shop's image
 * and title from the Shop model. Every call inflates a new list_content_ll row and returns it; a
 * non-null convertView only has its children removed. Tapping a tile opens ShopDetailsActivity
 * with the shop id in the shopid extra.
 */
package hu.renrivik.common.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.R;
import hu.renrivik.westend.ShopDetailsActivity;
import hu.renrivik.westend.model.Shop;

import java.util.ArrayList;

public class ShopTileAdapter extends ArrayAdapter<ArrayList<Integer> > {
	private ArrayList<ArrayList<Integer> > mData = new ArrayList<ArrayList<Integer> >();
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	
	public ShopTileAdapter(Context context, int textViewResourceId, ArrayList<ArrayList<Integer> > objects) {
		super(context, textViewResourceId, objects);
		this.mData.addAll(objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return this.mData.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        final ArrayList<Integer> shopids = this.mData.get(position);

        if (convertView != null)
            ((ViewGroup)convertView).removeAllViews();
        View row = mLayoutInflater.inflate(R.layout.list_content_ll, null);
		// screen size for the tile images
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// Metrics are read again on each call and are used to size the tile images.
		display.getMetrics(metrics);
        if (position < this.getCount()){
			Shop s = new Shop(this.mContext);
			s.open();

			ViewGroup ctnr = (ViewGroup)row.findViewById(R.id.ll);
			ctnr.removeAllViews();

			for (int i=0;i<shopids.size();i++){
				// A final copy, so each tile's click listener keeps its own id.
				final int shopid = shopids.get(i);
				Cursor c = s.get(shopid);
				c.moveToFirst();

				View content = mLayoutInflater.inflate(R.layout.list_content_shoptile, ctnr, false);
				ImageView logo = (ImageView)content.findViewById(R.id.tileimg);
				// A null or literal null column 2 falls back to a bundled drawable; an empty
				// string still goes to ImageFetcher.
				if (c.getString(2) != null && !c.getString(2).equals("null")){
					ImageFetcher imgf = new ImageFetcher(mContext, "shopfragment");
					// Half the screen width less 40 pixels: on a 720 pixel wide screen, (720-40)/2
					// = 340.
					imgf.setImage(logo, c.getString(2),(metrics.widthPixels-40)/2);
				}else{
					logo.setImageResource(R.drawable._westendlogo_piros);
				}

				TextView cim = (TextView)content.findViewById(R.id.tilelabel);
				// Unlike ShopListAdapter, the title is set as plain text, not parsed as HTML.
				cim.setText(c.getString(1));
            	ctnr.addView(content);

            	c.close();

				content.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {					
			            Intent shopsIntent = new Intent(mContext, ShopDetailsActivity.class);
			            shopsIntent.putExtra("shopid", shopid);
			            mContext.startActivity(shopsIntent);
					}
				});
			}
        }
        return row;
    }	
}
