/*
 * Plain data holder with public String fields only, including money and credit, so these need
 * parsing before any arithmetic.
 */
package com.velnenix.work.model;

public class ModelOrderInfo {

	public String pay_type;
	public String title;
	public String intro;
	public String notify_url; 
    public String	order_no;
    public String	trade_no;
    public String	user_id;
    public String	money;
    public String	credit;
    public String	add_time;
    public String	state;
    public String	course_id;
    public String	class_id;
	public String	wy_url;
}
