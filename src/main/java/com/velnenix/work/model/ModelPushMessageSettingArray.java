/*
 * Holds a list of push message settings; each entry's id, name and type are fixed at construction,
 * and only its state can change.
 */
package com.velnenix.work.model;

import java.util.ArrayList;

public class ModelPushMessageSettingArray {

	/**
	 * 推送消息类型设置
	 */
	public ArrayList<MessageSetting> pushdata;

	/**
	 * state is stored as text, so compare it with "0" or "1" as strings, not as numbers.
	 */
	public static class MessageSetting {
		private int id;
		private String name;
		private String type;
		/** 0:接收 1：不接收 */
		private String state;

		public MessageSetting(int id, String name, String type, String state) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.state = state;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}
	}
}
