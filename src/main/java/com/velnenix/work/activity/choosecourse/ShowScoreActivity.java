/*
 * Shows an entrance-test score and compares it with the pass mark from the intent to choose the
 * messages and where the button leads. On a pass with course selection open (the "time_on" flag in
 * mData), the button opens ClassListActivity with the course_id. In every other case it returns to
 * ActivityGroup on tab 2. bindEvents also broadcasts the close action so screens registered for it
 * finish.
 */
package com.velnenix.work.activity.choosecourse;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.common.CustomBoradCastReceiver;

public class ShowScoreActivity extends BaseActivity {
	
	private TextView tv_score;
	private TextView tv_test_message, tv_score_message;
	private TextView tv_go_next;
	
	/**
	 * Both default to 0 when the intent lacks the extra, so a missing pair counts as a pass (0 >=
	 * 0).
	 */
	private int score = 0;
	private int lowest_score = 0;
	/**
	 * 选课时间是否开启
	 */
	private boolean timeOn = true;
	
	private String course_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindEvents();
	}

	@Override
	public void initViews() {
		tv_score = (TextView) findViewById(R.id.tv_showScore);
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/BrushScriptStd.otf");
		tv_score.setTypeface(typeface);
		tv_test_message = (TextView) findViewById(R.id.tv_test_message);
		tv_score_message = (TextView) findViewById(R.id.tv_score_message);
		tv_go_next = (TextView) findViewById(R.id.tv_go_next);
	}

	@Override
	public void initData() {
		super.initData();
		score = getIntent().getIntExtra("score", 0);
		lowest_score = getIntent().getIntExtra("lowest_score", 0);
		course_id = getIntent().getStringExtra("course_id");
		tv_score.setText(score + "分");
		if (score >= lowest_score) {
			// timeOn is read only on a pass; on a fail it stays true, but the click handler checks
			// the score first and never consults it.
			timeOn = mData.getBoolean("time_on");
			if (timeOn) {// 时间开启
				tv_test_message.setText("恭喜你，你可以报本课程");
				tv_go_next.setText("马上报名");
			} else {// 时间未开启
				tv_test_message.setText("恭喜你，测试通过。届时可以直接报名!");
				tv_go_next.setText("返回");
			}
		} else {
			tv_test_message.setText("对不起，你不可以报本课程");
			tv_go_next.setText("去看看其他课程");
		}
		tv_score_message.setText("本课程录取分数线" + lowest_score + "分");
	}

	@Override
	public void bindEvents() {
		super.bindEvents();
		setTitle("入学测试", new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ShowScoreActivity.this.finish();
			}
		}, null, null, null);
		
		//发送广播
		Intent intent = new Intent();
		intent.setAction(CustomBoradCastReceiver.ACTION_CLOSE_ALL_TEST_ABOUT_ACTIVITY);
		// Sent once on creation; TestAttentionActivity finishes itself on receiving this action.
		sendBroadcast(intent);
		
		tv_go_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (score >= lowest_score) {// 达到录取分数线
					if (timeOn) {
						Bundle data = new Bundle();
						data.putString("course_id", course_id);
						goActivity(ShowScoreActivity.this, ClassListActivity.class, data);
					} else {
						Intent intent = new Intent(ShowScoreActivity.this, ActivityGroup.class);
						// 回到ActivityGroup并清除其上的activity
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// ActivityGroup reads tab_index; FLAG_ACTIVITY_CLEAR_TOP removes
						// activities stacked above an existing ActivityGroup, this one included.
						intent.putExtra("tab_index", 2);
						startActivity(intent);
					}

				} else {// 没有达到设置的分数线
					Intent intent = new Intent(ShowScoreActivity.this, ActivityGroup.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("tab_index", 2);
					startActivity(intent);
				}
				
			}
		});
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_show_score;
	}

}
