/*
 * Shows each row as a header (label and icon) over a content area, with every setting read from
 * the row's HashMap: colors, icons, an optional remote icon, the content view, whether it starts
 * open, and an optional click listener. The default click shows or hides the content and switches
 * the header between its normal and "selected" colors and icon. When setListView was given a
 * ListView, opening a row scrolls that list.
 */
package hu.renrivik.common.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hu.renrivik.common.task.ImageFetcher;
import hu.renrivik.westend.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private int mTextViewResourceId;
	/**
	 * A copy of the constructor's list; getCount and getView read only this copy, so items added
	 * later through ArrayAdapter's own methods are neither counted nor shown.
	 */
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Stays null until setListView is called; the open click then skips scrolling.
	 */
	private ListView lv;

	public ExpandableAdapter(Context context, int textViewResourceId,
			ArrayList<HashMap<String, Object>> objects) {
		super(context, textViewResourceId, objects);
		mData.addAll(objects);
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTextViewResourceId = textViewResourceId;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	public void setListView(ListView lv) {
		this.lv = lv;
	}

	public ListView getListView() {
		return lv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> data = mData.get(position);

		// The recycled row is emptied, which also frees any content view it held, and a new row is
		// inflated in every case.
		if (convertView != null) {
			((ViewGroup) convertView).removeAllViews();
		}

		convertView = mLayoutInflater.inflate(mTextViewResourceId, null);
		if (position < getCount()) {
			final LinearLayout opener = (LinearLayout) convertView
					.findViewById(R.id.opener);
			final TextView openertv = (TextView) convertView
					.findViewById(R.id.openertv);
			final ImageView openeriv = (ImageView) convertView
					.findViewById(R.id.openeriv);
			try {
				openertv.setText((String) data.get("name"));
			} catch (Exception e) {
				openertv.setText(e.getMessage());
			}
			final LinearLayout content = (LinearLayout) convertView
					.findViewById(R.id.content);

			content.setVisibility(View.GONE);
			content.removeAllViews();

			// Colors go through Integer.parseInt on the value's string form, so they must be
			// decimal ARGB ints, e.g. "-16777216" for opaque black; a hex string throws
			// NumberFormatException out of getView.
			if (data.get("labelcolor") != null) {
				openertv.setTextColor(Integer.parseInt(data.get("labelcolor")
						.toString()));
			}
			if (data.get("bgcolor") != null) {
				opener.setBackgroundColor(Integer.parseInt(data.get("bgcolor")
						.toString()));
			}
			if (data.get("icon") != null) {
				openeriv.setImageDrawable((Drawable) data.get("icon"));
			}
			int iconwidth = 0;
			if (data.get("iconwidth") != null) {
				iconwidth = Integer.parseInt(data.get("iconwidth").toString());
			}
			// Any failure while starting the remote icon load is ignored, leaving whatever icon
			// was set above; iconwidth is 0 when its key is absent.
			if (data.get("iconurl") != null) {
				try {
					ImageFetcher imgf = new ImageFetcher(mContext, "westrend");
					imgf.setImage(openeriv, data.get("iconurl").toString(), iconwidth);
				} catch (Exception e) {
				}
			}
			if (data.get("icon") == null && data.get("iconurl") == null) {
				openeriv.setImageResource(R.drawable.placeholder);
			}
			// A view can have only one parent, so the content view is first taken out of the row
			// that showed it before; after that the second check passes for any non-null view.
			View ct = (View) data.get("content");
			if (ct != null && ct.getParent() != null) {
				((ViewGroup) ct.getParent()).removeView(ct);
			}
			if (ct != null && ct.getParent() == null) {
				content.addView(ct);
			}

			// check if opened
			if (data.get("isopen") != null
					&& data.get("isopen").toString().equals("1")) {
				// Only the exact string "1" counts as open; the selected settings then override
				// the normal ones applied above.
				content.setVisibility(View.VISIBLE);
				if (data.get("selectedcolor") != null) {
					openertv.setTextColor(Integer.parseInt(data
							.get("selectedcolor").toString()));
				}
				if (data.get("selectedbg") != null) {
					opener.setBackgroundColor(Integer.parseInt(data.get(
							"selectedbg").toString()));
				}
				if (data.get("selectedicon") != null) {
					openeriv.setImageDrawable((Drawable) data
							.get("selectedicon"));
				}
			}

			// An override listener replaces the toggle entirely. The default toggle keeps its
			// state only in the content's visibility and never writes "isopen" back, so a row
			// rebuilt by getView returns to what "isopen" says.
			View.OnClickListener oclo = (View.OnClickListener) data.get("ocl_override");
			if (oclo == null) {
				oclo = new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (content.getVisibility() == View.GONE) {
							content.setVisibility(View.VISIBLE);
							if (data.get("selectedcolor") != null) {
								openertv.setTextColor(Integer.parseInt(data
										.get("selectedcolor").toString()));
							}
							if (data.get("selectedbg") != null) {
								opener.setBackgroundColor(Integer
										.parseInt(data.get("selectedbg")
												.toString()));
							}
							if (data.get("selectedicon") != null) {
								openeriv.setImageDrawable((Drawable) data
										.get("selectedicon"));
							}
							if (lv != null) {
								// Opening a row scrolls it to the top of the list, but only when
								// setListView was called. The list's header views come before the rows.
								lv.setSelectionFromTop(position + lv.getHeaderViewsCount(), 0);
							}
						} else {
							if (data.get("labelcolor") != null) {
								openertv.setTextColor(Integer.parseInt(data
										.get("labelcolor").toString()));
							}
							if (data.get("bgcolor") != null) {
								opener.setBackgroundColor(Integer
										.parseInt(data.get("bgcolor")
												.toString()));
							}
							if (data.get("icon") != null) {
								openeriv.setImageDrawable((Drawable) data
										.get("icon"));
							}
							content.setVisibility(View.GONE);
						}
					}

				};
			}

			opener.setOnClickListener(oclo);
		}
		return convertView;

	}
}
