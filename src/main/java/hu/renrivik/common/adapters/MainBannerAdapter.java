/*
 * Adapts a list of bitmaps by inflating the list_content_ikon layout for each row, or reusing the
 * recycled view when one is given. The view is returned without setting any of its child views,
 * and the row count comes from a copy of the constructor's list.
 */
package hu.renrivik.common.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import hu.renrivik.westend.R;

import java.util.ArrayList;

public class MainBannerAdapter extends ArrayAdapter<Bitmap> {

	private ArrayList<Bitmap> mData = new ArrayList<Bitmap>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private AlertDialog dlalert = null;

	public MainBannerAdapter(Context context, int textViewResourceId,
			ArrayList<Bitmap> objects) {
		super(context, textViewResourceId, objects);
		mData.addAll(objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Bitmap bitmap= mData.get(position);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.list_content_ikon,
					null);
		}
		return convertView;
	}
	
	

}
