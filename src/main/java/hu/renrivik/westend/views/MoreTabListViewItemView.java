package hu.renrivik.westend.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.renrivik.westend.R;
import hu.renrivik.westend.model.MoreTabItem;

/**
 * One row of the More tab: three cells, each with its item's image and title. A cell is tagged with
 * its MoreTabType, and a tap calls MoreTabActivity.moreSelected (android:onClick in the cell
 * layout).
 */
public class MoreTabListViewItemView extends LinearLayout {

	public MoreTabListViewItemView(Context context, MoreTabItem first, MoreTabItem second,
			MoreTabItem third) {
		super(context);
		setOrientation(HORIZONTAL);
		addCell(first);
		addCell(second);
		addCell(third);
	}

	private void addCell(MoreTabItem item) {
		View cell = LayoutInflater.from(getContext()).inflate(R.layout.activity_more_listview_item, this, false);
		// the image path is given as "@drawable/name"
		String name = item.getImagePath().substring(item.getImagePath().indexOf('/') + 1);
		int res = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		((ImageView) cell.findViewById(R.id.more_image)).setImageResource(res);
		((TextView) cell.findViewById(R.id.more_title)).setText(item.getTitle());
		cell.setTag(item.getType());
		addView(cell);
	}
}
