/*
 * Gives each screen a shared title bar with the subclass's layout inflated under it. It also loads
 * the stored user, token and Gson once in onCreate. Once super.onCreate has run, these fields are
 * set and the subclass can find its own views. initViews, initData and bindEvents are empty hooks
 * that subclasses call in their own order.
 */
package com.velnenix.work.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnenix.work.R;
import com.velnenix.work.model.ModelUser;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.StatusTip;

/**
 * Parent of the app's screens: a title bar over the layout of getMainContentLayout(), the stored data and paging.
 */
public abstract class BaseActivity extends FragmentActivity {

	protected LocalData mData;
	protected Gson gson;
	protected ModelUser mUser;
	protected String mToken;
	protected StatusTip mStatusTip;
	/** 当前页码，从 1 开始 */
	protected int mPage = 1;
	/** 每页条数 */
	protected int mLimit = 10;

	protected RelativeLayout rl_titleBar;
	protected RelativeLayout rl_leftBack;
	protected TextView tv_middleTitle;
	protected ImageView iv_middleTitle_arrow;
	protected TextView tv_rightText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		// getMainContentLayout runs inside super.onCreate, before the subclass's own onCreate
		// code, so it should return a fixed layout id.
		LayoutInflater.from(this).inflate(getMainContentLayout(), (ViewGroup) findViewById(R.id.fl_content));
		mData = LocalData.getInstance(this);
		gson = mData.getGson();
		mUser = mData.getUser();
		// The token is read once here, so a token stored later is not seen until the screen is
		// created again.
		mToken = mData.getString("access_token");
		mStatusTip = new StatusTip(this);
		rl_titleBar = (RelativeLayout) findViewById(R.id.rl_titleBar);
		rl_leftBack = (RelativeLayout) findViewById(R.id.rl_leftBack);
		tv_middleTitle = (TextView) findViewById(R.id.tv_middleTitle);
		iv_middleTitle_arrow = (ImageView) findViewById(R.id.iv_middle_Title_arrow);
		tv_rightText = (TextView) findViewById(R.id.tv_rightText);
	}

	/** 内容区布局 */
	public abstract int getMainContentLayout();

	public void initViews() {
	}

	public void initData() {
	}

	public void bindEvents() {
	}

	/** 子类返回各自的请求地址 */
	public String getRequestUrl() {
		return null;
	}

	/**
	 * 设置标题栏，为 null 的部分隐藏
	 */
	public void setTitle(String left, View.OnClickListener leftListener, String middle, Integer rightText,
			View.OnClickListener rightListener) {
		// Each null part is hidden, and both listeners are set even when null; leftListener goes
		// on the back area rather than on the text, and rightText is a string resource id.
		TextView tv_leftText = (TextView) findViewById(R.id.tv_leftText);
		tv_leftText.setVisibility(left == null ? View.GONE : View.VISIBLE);
		tv_leftText.setText(left);
		rl_leftBack.setOnClickListener(leftListener);
		tv_middleTitle.setVisibility(middle == null ? View.GONE : View.VISIBLE);
		tv_middleTitle.setText(middle);
		tv_rightText.setVisibility(rightText == null ? View.GONE : View.VISIBLE);
		if (rightText != null) {
			tv_rightText.setText(rightText);
		}
		tv_rightText.setOnClickListener(rightListener);
	}

	public void showProgress() {
		mStatusTip.showProgress();
	}

	public void hideProgress() {
		mStatusTip.hideProgress();
	}

	public void goActivity(Context context, Class<?> cls) {
		goActivity(context, cls, null);
	}

	public void goActivity(Context context, Class<?> cls, Bundle data) {
		Intent intent = new Intent(context, cls);
		// Without a bundle the intent carries no extras.
		if (data != null) {
			intent.putExtras(data);
		}
		startActivity(intent);
	}
}
