/*
 * Plain data holder of six public String fields, no logic.
 */
package com.velnenix.work.model;

public class ModelTeacherInfo {
	public String error_code;
	public String name;
	public String school;
	public String info;
	public String title;
	public String word;
}
