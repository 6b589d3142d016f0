/*
 * Shows one course's detail as tabs plus a single action button whose label and click action
 * depend on the course's state. The course JSON first comes from the launching intent and is then
 * replaced by a server fetch on every resume. initData parses whichever JSON is current into the
 * state fields. showButtonStauts and onButtonClicked both branch on those fields: status for paid
 * courses and pub_state for public ones. In the countdown states the button ticks once a second
 * through a shared handler, and at zero the page restarts itself with the latest JSON.
 */
package com.velnenix.work.activity.choosecourse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.TabAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.view.TimeTextView;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程详情
 */
public class CourseDetailActivity extends BaseActivity {

	private TabPageIndicator mIndicator;
	private TabAdapter mAdapter;
	private ViewPager mViewPager;
	private TimeTextView mNext;
	private String course_id = null;
	/**
	 * Raw course object as a string; once it is non-null, initData stops reading the intent and
	 * parses this value instead.
	 */
	private String json = null;

	/**
	 * Paid-course state from state.prompt; each value from 0 to 7 picks a button label and a click
	 * action, and any other value leaves the button as laid out.
	 */
	private int status = 0;
	/**
	 * After initData this holds the absolute show_time in seconds; after showButtonStauts it holds
	 * the remaining seconds.
	 */
	private long leftTime = 0;
	private String score = "0";
	private String enroll_class_id;

	// 判断是否是公益课
	private int is_public;
	private int pub_state;
	/**
	 * Absolute open time in seconds, turned into remaining seconds the same way as leftTime.
	 */
	private long pub_opentime;
	private String pub_classid;
	private int pub_left;
	private int pub_total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initData must run before initViews, because the tab adapter takes the parsed json, and
		// bindEvents needs both the parsed fields and mNext.
		super.onCreate(savedInstanceState);
		initData();
		initViews();
		bindEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so the first display from intent data is soon
		// followed by a server refresh.
		refereshStatus(course_id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops with the page and does not reopen it.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * 刷新课程状态
	 * 
	 * @param courseId
	 */
	private void refereshStatus(String courseId) {
		String url = Constant.BASE_URL + Constant.GET_COURSE_DETAIL;
		// Keys and values pair by position, and the four values are passed to the signing helper
		// in that same order.
		String key[] = { "client_id", "access_token", "userid", "courseid" };
		String value[] = { "8858992003855908",
				LocalData.getInstance(this).getString("access_token"),
				LocalData.getInstance(this).getUser().uid, courseId };
		url += ParamSignUtil.prepareGetParam(key, value[0], value[1], value[2],
				value[3]);

		AbHttpClient client = new AbHttpClient(this);
		client.get(url, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				JSONObject jso;
				try {
					// Text before the first {"response is dropped; if it is absent, indexOf
					// returns -1, substring throws, and the generic catch leaves the page
					// unchanged.
					String response = content.substring(content
							.indexOf("{\"response"));
					jso = new JSONObject(response).getJSONObject("response");
					// Order matters: json is stored first so that initData, now seeing it
					// non-null, reparses it, and only then is the button redrawn from the new
					// fields.
					json = jso.toString();
					initData();
					showButtonStauts();
				} catch (JsonSyntaxException e) {

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				// A failed request changes nothing, so the button keeps the state from the last
				// successful parse.
				super.onFailure(statusCode, content, error);
			}
		});
	}

	@Override
	public void initViews() {
		mIndicator = (TabPageIndicator) findViewById(R.id.id_indicator);
		mViewPager = (ViewPager) findViewById(R.id.id_pager);
		mNext = (TimeTextView) findViewById(R.id.tv_next);

		// The tabs get only the json known at creation; later refreshes update the button fields
		// but not this adapter.
		mAdapter = new TabAdapter(getSupportFragmentManager(), json);
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager, 0);
	}

	@Override
	public void initData() {
		super.initData();
		if (json == null) {
			course_id = getIntent().getStringExtra("course_id");
			json = getIntent().getStringExtra("json");
		}

		// A parse error stops at the failing field: fields read before it keep their new values
		// and the rest keep their old ones.
		try {
			JSONObject jo = new JSONObject(json);
			is_public = jo.getInt("is_public");
			if (is_public == 1) {
				pub_classid = jo.getJSONObject("public_info").getString("enroll_class_id");
				pub_left = jo.getJSONObject("public_info").getInt("left");
				pub_opentime = jo.getJSONObject("public_info").getLong("open_time");
				pub_state = jo.getJSONObject("public_info").getInt("state");
				pub_total = jo.getJSONObject("public_info").getInt("total");
			} else {
				String tmp = jo.getJSONObject("state").getString("prompt");
				if (tmp != null) {
					// For example, prompt "5" gives status 5, the countdown state.
					status = Integer.valueOf(tmp);
				}

				tmp = jo.getString("score");
				if (tmp != null) {
					score = tmp;
				}

				enroll_class_id = jo.getJSONObject("state").getString(
						"enroll_class_id");
				// show_time is an absolute time in seconds; showButtonStauts subtracts the clock
				// from it.
				leftTime = Integer.valueOf(jo.getJSONObject("state").getString(
						"show_time"));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void bindEvents() {
		super.bindEvents();
		setTitle("课程详情", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, null, null, null);

		// The first label comes from the intent's json, before the resume refresh answers.
		showButtonStauts();

		mNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				// This bundle travels through onButtonClicked to whichever activity the current
				// state opens.
				data.putString("course_id", course_id);
				onButtonClicked(data);
			}
		});
	}

	/**
	 * Created on the activity's thread, so posted ticks update mNext on the UI thread; all three
	 * countdowns share it, so onDestroy clears them together.
	 */
	Handler handler = new Handler();

	/**
	 * 展示按钮
	 */
	@SuppressWarnings("incomplete-switch")
	public void showButtonStauts() {

		// Each call must follow a fresh initData, because the countdown cases subtract the clock
		// in place and a second call without reparsing would subtract it twice.
		if (is_public == 0) {
			switch (status) {
			case 0:
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText("课程已结束");
				break;
			case 1:
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText("你已拥有本课程");
				break;
			case 2:
				mNext.setText("去付款");
				break;
			case 3:
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText("无法报名");
				break;
			case 4:
				mNext.setText("开始报名");
				break;
			case 5:
				// 剩余时间
				leftTime -= System.currentTimeMillis() / 1000;
				mNext.setTimes(formatTime(leftTime));
				// Guard so that repeated refreshes from onResume do not stack a second countdown
				// loop on the same view.
				// A time already past starts none: a page reopened at the end of a countdown waits
				// for the server's state instead of reopening again at once.
				if (!mNext.isRun() && leftTime > 0) {
					// Posted with no delay, so the first tick runs on the next loop pass; each
					// tick calls run(3), reads getTimes and reposts itself every 1000 ms until the
					// four fields sum to zero.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mNext.run(3);
							int[] times = mNext.getTimes();
							if (times[0] + times[1] + times[2] + times[3] != 0) {
								handler.postDelayed(this, 1000);
							} else {
								// 倒计时结束后重新打开本页面
								Intent intent = new Intent(
										CourseDetailActivity.this,
										CourseDetailActivity.class);
								intent.putExtra("course_id", course_id);
								// The new instance receives the latest json, so its initData reads
								// the updated times before its own refresh answers.
								intent.putExtra("json", json);
								startActivity(intent);
								CourseDetailActivity.this.finish();
							}
						}
					}, 0);
				}

				break;
			case 6:
				mNext.setText("考试并报名");
				break;
			case 7:
				// Same countdown as case 5; here clicking offers the entrance exam while
				// enrollment has not opened.
				leftTime -= System.currentTimeMillis() / 1000;
				mNext.setTimes(formatTime(leftTime));
				if (!mNext.isRun() && leftTime > 0) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mNext.run(3);
							int[] times = mNext.getTimes();
							if (times[0] + times[1] + times[2] + times[3] != 0) {
								handler.postDelayed(this, 1000);
							} else {
								Intent intent = new Intent(
										CourseDetailActivity.this,
										CourseDetailActivity.class);
								intent.putExtra("course_id", course_id);
								intent.putExtra("json", json);
								startActivity(intent);
								CourseDetailActivity.this.finish();
							}
						}
					}, 0);
				}
				break;
			}
		} else {
			switch (pub_state) {
			case 0:
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText("课程已结束");
				break;
			case 1:
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText("已预约");
				break;
			case 3:
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText(pub_total + "个名额已满，不能预约");
				break;
			case 4:
				mNext.setText("免费预约");
				break;
			case 5:
				// 剩余时间
				pub_opentime -= System.currentTimeMillis() / 1000;
				mNext.setTimes(formatTime(pub_opentime));
				if (!mNext.isRun() && pub_opentime > 0) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mNext.run(3);
							int[] times = mNext.getTimes();
							if (times[0] + times[1] + times[2] + times[3] != 0) {
								handler.postDelayed(this, 1000);
							} else {
								Intent intent = new Intent(
										CourseDetailActivity.this,
										CourseDetailActivity.class);
								intent.putExtra("course_id", course_id);
								intent.putExtra("json", json);
								startActivity(intent);
								CourseDetailActivity.this.finish();
							}
						}
					}, 0);
				}

				break;
			}
		}
	}

	/**
	 * @param time
	 * @return [0]-天、[1]-时、[2]-分、[3]-秒
	 */
	private int[] formatTime(long time) {
		// Removes each larger unit before dividing by the next smaller one; for example, 90,061
		// gives 1 day, then 3,661 gives 1 hour, then 61 gives 1 minute and 1 second.
		int[] res = new int[4];

		res[0] = (int) (time / (60 * 60 * 24));
		res[1] = (int) ((time - res[0] * 60 * 60 * 24) / (60 * 60));
		res[2] = (int) (time - res[0] * 60 * 60 * 24 - res[1] * 60 * 60) / 60;
		res[3] = (int) (time - res[0] * 60 * 60 * 24 - res[1] * 60 * 60 - res[2] * 60);

		return res;
	}

	/**
	 * 按钮点击事件
	 */
	@SuppressWarnings("incomplete-switch")
	public void onButtonClicked(Bundle data) {

		// data already holds course_id; each case adds whatever its target needs.
		if (is_public == 0) {
			switch (status) {
			case 0:
				Toast.makeText(this, "课程已结束", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(this, "已购该课程", Toast.LENGTH_SHORT).show();
				// 跳到学习
				Intent intent = new Intent(this, ActivityGroup.class);
				// With CLEAR_TOP, an ActivityGroup already in the back stack is brought forward
				// and the activities above it are cleared, instead of a new one being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tab_index", 1);
				startActivity(intent);
				break;
			case 2:
				// 进入付款页面
				data.putString("class_id", enroll_class_id);
				goActivity(this, PayActivity.class, data);
				break;
			case 3:
				// The score is placed inside HTML that showDialog renders with Html.fromHtml.
				showDialog(1, "你的考试成绩是<font color='#F7931E'>" + score + "分"
						+ "</font>你不可以报本课程", "去看看其他课程");
				break;
			case 4:
				goActivity(this, ClassListActivity.class, data);
				break;
			case 5:
				showDialog(1, "课程即将开放报名，请稍候", "确定");
				break;
			case 6:
				mData.putBoolean("time_on", true);
				goActivity(this, TestAttentionActivity.class, data);
				break;
			case 7:
				// This button label is what makes showDialog close the page and open
				// TestAttentionActivity.
				showDialog(1, "课程即将开放报名，你可以先做入学考试", "去做入学考试");
				mData.putBoolean("time_on", false);
				break;
			}
		} else {
			switch (pub_state) {
			case 0:
				Toast.makeText(this, "课程已结束", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(this, "已预约该课程", Toast.LENGTH_SHORT).show();
				// 跳到学习
				Intent in = new Intent(this, ActivityGroup.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				in.putExtra("tab_index", 1);
				startActivity(in);
				break;
			case 3:
				// Clicking a full public course only redraws the same label that showButtonStauts
				// already set.
				mNext.setBackgroundResource(R.color.grade_text_color);
				mNext.setText(pub_total + "个名额已满，不能预约");
				break;
			case 4:
				Toast.makeText(this, "进入课程表", Toast.LENGTH_SHORT).show();
				data.putString("course_id", course_id);
				goActivity(this, ClassChapterActivity.class, data);
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	private void showDialog(int type, final String... message) {
		AlertDialog.Builder builder = null;
		// The themed constructor requires Honeycomb, so older systems get the default dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this);
		} else {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}

		builder.setMessage(Html.fromHtml(message[0]));
		switch (type) {
		case 1:
			builder.setPositiveButton(message[1],
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
							dialogInterface.dismiss();

							if (message[1].contains("去做入学考试")) {
								// This page is closed before the exam page opens.
								finish();
								Bundle bundle = new Bundle();
								bundle.putString("course_id", course_id);
								goActivity(CourseDetailActivity.this,
										TestAttentionActivity.class, bundle);
							}

							if (message[1].contains("去看看其他课程")) {
								Intent intent = new Intent(
										CourseDetailActivity.this,
										ActivityGroup.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// Tab 2 is the one opened for browsing other courses.
								intent.putExtra("tab_index", 2);
								startActivity(intent);
							}
						}
					}).show();
			break;
		}

	}

	@Override
	public int getMainContentLayout() {
		// The layout that holds the ids initViews looks up.
		return R.layout.activity_course_detail;
	}

}
