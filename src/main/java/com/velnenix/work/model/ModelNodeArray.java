/*
 * Plain data holder: one CourseInfo plus a list of ModelNode parts; every field in both static
 * nested classes is a String.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelNodeArray {
	public CourseInfo course_info;
	public ArrayList<ModelNode> part_list;
	public static class ModelNode {
		public String num;
		public String id;
		public String name;
		public String start_time;
		public String part_state;
		public String class_id;
		public String homework_id;
		public String is_read;
		public String homework_status;

	}
	
	public static class CourseInfo {
		public String name;
		public String id;
		public String big;
	}
}
