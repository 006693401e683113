package hu.renrivik.fivekft.dimagpremium.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Page slider of the magazine viewer: shows the adapter view of one page at a time, filling the
 * slider. Pages are counted from 0, like adapter positions, and currentPage is the page shown.
 * jumpToPage keeps the page between 0 and the last page. A sideways fling turns to the next or
 * previous page unless the page itself can still scroll that way (a zoomed-in page). The page view
 * is built at layout time, so an adapter whose count is only known after setAdapter works too.
 */
public class DH5Slider extends AdapterView<ListAdapter> {

	public int currentPage = 0;

	private ListAdapter mAdapter;
	private int mShownPage = -1;
	private GestureDetector mGestures;

	public DH5Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (Math.abs(vx) <= Math.abs(vy) || getChildCount() == 0) return false;
				int dir = vx < 0 ? 1 : -1;
				if (getChildAt(0).canScrollHorizontally(dir)) return false;
				jumpToPage(currentPage + dir);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (getChildCount() > 0) {
					performItemClick(getChildAt(0), currentPage, mAdapter.getItemId(currentPage));
				}
				return false;
			}
		});
	}

	public void jumpToPage(int page) {
		int cnt = mAdapter == null ? 0 : mAdapter.getCount();
		currentPage = Math.max(0, Math.min(page, cnt - 1));
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		currentPage = 0;
		mShownPage = -1;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	public void setSelection(int position) {
		jumpToPage(position);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mAdapter == null) return;
		if (mAdapter.getCount() == 0) {
			removeAllViewsInLayout();
			return;
		}
		if (currentPage >= mAdapter.getCount()) currentPage = mAdapter.getCount() - 1;

		// the page view is asked for only when the page changes; the old one is handed back to
		// the adapter for reuse
		if (mShownPage != currentPage || getChildCount() == 0) {
			View old = getChildCount() > 0 ? getChildAt(0) : null;
			removeAllViewsInLayout();
			addViewInLayout(mAdapter.getView(currentPage, old, this), 0, generateDefaultLayoutParams(), true);
			mShownPage = currentPage;
		}
		View page = getChildAt(0);
		page.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		page.layout(0, 0, r - l, b - t);
	}

	/**
	 * The page gets every touch (zoom, links); the slider only watches for flings and taps.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestures.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}
}
