/*
 * Plain data holder for a course list; ModelCourse is non-static, so it needs an enclosing
 * ModelCourseArray instance to be created.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelCourseArray {

	/**
	 * 课程
	 */
	public ArrayList<ModelCourse> list;

	public class ModelCourse {
		public String course_id;
		public String title; //课程名
		public String cost;
		public String date;
		public int subject; //学科
		public String[] teachers;
		public String[] portraits;
	}
}
