/*
 * Plain data holder for a list of lessons; pay, subject_id and is_refund are ints, while ids,
 * times and remaining counts are strings.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelLessonArray {
	/**
	 * 课程
	 */
	public ArrayList<ModelLesson> course_list;
	
	/**
	 * Static nested, so it can be created without a ModelLessonArray instance.
	 */
	public static class ModelLesson{

		/**
		 * 课程Id
		 */
		public String course_id;
		/**
		 * 课程名
		 */
		public String name;
		/**
		 * 显示课次时间
		 */
		public String study_time;
		/**
		 * 课剩几次
		 */
		public String lefttime;
		/**
		 * 付款情况，0-未付款，1-已付款
		 */
		public int pay;
		/**
		 * 购买科目或班级Id
		 */
		public String class_id;
		/**
		 * 主讲老师名
		 */
		public String teacher_name;
		/**
		 * 公共老师名
		 */
		public String public_teacher_name;
		/**
		 * 科目Id
		 */
		public int subject_id;
		/**
		 * 是否办理退费，1-退费，0-不退费
		 */
		public int is_refund;
		/**
		 * 第一个章节发布时间
		 */
		public String chapter_next_time;
	}

}
