/*
 * Plain data holder wrapping one ModelWork whose five fields are all Strings.
 */
package com.velnenix.work.model;

public class ModelWorkInfo {

	public ModelWork homework_info;

	public static class ModelWork {
		public String id;
		public String course_id;
		public String course_part_id;
		public String student_id;
		public String status;
	}
}
