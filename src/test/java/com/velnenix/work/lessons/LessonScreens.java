package com.velnenix.work.lessons;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.AppTestBase;
import com.velnenix.work.R;
import com.velnenix.work.activity.uploadhomework.HomeworkImageActivity;
import com.velnenix.work.activity.uploadhomework.LessonActivity;
import com.velnenix.work.activity.uploadhomework.NodeActivity;
import com.velnenix.work.model.ModelNodeArray;

import stubs.server.Data;

/** Goes from the login to the lessons, a course's parts and a part's homework, as a user taps. */
abstract class LessonScreens extends AppTestBase {

	LessonActivity lessons(String email, String password, String shown) {
		LessonActivity lessons = tab(login(email, password), 1);
		idle(() -> text(lessons).contains(shown));
		return lessons;
	}

	/** Taps a course in the lessons and waits for its parts (shown: a part's name). */
	NodeActivity parts(LessonActivity lessons, String course, String shown) {
		row(lessons.mListViewLesson, course).performClick();
		NodeActivity parts = open(NodeActivity.class);
		idle(() -> text(parts).contains(shown));
		return parts;
	}

	/** 1001's parts of class 201 (初一数学提高班). */
	NodeActivity parts() {
		return parts(lessons(EMAIL, PASSWORD, "初一数学提高班"), "初一数学提高班", "有理数");
	}

	static ListView list(NodeActivity parts) {
		return ((PullToRefreshListView) parts.findViewById(R.id.lv_node_list)).getRefreshableView();
	}

	/** Scrolls to the part's row and taps it as a finger does (the list's item click). */
	void tapPart(NodeActivity parts, String name) {
		ListView lv = list(parts);
		int pos = 1;
		while (!((ModelNodeArray.ModelNode) lv.getItemAtPosition(pos)).name.equals(name)) {
			pos++;
		}
		lv.setSelection(pos);
		idle(() -> true);
		lv.performItemClick(row(lv, name), pos, lv.getItemIdAtPosition(pos));
	}

	HomeworkImageActivity homework(String part) {
		return homework(parts(), part);
	}

	HomeworkImageActivity homework(NodeActivity parts, String part) {
		tapPart(parts, part);
		HomeworkImageActivity hw = open(HomeworkImageActivity.class);
		idle(() -> !dialog().isShowing());
		return hw;
	}

	/** 1001's work on a part of class 201 at the server. */
	static Data.Work work(String part) {
		for (Data.Work w : server.data.lesson("1001", "201").works) {
			if (w.part_id.equals(part)) {
				return w;
			}
		}
		return null;
	}

	/** The visible row of a list that shows this text. */
	static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (has(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	static boolean has(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (has(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
