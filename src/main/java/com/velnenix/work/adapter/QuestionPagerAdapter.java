/*
 * Shows one question page per list entry in a ViewPager. Each page is a WebView that loads the
 * question's html_url with the client id and access token appended as a query string.
 * instantiateItem inflates the page and configures the WebView, then loadUrl starts the load and
 * shows a loading dialog for the first page only. The dialog closes when that page finishes or
 * after five seconds, whichever comes first.
 */
package com.velnenix.work.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenix.work.R;
import com.velnenix.work.model.ModelTest;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;

import java.util.ArrayList;

public class QuestionPagerAdapter extends PagerAdapter {
	private ArrayList<ModelTest.Question> mList;
	private Context mContext;
	/**
	 * Set once the first dialog is shown, after which no page shows the dialog again for this
	 * adapter.
	 */
	private boolean hasShowDialg=false;
	private ProgressDialog dialog;

	public QuestionPagerAdapter(ArrayList<ModelTest.Question> questions,
			Context context) {
		this.mContext = context;
		this.mList = questions;
	}

	public void updateData(ArrayList<ModelTest.Question> raw) {
		// Replaces the list reference without notifying, so the caller must call
		// notifyDataSetChanged.
		mList = raw;
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View question = LayoutInflater.from(mContext).inflate(
				R.layout.item_viewpager_question, container, false);
		WebView wv = (WebView) question.findViewById(R.id.wv_question);
		WebViewClient client=new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Relies on loadUrl having created dialog before any page finishes; for later
				// pages this dismisses a dialog that is already closed.
				dialog.dismiss();
				hasShowDialg=true;
			}
		};
		wv.setWebViewClient(client);
		WebSettings setting = wv.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setUseWideViewPort(true);
		String html_url = mList.get(position).html_url;
		setting.setLoadWithOverviewMode(true);
		loadUrl(wv,html_url);
		container.addView(question);
		return question;
	}

	public void loadUrl(WebView wv,String html_url) {
		String[] names={"client_id","access_token"};
		String queryParam=ParamSignUtil.prepareGetParam(names,"YOUR_CLIENT_ID",LocalData.getInstance(mContext).getString("access_token"));
		// The query is joined with "?", so html_url is expected to carry no query string of its
		// own.
		html_url+="?"+queryParam;
		if (wv != null) {
			wv.loadUrl(html_url);
			if(!hasShowDialg){
				dialog=ProgressDialog.show(mContext, null, "题目加载中...");
				hasShowDialg=true;
			}
		}
		// Close the loading dialog after 5 seconds even if the page has not finished
		wv.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Dismisses only if the dialog is still showing, so it does nothing when the page
				// already finished.
				if (dialog.isShowing()) {
					dialog.dismiss();
					hasShowDialg=true;
				}
			}
		}, 5000);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's root view is also the key object that instantiateItem returns.
		return view.equals(object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
