/*
 * Shows and hides one progress dialog for an activity, built on first use and attached to the
 * parent activity when there is one.
 */
package com.velnenix.work.util;

import android.app.Activity;
import android.app.ProgressDialog;

/** 请求过程中的进度对话框 */
public class StatusTip {

	private final Activity mActivity;
	private ProgressDialog mDialog;

	public StatusTip(Activity activity) {
		mActivity = activity;
	}

	public void showProgress() {
		if (mDialog == null) {
			mDialog = new ProgressDialog(mActivity.getParent() != null ? mActivity.getParent() : mActivity);
			mDialog.setMessage("加载中...");
		}
		// Showing is skipped for a finishing activity or a dialog already on screen.
		if (!mActivity.isFinishing() && !mDialog.isShowing()) {
			mDialog.show();
		}
	}

	public void hideProgress() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}
}
