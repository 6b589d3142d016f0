/*
 * An on/off view drawn only by its background drawable. A click flips mStatus, swaps the drawable
 * and reports the new state, while setButtonStatus changes the state without notifying anyone.
 */
package com.velnenix.work.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velnenix.work.R;

/**
 * 开关按钮：点击切换开/关并通知监听
 */
public class SwitchButton extends View {

	public interface OnChangeListener {
		void onChange(SwitchButton sb, boolean state);
	}

	private boolean mStatus = false;
	private OnChangeListener mListener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setBackgroundResource(R.drawable.switch_off);
	}

	public void setButtonStatus(boolean status) {
		mStatus = status;
		setBackgroundResource(status ? R.drawable.switch_on : R.drawable.switch_off);
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	/**
	 * The suggested minimum size comes from the background drawable, and resolveSize fits it to
	 * the parent's limits.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content取背景图的大小
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	public boolean performClick() {
		// The state is flipped before the listener runs, so the listener gets the new value; super
		// then fires any OnClickListener.
		setButtonStatus(!mStatus);
		if (mListener != null) {
			mListener.onChange(this, mStatus);
		}
		return super.performClick();
	}
}
