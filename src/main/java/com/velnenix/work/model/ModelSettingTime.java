/*
 * A time label with a selected flag; the label is fixed, and the flag is what SettingTimeAdapter
 * reads to style the row.
 */
package com.velnenix.work.model;

public class ModelSettingTime {

	private String time;
	private boolean selected;

	public ModelSettingTime(String time, boolean selected) {
		this.time = time;
		this.selected = selected;
	}

	public String getTime() {
		return time;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
