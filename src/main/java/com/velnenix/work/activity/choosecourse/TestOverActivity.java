/*
 * Shows a numbered grid of a finished test's answers, keeps counting down the remaining time, and
 * uploads the answers and score. Every input arrives as intent extras, and in the answers array
 * 'Z' marks an unanswered question. initData joins the answers into a comma-separated detail
 * string, and showSatus counts the answered ones so that submitting is allowed only when every
 * question has an answer. A Handler reposts a tick each second that calls formatTime, which lowers
 * the count and uploads on its own when the time runs out. Tapping an unanswered number, or
 * receiving the close broadcast, finishes the screen.
 */
package com.velnenix.work.activity.choosecourse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.common.CustomBoradCastReceiver;
import com.velnenix.work.util.ParamSignUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class TestOverActivity extends BaseActivity implements View.OnClickListener {

	private GridView gv_answers;
	private TextView tv_submit_test;
	/**
	 * Set once time is up while the screen is shown, or in onDestroy; the timer tick stops
	 * reposting when it is true.
	 */
	private boolean finished = false;
	/**
	 * Seconds remaining; formatTime lowers it by one on each call, including the first call made
	 * in bindEvents.
	 */
	private int timeLeftSeconds = 0;
	private int total = 0;
	/**
	 * One char per question, where 'Z' means unanswered; getView indexes it by grid position, so
	 * it must hold at least total entries.
	 */
	private char[] answers;
	/**
	 * Number of answered entries, counted once by showSatus and compared with total in onClick.
	 */
	private int selected = 0;
	private StringBuffer detail = new StringBuffer();
	private String papaer_id, course_id;
	private int minute, second;
	/**
	 * True between onResume and onStop; formatTime only uploads at time-out while this is true.
	 */
	private boolean timeOverAlert = true;
	private TextView tv_answer_notice;
	private int score, lowest_score;
	private int label = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindEvents();

	}

	@Override
	public void initViews() {
		tv_rightText = (TextView) findViewById(R.id.tv_rightText);
		gv_answers = (GridView) findViewById(R.id.gv_answers);
		tv_submit_test = (TextView) findViewById(R.id.tv_submit_test);
		tv_answer_notice = (TextView) findViewById(R.id.tv_answer_notice);

	}

	@Override
	public void initData() {
		super.initData();
		timeLeftSeconds = getIntent().getIntExtra("timeLeft", 0);
		total = getIntent().getIntExtra("total", 0);
		papaer_id = getIntent().getStringExtra("paper_id");
		course_id = getIntent().getStringExtra("course_id");
		score = getIntent().getIntExtra("score", 0);
		lowest_score = getIntent().getIntExtra("lowest_score", 0);
		answers = getIntent().getCharArrayExtra("answers");
		// Joins the answers with commas and no trailing comma; for example {'A','Z','C'} gives
		// "A,Z,C".
		if (answers != null) {
			for (int i = 0; i < answers.length - 1; i++) {
				detail.append(answers[i] + ",");
			}
			detail.append(answers[answers.length - 1]);
		}

	}

	@Override
	public void bindEvents() {
		super.bindEvents();
		setTitle("入学测试", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		}, null, null, null);

		tv_rightText.setVisibility(View.VISIBLE);
		tv_rightText.setText(formatTime());
		tv_rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.homework_state_wait_icon, 0, 0, 0);
		startTimerClock();
		gv_answers.setAdapter(new AnswerGridViewAdapter());

		showSatus();

		tv_submit_test.setOnClickListener(this);

	}

	private void showSatus() {
		// Expects answers to be non-null; it counts every entry that is not 'Z'.
		for (int i = 0; i < answers.length; i++) {
			if (answers[i] != 'Z') {
				selected++;
			}
		}
		if (selected != total) { // 答案未填写完整
			tv_submit_test.setBackgroundResource(R.color.tab_bg_gray);
			tv_answer_notice.setTextColor(Color.parseColor("#FF0000"));
			label = 1;
		} else { // 答案填写完整
			tv_submit_test.setBackgroundResource(R.color.tab_bg_yellow);
			tv_submit_test.setText("提交");
			label = 1;
		}

	}

	@Override
	public void onClick(View v) {
		// Uploads only when every question has an answer; otherwise it only shows a toast.
		if (selected == total) {
			uploadAnswers();
		} else {
			Toast.makeText(this, "还有未答题目!", Toast.LENGTH_SHORT).show();
		}
	}

	class AnswerGridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return total;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new view is inflated for each cell and convertView is not reused, so each cell
			// starts from the layout's default visibility.
			View view = getLayoutInflater().inflate(R.layout.item_answer_number_item, null);
			TextView selectedNumber = (TextView) view.findViewById(R.id.tv_number_selected);
			TextView notSelectedNumber = (TextView) view.findViewById(R.id.tv_number_not_selected);
			if (answers[position] != 'Z') {
				selectedNumber.setVisibility(View.VISIBLE);
				// Shows one-based numbers, so position 0 is labelled "1".
				selectedNumber.setText((position + 1) + "");
			} else {
				notSelectedNumber.setVisibility(View.VISIBLE);
				notSelectedNumber.setText((position + 1) + "");
			}
			// The listener sits on the unanswered-number view, the one made visible for a 'Z'
			// entry; it stores the zero-based index in mData and closes this screen.
			notSelectedNumber.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mData.putInt("question_index", position);
					finish();
				}
			});
			return view;
		}

	}

	protected void uploadAnswers() {

		// A TreeMap iterates in sorted key order, so preparePostParam receives the parameters
		// alphabetically by key.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("access_token", mData.getString("access_token"));
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("uid", mData.getUser().uid);
		params.put("paper_id", papaer_id);
		params.put("course_id", course_id);
		// Sends the score passed in through the intent and not one computed here; detail carries
		// the joined answers.
		params.put("score", score + "");
		params.put("detail", detail.toString());

		params = ParamSignUtil.preparePostParam(params);
		AbRequestParams abParams = new AbRequestParams(params);
		AbHttpClient mAbHttpClient = new AbHttpClient(this);
		mAbHttpClient.post(Constant.BASE_URL + Constant.POST_UPLOAD_SCORE, abParams, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					// Drops any text before the first {"response. If that marker is absent,
					// substring(-1) throws and the catch below tells the user, so no score screen
					// opens.
					content = content.substring(content.indexOf("{\"response"));
					// The parsed object is not read further; getJSONObject throws when "response"
					// is missing, which sends control to the catch below.
					JSONObject response = new JSONObject(content).getJSONObject("response");
					hideProgress();
					Bundle bundle = new Bundle();
					// The score screen receives the values from the intent, not from the server
					// reply.
					bundle.putInt("score", score);
					bundle.putInt("lowest_score", lowest_score);
					bundle.putString("course_id", course_id);
					goActivity(TestOverActivity.this, ShowScoreActivity.class, bundle);
				} catch (Exception e) {
					e.printStackTrace();
					hideProgress();
					Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
				Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void startTimerClock() {

		// The Handler is created on the thread that calls this method, so each tick runs there and
		// can update the view.
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			public void run() {

				if (!finished) {
					tv_rightText.setText(formatTime());
					handler.postDelayed(this, 1000);
				}

			}
		};
		// The first tick comes one second later, because bindEvents has already shown the first
		// value.
		handler.postDelayed(runnable, 1000);

	}

	private String formatTime() {
		StringBuffer timeLeft = new StringBuffer();
		// Example: with 125 left, the count becomes 124, so minute is 2 and second is 4, giving
		// "2:04" after zero-padding.
		if (timeLeftSeconds > 0) {
			timeLeftSeconds = timeLeftSeconds - 1;
			minute = timeLeftSeconds / 60;
			second = timeLeftSeconds % 60;
			if (second < 10) {
				timeLeft.append(minute).append(":0").append(second);
			} else
				timeLeft.append(minute).append(":").append(second);

		} else {
			if (timeOverAlert) {
				Toast.makeText(this, "考试结束", Toast.LENGTH_SHORT).show();
				uploadAnswers();
			}
			// Reached once the count is 0. minute and second are then 0 (or their initial 0), so
			// this shows "0:00". Setting finished stops the timer from reposting; while the screen
			// is stopped it keeps ticking, so the upload runs once the screen is back.
			timeLeft.append(minute).append(":0").append(second);
			// Stays false if time runs out while the screen is stopped, so the tick keeps firing
			// until it is visible again.
			finished = timeOverAlert;
		}
		return timeLeft.toString();
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_test_over;
	}

	@Override
	protected void onResume() {
		super.onResume();
		timeOverAlert = true;
		// Registered on every onResume and unregistered in the matching onStop, so each
		// registration is paired with one removal.
		IntentFilter actionTestAboutFilter = new IntentFilter(CustomBoradCastReceiver.ACTION_CLOSE_ALL_TEST_ABOUT_ACTIVITY);
		registerReceiver(actionTestAboutReceiver, actionTestAboutFilter);

	}

	@Override
	protected void onStop() {
		super.onStop();
		timeOverAlert = false;
		unregisterReceiver(actionTestAboutReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer's reposting.
		finished = true;
	}

	private BroadcastReceiver actionTestAboutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Closes this screen whenever the close-all-test broadcast arrives.
			finish();
		}
	};
}
