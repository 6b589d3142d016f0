/*
 * Plain data holder of string fields and a Chapter list; Chapter is a non-static inner class, so
 * creating one needs an enclosing ModelClassChaper instance.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelClassChaper {

	public String error_code;
	public String classid;
	public String cost;
	public String teacher; //公共老师
	public String class_teacher; //课程老师 
	public String fudao_teacher; //辅导老师
	public String public_teacher; //网站公共老师
	public ArrayList<Chapter> list;

	public class Chapter {
		public String date;
		public String time;
		public String title;
		public String state;
		
	}
}
