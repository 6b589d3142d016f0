/*
 * Puts a plain ListView inside PullToRefreshBase and uses its visible children to decide whether
 * it is at the top or the bottom.
 */
package com.velnenix.listview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载更多的ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		View first = lv.getChildAt(0);
		// An empty list counts as being at the top; otherwise item 0 must be visible with its top
		// not above the top padding.
		return first == null || (lv.getFirstVisiblePosition() == 0 && first.getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		// With no children the index is -1, getChildAt returns null and the list also counts as at
		// the bottom, so the drag direction alone picks the mode.
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return last == null || (lv.getLastVisiblePosition() == lv.getCount() - 1
				&& last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}
}
