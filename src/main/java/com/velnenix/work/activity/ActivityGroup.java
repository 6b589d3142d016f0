/*
 * Hosts four child activities in one frame through the LocalActivityManager and switches between
 * them from the tab bar. TABS and TAB_IDS are parallel arrays: entry i is tab number i+1, which is
 * the number that the tab_index extra, onClick and showTab all use. Each resume fetches the unread
 * message count for the badge. Child screens can lower that count through updateMessageNumber or
 * toggle the cover view.
 */
package com.velnenix.work.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.CourseListActivity;
import com.velnenix.work.activity.uploadhomework.LessonActivity;
import com.velnenix.work.activity.uploadhomework.MessageActivity;
import com.velnenix.work.activity.uploadhomework.SettingActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelMessageArray;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;

import org.json.JSONObject;

/**
 * The main screen: four tabs (1 lessons, 2 course list, 3 messages, 4 settings) as embedded child activities,
 * with the unread badge on the messages tab.
 */
@SuppressWarnings("deprecation")
public class ActivityGroup extends android.app.ActivityGroup implements View.OnClickListener {

	/**
	 * Order must match TAB_IDS; tab numbers start at 1 and index into both arrays.
	 */
	private static final Class<?>[] TABS = { LessonActivity.class, CourseListActivity.class,
			MessageActivity.class, SettingActivity.class };
	private static final int[] TAB_IDS = { R.id.tv_tab_lesson, R.id.tv_tab_course, R.id.tv_tab_message,
			R.id.tv_tab_setting };

	private FrameLayout fl_tab_content;
	private TextView tv_message_number;
	private View v_cover;
	private int notReadNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);
		fl_tab_content = (FrameLayout) findViewById(R.id.fl_tab_content);
		tv_message_number = (TextView) findViewById(R.id.tv_message_number);
		v_cover = findViewById(R.id.v_cover);
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		// Without a tab_index extra the first tab opens; a value outside 1 to 4 would index past
		// the end of TABS.
		showTab(getIntent().getIntExtra("tab_index", 1));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A new intent without the extra leaves the current tab showing.
		if (intent.hasExtra("tab_index")) {
			showTab(intent.getIntExtra("tab_index", 1));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the badge catches up after messages are read elsewhere.
		getNotReadNum();
	}

	/** 返回键交给当前标签页处理（再按一次退出程序） */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The current child activity decides what back does, and its return value is passed
			// on.
			return getLocalActivityManager().getCurrentActivity().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == v.getId()) {
				showTab(i + 1);
			}
		}
	}

	/** 显示第 index 个标签页（1 开始） */
	private void showTab(int index) {
		// The id "tab" plus the index names the child in the LocalActivityManager, and its decor
		// view then replaces whatever the frame held.
		View child = getLocalActivityManager().startActivity("tab" + index, new Intent(this, TABS[index - 1]))
				.getDecorView();
		fl_tab_content.removeAllViews();
		fl_tab_content.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The chosen tab's label gets the highlight color and the others get grey.
		for (int i = 0; i < TAB_IDS.length; i++) {
			((TextView) findViewById(TAB_IDS[i])).setTextColor(i == index - 1 ? Color.parseColor("#F7931E")
					: Color.parseColor("#666666"));
		}
	}

	/**
	 * 更新未读消息数
	 * 
	 * @param type 0：全部已读，1：读了一条
	 */
	public void updateMessageNumber(int type) {
		// Type 0 clears the count; any other type lowers it by one but not below 0, so a count of
		// 1 drops to 0 and the badge hides.
		notReadNum = type == 0 ? 0 : Math.max(0, notReadNum - 1);
		showMessageNumber();
	}

	private void showMessageNumber() {
		tv_message_number.setVisibility(notReadNum > 0 ? View.VISIBLE : View.GONE);
		tv_message_number.setText(String.valueOf(notReadNum));
	}

	public void showCover() {
		v_cover.setVisibility(View.VISIBLE);
	}

	public void hideCover() {
		v_cover.setVisibility(View.GONE);
	}

	private void getNotReadNum() {
		LocalData data = LocalData.getInstance(this);
		// Asks for page 1 with a limit of 1, because only the not_read_num field of the reply is
		// used.
		String params = ParamSignUtil.prepareGetParam(new String[] { "userid", "page", "limit", "client_id",
				"access_token" }, data.getUser().uid, "1", "1", "YOUR_CLIENT_ID", data.getString("access_token"));
		new AbHttpClient(this).get(Constant.BASE_URL + Constant.GET_PUSH_MSG_LIST + params,
				new AbStringHttpResponseListener() {
					@Override
					public void onSuccess(int statusCode, String content) {
						try {
							// Text before the {"response marker is dropped; if the marker is
							// missing, substring throws, the catch prints it and the badge keeps
							// its old count.
							content = content.substring(content.indexOf("{\"response"));
							JSONObject response = new JSONObject(content).getJSONObject("response");
							notReadNum = LocalData.getInstance(ActivityGroup.this).getGson()
									.fromJson(response.toString(), ModelMessageArray.class).not_read_num;
							showMessageNumber();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}
