/*
 * Plain data holder with no logic: an error code plus a list of entries, each with a date, a
 * teacher and a nested list of string-only ClassData records.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelClassArray {
	public String error_code;
	/**
	 * 班级列表
	 */
	public ArrayList<ModelClass> list;

	public static class ModelClass {
		public String date;
		public String teacher;
		public ArrayList<ClassData> class_list;
		
	}
	public static class ClassData {
		public String class_id;
		public String class_name;
		public String teacher_id;
		public String class_teacher;
		public String left;
		public String portraits;
	}
}
