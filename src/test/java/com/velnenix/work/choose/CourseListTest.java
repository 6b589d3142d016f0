/*
 * Drives the course list tab against the stub server, covering several behaviours: the list for
 * the logged-in user's grade, and opening a detail from a row. It also covers the grade popup with
 * its cover view, the recycling of teacher portraits in rows, and paging by pull gestures. Grades
 * are switched through the popup, and each check idles the looper until the list reflects the
 * server's answer.
 */
package com.velnenix.work.choose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.CourseDetailActivity;

import org.junit.Test;

import stubs.server.Data;

/** The course list tab (CourseListActivity, CourseListAdapter, GradePopupWindow, PullToRefresh). */
public class CourseListTest extends ChooseBase {

	@Test
	public void theUsersGradeListsItsCoursesAndATapOpensTheDetail() {
		courses(EMAIL, PASSWORD);
		String shown = text(courses);
		assertTrue(shown, shown.contains("初一\n"));
		assertTrue(shown, shown.contains("初一数学提高班\n主讲老师   王建国") && shown.contains("初一英语培优班"));
		assertFalse(shown, shown.contains("初二物理竞赛班"));
		// The user's grade has five courses on the server, and the detail receives its course id
		// and the course's JSON as extras.
		assertEquals(5, list.getCount());
		CourseDetailActivity detail = detail("初一英语培优班").get();
		assertEquals("102", detail.getIntent().getStringExtra("course_id"));
		assertTrue(detail.getIntent().getStringExtra("json").contains("\"title\":\"初一英语培优班\""));
		assertTrue(text(detail).contains("面向英语基础较好的同学"));
		// double back exits
		courses.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出程序", toast());
		assertFalse(group.isFinishing());
		courses.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(group.isFinishing());
	}

	@Test
	public void theGradePopupFiltersAndAllCoursesListsEvery() {
		courses(EMAIL, PASSWORD);
		courses.findViewById(R.id.iv_middle_Title_arrow).performClick();
		assertTrue(popup().isShowing());
		// While the popup shows, the group's cover view is visible; dismissing the popup hides it
		// again.
		assertEquals(View.VISIBLE, group.findViewById(R.id.v_cover).getVisibility());
		idle(() -> text(popup().getContentView()).equals("初一\n初二\n初三\n高一\n所有课程\n"));
		popup().dismiss();
		assertEquals(View.GONE, group.findViewById(R.id.v_cover).getVisibility());
		grade("所有课程");
		// All courses gives the full seven server courses, and the second grade has three.
		idle(() -> list.getCount() == 7);
		grade("初二");
		idle(() -> list.getCount() == 3);
		String shown = text(courses);
		assertTrue(shown, shown.contains("初二物理竞赛班") && shown.contains("初二英语公开课"));
		assertFalse(shown, shown.contains("初一"));
	}

	@Test
	public void aRowReusedForACourseOfTwoTeachersDropsThePortraitItShowed() {
		courses(EMAIL, PASSWORD);
		grade("初二");
		// Waits until the physics course's row shows a loaded portrait rather than the default
		// avator drawable.
		idle(() -> portrait("初二物理竞赛班") != null
				&& shadowOf(portrait("初二物理竞赛班").getDrawable()).getCreatedFromResId() != R.drawable.avator);
		ImageView shown = portrait("初二物理竞赛班");
		grade("初一");
		idle(() -> portrait("初一数学提高班") != null);
		// After the grade switch the list reuses that same ImageView for the new grade's course of
		// two teachers. The view must fall back to the default avator instead of keeping the old
		// picture.
		assertSame(shown, portrait("初一数学提高班"));
		assertEquals(R.drawable.avator, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	/** The first teacher's portrait in the shown row of that course. */
	private ImageView portrait(String title) {
		// Scans only the rows attached to the list, so it returns null until that course's row has
		// been laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_course_name);
			if (name != null && name.getText().toString().equals(title)) {
				return list.getChildAt(i).findViewById(R.id.iv_course_teacher1);
			}
		}
		return null;
	}

	@Test
	public void anUnknownGradeListsAllAndPullsPageByPage() {
		// A grade value outside the popup's choices makes the list show all courses.
		server.data.user("1001").usergrade = "12";
		Gson gson = new Gson();
		for (int i = 0; i < 6; i++) {
			// Round-tripping through Gson gives independent copies of course 101 and class 201, so
			// changing the id and title leaves the originals intact. Six copies raise the total
			// from 7 to 13.
			Data.Course c = gson.fromJson(gson.toJson(server.data.course("101")), Data.Course.class);
			c.id = "9" + i;
			c.title = "加开班" + i;
			server.data.courses.add(c);
			Data.Clazz k = gson.fromJson(gson.toJson(server.data.clazz("201")), Data.Clazz.class);
			k.id = "99" + i;
			k.course_id = c.id;
			server.data.classes.add(k);
		}
		courses(EMAIL, PASSWORD);
		assertTrue(text(courses).contains("所有课程\n"));
		// The first page holds 11 of the 13 courses.
		assertEquals(11, list.getCount());
		View pull = courses.findViewById(R.id.lv_courses);
		list.setSelection(10);
		idle(() -> list.getLastVisiblePosition() == 10 && !list.isLayoutRequested());
		// Pulling up from the last row loads the remaining two.
		pull(pull, false);
		idle(() -> list.getCount() == 13);
		list.setSelection(12);
		idle(() -> list.getLastVisiblePosition() == 12 && !list.isLayoutRequested());
		pull(pull, false);
		// A second pull finds no more rows. The wait ends when the third child of the pull layout
		// collapses to zero height, and the count stays at 13.
		idle(() -> ((android.view.ViewGroup) pull).getChildAt(2).getLayoutParams().height == 0);
		assertEquals(13, list.getCount());
		list.setSelection(0);
		idle(() -> list.getFirstVisiblePosition() == 0 && !list.isLayoutRequested());
		// Pulling down from the top reloads only the first page, back to 11 rows.
		pull(pull, true);
		idle(() -> list.getCount() == 11);
	}
}
