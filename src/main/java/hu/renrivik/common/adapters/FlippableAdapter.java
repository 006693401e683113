package hu.renrivik.common.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.renrivik.common.animation.Rotate3dAnimation;
import hu.renrivik.westend.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each row holds one "content" view that, when clicked, rotates in 3D and swaps its front and back
 * images partway through the turn.
 */
public class FlippableAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private int x;
	private int y;
	private int duration;
	private int deg;

	public FlippableAdapter(Context context, int textViewResourceId,
			ArrayList<HashMap<String, Object>> objects) {
		super(context, textViewResourceId, objects);
		mData.addAll(objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * These values are read when a click happens, so they should be set before the first click.
	 * Until then all four are 0, which gives a 0 degree, 0 ms rotation.
	 */
	public void set3dparams(int x, int y, int duration, int deg) {
		this.x = x;
		this.y = y;
		this.duration = duration;
		this.deg = deg;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);
		// A row is built only when no recycled view is given. A recycled view is bound again below
		// to the content and click handler of the position asked for.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.flippable_list_item,
					null);
		}
		if (position < getCount()) {
			final LinearLayout content = (LinearLayout) convertView
					.findViewById(R.id.content);

			View ct = (View) data.get("content");

			Log.i("westend-flip", String.valueOf(ct));

			// A recycled row still holds the content of the position it showed before.
			content.removeAllViews();
			if (ct != null) {
				// addView fails if the content view already has a parent, so it is first taken
				// out of the row that showed it before.
				if (ct.getParent() != null) ((ViewGroup) ct.getParent()).removeView(ct);
				content.addView(ct);
			}

			content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Animation flip = new Rotate3dAnimation(0, deg, x, y, x,
							false);
					flip.setDuration(duration);
					content.startAnimation(flip);
					
					// The images are looked up under the clicked view, which is the content
					// layout, so the content view must contain both IDs.
					final ImageView front = (ImageView)v.findViewById(R.id.frontimg);
					final ImageView back = (ImageView)v.findViewById(R.id.backimg);

					// swap front and back after a short delay
					AsyncTask<Void, Void, Void> flipwithdelay = new AsyncTask<Void, Void, Void>(){
					
						@Override
						protected Void doInBackground(Void... params) {
							try {
								// The 200 ms wait lets the rotation reach roughly edge-on
								// before the images are swapped on the UI thread.
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							if(back.getVisibility() == View.GONE){
								front.setVisibility(View.GONE);
								back.setVisibility(View.VISIBLE);
							}else{
								front.setVisibility(View.VISIBLE);
								back.setVisibility(View.GONE);
							}
						}
					};
					flipwithdelay.execute();
				}
			});
		}

		return convertView;
	}
}
