/*
 * Shows each item as a grid cell with one image; an item is a map with an imageUrl entry and an
 * optional ocl_override click listener. As in ShopTileAdapter, every call inflates a new
 * westrend_list_item_grid view, and any convertView only has its children removed.
 */
package hu.renrivik.common.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WestrendGridAdapter extends ArrayAdapter<HashMap<String,Object> > {
	private ArrayList<HashMap<String,Object> > mData = new ArrayList<HashMap<String,Object> >();
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	/**
	 * Field initializers run after the superclass constructor, so getContext() already returns the
	 * context here. The metrics are filled once, in the constructor.
	 */
	private Display disp = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    private DisplayMetrics metrics = new DisplayMetrics();
    
	public WestrendGridAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String,Object> > objects) {
		super(context, layoutResourceId, objects);
		this.mData.addAll(objects);
		mContext = context;
		this.layoutResourceId = layoutResourceId;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		disp.getMetrics(metrics);
	}
	
	private int layoutResourceId;

	public int getCount() {
		return this.mData.size();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String,Object> data = this.mData.get(position);

        if (convertView != null)
            ((ViewGroup)convertView).removeAllViews();
        View row = mLayoutInflater.inflate(R.layout.westrend_list_item_grid, null);

		if (position < this.getCount()){
			ImageView imageView = (ImageView) row.findViewById(R.id.grid_item_image);
			try {
				ImageFetcher imgf = new ImageFetcher(mContext, "westrend_grid");
				// The image size is a quarter of the screen width less 40 pixels, e.g. (720-40)/4
				// = 170. Any exception, such as a missing imageUrl entry making toString fail, is
				// swallowed and leaves the image unset.
				imgf.setImage(imageView, data.get("imageUrl").toString(), (metrics.widthPixels - 40)/4);
			} catch (Exception e) {}

			// Without an ocl_override entry, the cell gets no click listener from this adapter.
			if (data.get("ocl_override") != null) {
				row.setOnClickListener((View.OnClickListener)data.get("ocl_override"));
			}
		}
        return row;
    }	
}
