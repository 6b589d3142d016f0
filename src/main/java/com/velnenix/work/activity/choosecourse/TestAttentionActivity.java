/*
 * Shows exam instructions in a WebView and leads on to the test. bindEvents configures the WebView
 * and calls fetchAttentionUrl, whose response supplies the "notice" page address. loadUrl then
 * appends signed client and token parameters and loads that page under a progress dialog, which
 * onPageFinished dismisses. The start button opens TestOnActivity with the course_id and finishes
 * this screen. A receiver registered in onResume and unregistered in onDestroy finishes it when
 * the close-all-test broadcast arrives.
 */
package com.velnenix.work.activity.choosecourse;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.common.CustomBoradCastReceiver;
import com.velnenix.work.util.ParamSignUtil;

import org.json.JSONObject;

public class TestAttentionActivity extends BaseActivity {

	private WebView webView;
    /**
     * Created in loadUrl and dismissed when a page finishes; it is null before the first load,
     * which the check in onPageFinished allows for.
     */
    private ProgressDialog dialog = null;
	private TextView tv_go_test;
	
	/**
	 * Filled from the "notice" field of the response and empty until then.
	 */
	private String attentionUrl = "";
	
	private String course_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindEvents();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume; ShowScoreActivity sends this action when the score screen
		// opens.
		IntentFilter actionTestAboutFilter = new IntentFilter(CustomBoradCastReceiver.ACTION_CLOSE_ALL_TEST_ABOUT_ACTIVITY);
		registerReceiver(actionTestAboutReceiver, actionTestAboutFilter);
	}

	@Override
	public void initData() {
		super.initData();
		// Null when the launching intent has no extra; it is passed on unchanged to
		// TestOnActivity.
		course_id = getIntent().getStringExtra("course_id");
	}

	@Override
	public void initViews() {
		webView = (WebView) findViewById(R.id.wv_test_attention);
		tv_go_test = (TextView) findViewById(R.id.tv_go_test);
	}

	@Override
	public void bindEvents() {
		super.bindEvents();
		setTitle("考试须知", new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				TestAttentionActivity.this.finish();
			}
		}, null, null, null);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning the default lets links load inside this WebView instead of being
				// handed to another app.
				return super.shouldOverrideUrlLoading(view, url);
			}

			public void onPageFinished(WebView view, String url) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			
		});
		WebSettings settings = webView.getSettings();
		// JavaScript plus a wide viewport with overview mode lets the page render at its own
		// width, scaled to fit the screen.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		fetchAttentionUrl();
		
		tv_go_test.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putString("course_id", course_id);
				goActivity(TestAttentionActivity.this, TestOnActivity.class, data);
				// Finishing here means leaving the test does not return to this screen.
				finish();
			}
		});
		
	}
	
	private void fetchAttentionUrl() {
		String targetUrl = Constant.BASE_URL + Constant.GET_TEST_ATTENTION_URL;
		// 对请求参数签名
		String params = ParamSignUtil.prepareGetParam(
				new String[] { "client_id", "access_token" },
				"YOUR_CLIENT_ID",
				mData.getString("access_token"));
		// 执行查询操作
		AbHttpClient mClient = new AbHttpClient(this);
		// The signed query string is appended directly to the path.
		mClient.get(targetUrl + params, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					// A response without the {"response marker or the "notice" key is caught here.
					// No page loads and the toast of a failed request is shown.
					content = content.substring(content.indexOf("{\"response"));
					JSONObject obj = new JSONObject(content).getJSONObject("response");
					
					attentionUrl = obj.getString("notice");
					loadUrl();
				} catch (JsonSyntaxException e) {
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);

				Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void loadUrl() {
		String parms = ParamSignUtil.prepareGetParam(
				new String[] { "client_id", "access_token" },
				"YOUR_CLIENT_ID",
				mData.getString("access_token"));
		// The notice address gets a "?" before the signed parameters, whereas the API requests
		// append them with no separator.
		String url = attentionUrl + "?" + parms;
		if (webView != null) {
			webView.loadUrl(url);
			// The dialog appears once loading has started, and reload requests the page again;
			// each finished page dismisses the dialog.
			dialog = ProgressDialog.show(this, null, "页面加载中，请稍后..");
			webView.reload();
		}
	}
	
	private BroadcastReceiver actionTestAboutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ends this screen on the broadcast without starting anything else.
			TestAttentionActivity.this.finish();
		}
	};

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_test_attention;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onResume.
		unregisterReceiver(actionTestAboutReceiver);
	}

}
