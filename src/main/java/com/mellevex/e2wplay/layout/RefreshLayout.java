/*
 * Adds load-more to SwipeRefreshLayout by watching every touch before it is dispatched. A down
 * records where the finger started, a move records where it is now, and on lift the layout asks
 * for more when the finger went up past the touch slop while the list's last row is on screen.
 * setListView and setOnLoadListener must be called first, since without a list or a listener no
 * load starts. setLoading(true) shows the footer and blocks further loads until the caller passes
 * false, which also stops the refresh spinner.
 */
package com.mellevex.e2wplay.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Pull down to refresh, as SwipeRefreshLayout does; pull up at the end of the list to load more,
 * which shows the list's footer until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

	public interface OnLoadListener {
		void onLoad();
	}

	/**
	 * Smallest upward travel, in pixels, that counts as a pull; it is read once from the context's
	 * ViewConfiguration.
	 */
	private final int mTouchSlop;
	private ListView mListView;
	private View mListViewFooter;
	private OnLoadListener mOnLoadListener;
	/**
	 * Set when a load starts and cleared only by setLoading(false), so one pull gives at most one
	 * onLoad until then.
	 */
	private boolean mIsLoading = false;
	private float mYDown;
	private float mLastY;

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setListViewFooter(View footer) {
		mListViewFooter = footer;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		mOnLoadListener = listener;
	}

	public void setLoading(boolean loading) {
		mIsLoading = loading;
		if (mListViewFooter != null) {
			mListViewFooter.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		if (!loading) {
			setRefreshing(false);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates, so the distance does not change when the list scrolls under
			// the finger.
			mYDown = mLastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			mLastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			mLastY = event.getRawY();
			if (canLoad()) {
				setLoading(true);
				mOnLoadListener.onLoad();
			}
			break;
		}
		// Every event is still passed on, so pull-to-refresh and list scrolling keep working.
		return super.dispatchTouchEvent(event);
	}

	private boolean canLoad() {
		// Example: down at 300 and up at 100 gives 200, which starts a load when that is past the
		// slop and the last row shows. Down at 100 and up at 600 gives -500, which never loads.
		return !mIsLoading && mOnLoadListener != null && mYDown - mLastY > mTouchSlop && isBottom();
	}

	private boolean isBottom() {
		// Needs a list that has an adapter, and is true only when the adapter's final position is
		// the last one visible.
		return mListView != null && mListView.getAdapter() != null
				&& mListView.getLastVisiblePosition() == mListView.getAdapter().getCount() - 1;
	}
}
