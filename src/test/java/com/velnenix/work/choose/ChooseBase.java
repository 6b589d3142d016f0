package com.velnenix.work.choose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.AppTestBase;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.choosecourse.CourseDetailActivity;
import com.velnenix.work.activity.choosecourse.CourseListActivity;
import com.velnenix.work.util.ButtonClickDelayUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of the course-choosing tests: the course list tab, its rows and the screens they start. */
abstract class ChooseBase extends AppTestBase {

	ActivityGroup group;
	CourseListActivity courses;
	ListView list;

	/** Logs in, opens the course tab and waits for its first page. */
	void courses(String email, String password) {
		group = login(email, password);
		group.findViewById(R.id.tv_tab_course).performClick();
		courses = tab(group, 2);
		list = ((PullToRefreshListView) courses.findViewById(R.id.lv_courses)).getRefreshableView();
		idle(() -> list.getCount() > 1);
	}

	/** Picks a grade in the title's popup. */
	void grade(String name) {
		courses.findViewById(R.id.tv_middleTitle).performClick();
		ListView lv = (ListView) popup().getContentView().findViewById(R.id.lv_grade);
		for (int i = 0; i < lv.getCount(); i++) {
			if (name.equals(((com.velnenix.work.model.GradeArray.Grade) lv.getItemAtPosition(i)).getgrade_name())) {
				lv.performItemClick(null, i, i);
			}
		}
		idle(() -> text(courses).contains(name) && !list.isLayoutRequested());
	}

	PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Scrolls to the row of that course and taps it, later than the double-tap window. */
	void tapCourse(String title) {
		idle(() -> row(title) != null);
		ReflectionHelpers.setStaticField(ButtonClickDelayUtil.class, "lastClickTime", 0L);
		row(title).performClick();
	}

	/** The shown row of that course; when none, scrolls to it for the next layout. */
	private View row(String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(name(list.getChildAt(i)))) {
				return list.getChildAt(i);
			}
		}
		for (int i = 1; i < list.getCount(); i++) {
			if (title.equals(name(list.getAdapter().getView(i, null, list)))) {
				list.setSelection(i);
			}
		}
		return null;
	}

	private static String name(View row) {
		View v = row.findViewById(R.id.tv_course_name);
		return v == null ? null : ((android.widget.TextView) v).getText().toString();
	}

	/** Taps the course and opens the detail screen the app starts with the server's answer. */
	ActivityController<CourseDetailActivity> detail(String title) {
		tapCourse(title);
		return start(CourseDetailActivity.class);
	}

	/** Waits for the next screen the app starts, asserts its class and builds it with the app's intent. */
	<T extends Activity> ActivityController<T> start(Class<T> cls) {
		Intent intent = started();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	Intent started() {
		idle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStarted();
	}

	/** The started intent back to the main tabs, asserting CLEAR_TOP and the tab (0 = none given). */
	void backToTab(int index) {
		Intent i = started();
		assertEquals(ActivityGroup.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertEquals(index, i.getIntExtra("tab_index", 0));
	}

	/** The visible text of a view, one view a line. */
	static String text(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		String s = v instanceof android.widget.TextView && ((android.widget.TextView) v).length() > 0
				? ((android.widget.TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			s += text(((android.view.ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** A page of the server as a browser gets it. */
	static String get(String url) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	String button(Activity a) {
		return ((android.widget.TextView) a.findViewById(R.id.tv_next)).getText().toString();
	}
}
