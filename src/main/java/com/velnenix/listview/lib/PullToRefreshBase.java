/*
 * Wraps a scrollable view between two tip text views in a vertical layout and turns a drag past
 * its top or bottom into a refresh request. Subclasses supply the inner view and report whether it
 * sits at its top or bottom. Both touch handlers call startPull, which picks mode 1 or 2 once the
 * drag passes the touch slop. While dragging, the matching tip grows up to mThreshold. Releasing
 * past it sets mRefreshing, keeps the tip at full height and calls the listener, and no new pull
 * can start until onRefreshComplete runs.
 */
package com.velnenix.listview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的容器：上方提示、可刷新的控件、下方提示依次竖排。
 * 控件在顶部时下拉超过60dp松手为模式1，在底部时上拉超过60dp松手为模式2。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * 刷新监听
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private T mRefreshableView;
	private TextView mHeader;
	private TextView mFooter;
	private OnRefreshListener mListener;
	/**
	 * 0 before any pull, then 1 or 2; the value is kept after the pull ends so the listener can
	 * still read it.
	 */
	private int mCurrentMode = 0;
	private boolean mPulling = false;
	private boolean mRefreshing = false;
	private float mDownY;
	private int mThreshold;
	private int mTouchSlop;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// 60dp in pixels, so 120 at density 2; it is both the release distance and the largest
		// height a tip reaches.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = makeTip(context);
		// Called from the base constructor before any subclass field initializers run, so
		// implementations must not rely on their own fields.
		mRefreshableView = createRefreshableView(context, attrs);
		mFooter = makeTip(context);
		addView(mHeader);
		// Height 0 with weight 1 gives the inner view all the space the two tips leave.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter);
	}

	/**
	 * 创建被包住的可刷新控件
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * 控件已在顶部
	 */
	protected abstract boolean isReadyForPullDown();

	/**
	 * 控件已在底部
	 */
	protected abstract boolean isReadyForPullUp();

	private TextView makeTip(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// Tips start at height 0, with the text at the bottom above a padding of a sixth of the
		// threshold (20px at density 2).
		tv.setPadding(0, 0, 0, mThreshold / 6);
		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		return tv;
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * @return 1：下拉刷新，2：上拉加载更多
	 */
	public int getCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * 刷新结束，收起提示
	 */
	public void onRefreshComplete() {
		mRefreshing = false;
		mPulling = false;
		setTipHeight(mHeader, 0);
		setTipHeight(mFooter, 0);
	}

	private void setTipHeight(TextView tip, int height) {
		tip.getLayoutParams().height = height;
		tip.requestLayout();
	}

	/**
	 * 在顶部向下或在底部向上拉动超过触摸阈值时开始拉动
	 */
	private boolean startPull(float y) {
		// While a refresh runs no new pull begins, and a pull already under way stays active.
		if (mRefreshing || mPulling) {
			return mPulling;
		}
		float dy = y - mDownY;
		if (dy > mTouchSlop && isReadyForPullDown()) {
			mCurrentMode = 1;
			mPulling = true;
		} else if (dy < -mTouchSlop && isReadyForPullUp()) {
			mCurrentMode = 2;
			mPulling = true;
		}
		return mPulling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startPull(ev.getY());
		default:
			// Up, cancel and other actions are intercepted only while a pull is active.
			return mPulling;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startPull(ev.getY())) {
				// Distance from the down point in the pull's direction, floored at 0; with a
				// threshold of 120, a 150px drag shows the release text and a 120px tip.
				int dist = (int) Math.max(0, mCurrentMode == 1 ? ev.getY() - mDownY : mDownY - ev.getY());
				TextView tip = mCurrentMode == 1 ? mHeader : mFooter;
				boolean over = dist >= mThreshold;
				if (mCurrentMode == 1) {
					tip.setText(over ? "松开刷新" : "下拉刷新");
				} else {
					tip.setText(over ? "松开加载" : "上拉加载更多");
				}
				setTipHeight(tip, Math.min(dist, mThreshold));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulling) {
				mPulling = false;
				float dist = mCurrentMode == 1 ? ev.getY() - mDownY : mDownY - ev.getY();
				// Only a real up past the threshold starts a refresh; a cancel or a short drag
				// collapses both tips.
				if (dist >= mThreshold && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					mRefreshing = true;
					TextView tip = mCurrentMode == 1 ? mHeader : mFooter;
					tip.setText(mCurrentMode == 1 ? "正在刷新..." : "正在加载...");
					setTipHeight(tip, mThreshold);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					onRefreshComplete();
				}
			}
			return true;
		}
		return true;
	}
}
