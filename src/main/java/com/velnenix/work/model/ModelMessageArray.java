package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelMessageArray {
	
	/**
	 * 未读消息数
	 */
	public int not_read_num;

	/**
	 * 消息列表
	 */
	public  ArrayList<ModelMessage> list;
	
	/**
	 * date is a long and isread an int flag, unlike the string fields elsewhere.
	 */
	public static class ModelMessage {
		public int msg_id; //消息id
		public int type; //消息内容跳转的类型
		public String type_name; //消息内容跳转的类型
		public long date; //消息显示时间
		public String content; //消息内容
		public int isread; //是否被阅读
	}
}
