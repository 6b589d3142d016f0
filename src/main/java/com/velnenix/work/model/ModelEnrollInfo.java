/*
 * Plain data holder with no logic; every field, including the amount and credit values, is a
 * String, so any arithmetic needs parsing first.
 */
package com.velnenix.work.model;

public class ModelEnrollInfo {

	public String name;
	public String time;
	public String date;
	/**
	 * 消费，如-100学币到消费，或人民币
	 */
	public String cost;
	/**
	 *支付学币
	 */
	public String pay_credit;
	/**
	 * 当前学币金额
	 */
	public String user_left_credit;
	public String lefttime;
	/**
	 * 课程班级名称
	 */
	public String classname;
	/**
	 * 主讲老师简称
	 */
	public String mainteacher;
	/**
	 * 辅导老师简称
	 */
	public String subteacher;
	
}
