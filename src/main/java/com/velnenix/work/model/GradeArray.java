/*
 * Holds a list of grades, each with a string id, a string name and a selection flag that starts
 * false and changes only through its setter; Grade is serializable with a fixed version id.
 */
package com.velnenix.work.model;

import java.io.Serializable;
import java.util.ArrayList;

public class GradeArray {
	/**
	 * 年级列表
	 */
	public ArrayList<Grade> gradeList;
	public static class Grade implements Serializable{

		/**
		 * 序列化Id
		 */
		private static final long serialVersionUID = 1L;
		private String grade_id;
		private String grade_name;
		// 是否被选中
		private boolean isSelected = false;
		/**
		 * Leaves id and name null; the two-argument constructor below sets both.
		 */
		public Grade() {
		}
		public Grade(String grade_id, String grade_name) {
			this.grade_id = grade_id;
			this.grade_name = grade_name;
		}
		public String getgrade_id() {
			return grade_id;
		}
		public void setgrade_id(String grade_id) {
			this.grade_id = grade_id;
		}
		public String getgrade_name() {
			return grade_name;
		}
		public void setgrade_name(String grade_name) {
			this.grade_name = grade_name;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
	}
}
