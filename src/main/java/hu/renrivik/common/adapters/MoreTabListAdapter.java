/*
 * Packs MoreTabItem objects three to a row, each row a new MoreTabListViewItemView built from
 * three consecutive items. The list is kept by reference, and convertView is never reused.
 */
package hu.renrivik.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import hu.renrivik.westend.model.MoreTabItem;
import hu.renrivik.westend.views.MoreTabListViewItemView;

import java.util.List;

public class MoreTabListAdapter extends ArrayAdapter<MoreTabItem> {
	private Context m_context;
	private List<MoreTabItem> m_moreTabItemList;

	public MoreTabListAdapter(Context context, int layoutResourceId,
			List<MoreTabItem> objects) {
		super(context, layoutResourceId, objects);

		m_context = context;
		m_moreTabItemList = objects;
	}

	@Override
	public int getCount() {
		// Each row shows three items.
		return m_moreTabItemList.size() / 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row 2 takes items 6, 7 and 8. Because getCount rounds down, currentIndex + 2 stays
		// inside the list: 7 items give 2 rows, and item 6 is not shown.
		int currentIndex = position * 3;

		MoreTabListViewItemView rvView = new MoreTabListViewItemView(m_context,
				m_moreTabItemList.get(currentIndex),
				m_moreTabItemList.get(currentIndex + 1),
				m_moreTabItemList.get(currentIndex + 2));

		return rvView;
	}
}
