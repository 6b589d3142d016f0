/*
 * Serializable data holder for a list of images plus teacher and status strings; HomeWorkImage is
 * serializable too, which serializing the outer object with a non-empty list requires.
 */
package com.velnenix.work.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ModelHomeWork implements Serializable {

	/**
	 * 作业列表
	 */
	public ArrayList<HomeWorkImage> homework_img;
	public String teacher_name;
	public String teacher_id;
	public String status;
	public String comment;

	public static class HomeWorkImage implements Serializable {
		public String course_part_id;
		public String id;
		public String img_path;
		public String img_thumb;
		public String state;
		public String course_id;
	}
}
