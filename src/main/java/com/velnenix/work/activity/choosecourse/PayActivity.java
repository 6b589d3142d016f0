/*
 * Loads the enrollment details for the class_id extra into text fields. The confirm button posts
 * an order and opens the reply's wy_url in a viewer activity. The order of calls in onCreate
 * matters: initViews finds the fields that initData's asynchronous reply fills, and bindEvents
 * then adds the title and click handler. Both replies pass through response(), which keeps only
 * the inner response object as JSON for Gson.
 */
package com.velnenix.work.activity.choosecourse;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelEnrollInfo;
import com.velnenix.work.model.ModelOrderInfo;
import com.velnenix.work.util.ParamSignUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 报名付款：显示班级 class_id 的报名信息，下单后打开订单的银行支付页
 */
public class PayActivity extends BaseActivity {

	private String class_id;
	private TextView tv_pay_name, tv_pay_class, tv_pay_teacher, tv_pay_date, tv_pay_cost, tv_pay_credit,
			tv_pay_left_credit, tv_pay_left_time, tv_pay_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindEvents();
	}

	@Override
	public void initViews() {
		tv_pay_name = (TextView) findViewById(R.id.tv_pay_name);
		tv_pay_class = (TextView) findViewById(R.id.tv_pay_class);
		tv_pay_teacher = (TextView) findViewById(R.id.tv_pay_teacher);
		tv_pay_date = (TextView) findViewById(R.id.tv_pay_date);
		tv_pay_cost = (TextView) findViewById(R.id.tv_pay_cost);
		tv_pay_credit = (TextView) findViewById(R.id.tv_pay_credit);
		tv_pay_left_credit = (TextView) findViewById(R.id.tv_pay_left_credit);
		tv_pay_left_time = (TextView) findViewById(R.id.tv_pay_left_time);
		tv_pay_confirm = (TextView) findViewById(R.id.tv_pay_confirm);
	}

	@Override
	public void initData() {
		super.initData();
		// Kept in a field because placeOrder sends it again.
		class_id = getIntent().getStringExtra("class_id");
		String params = ParamSignUtil.prepareGetParam(new String[] { "userid", "class_id", "client_id",
				"access_token" }, mUser.uid, class_id, "YOUR_CLIENT_ID", mData.getString("access_token"));
		new AbHttpClient(this).get(Constant.BASE_URL + Constant.GET_ENROLL_INFO + params,
				new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
						showProgress();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						hideProgress();
						// A parse failure is printed, and any fields not yet reached stay blank.
						try {
							ModelEnrollInfo info = gson.fromJson(response(content), ModelEnrollInfo.class);
							tv_pay_name.setText("课程：" + info.name);
							tv_pay_class.setText("班级：" + info.classname);
							tv_pay_teacher.setText("主讲老师：" + info.mainteacher + "  辅导老师：" + info.subteacher);
							tv_pay_date.setText("上课时间：" + info.date + " " + info.time);
							tv_pay_cost.setText("费用：" + info.cost);
							tv_pay_credit.setText("支付学币：" + info.pay_credit);
							tv_pay_left_credit.setText("当前学币：" + info.user_left_credit);
							// lefttime is in seconds, so 905 shows as 15分5秒; a value that is not a
							// number throws here, after the other fields are already set.
							long left = Long.parseLong(info.lefttime);
							tv_pay_left_time.setText("剩余付款时间：" + left / 60 + "分" + left % 60 + "秒");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String content, Throwable error) {
						hideProgress();
						Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void bindEvents() {
		super.bindEvents();
		// The left slot holds the page title and closes the screen; the middle and right parts are
		// hidden.
		setTitle("确认订单", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, null, null, null);
		tv_pay_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeOrder();
			}
		});
	}

	/** 下单并打开银行支付页 */
	private void placeOrder() {
		// TreeMap keeps keys sorted, so preparePostParam gets access_token, class_id, client_id
		// and userid in that order.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("access_token", mData.getString("access_token"));
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("userid", mUser.uid);
		params.put("class_id", class_id);
		new AbHttpClient(this).post(Constant.BASE_URL + Constant.POST_ORDER,
				new AbRequestParams(ParamSignUtil.preparePostParam(params)), new AbStringHttpResponseListener() {
					@Override
					public void onSuccess(int statusCode, String content) {
						try {
							ModelOrderInfo order = gson.fromJson(response(content), ModelOrderInfo.class);
							// Any failure in parsing or opening the page is only printed, and no
							// message is shown.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.wy_url)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String content, Throwable error) {
						Toast.makeText(getApplicationContext(), "下单失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Cuts the text to start at the {"response marker and returns the inner response object as a
	 * JSON string; a missing marker makes substring throw, which both callers catch.
	 */
	private static String response(String content) throws Exception {
		return new JSONObject(content.substring(content.indexOf("{\"response"))).getJSONObject("response")
				.toString();
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_pay;
	}
}
