/*
 * Turns a list of ModelSettingTime entries into rows, restyling each row from its entry's selected
 * flag.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.model.ModelSettingTime;

import java.util.ArrayList;

/**
 * 消息接收时间的选择列表，选中的时间白字蓝底
 */
public class SettingTimeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<ModelSettingTime> mTimes;

	public SettingTimeAdapter(Context context, ArrayList<ModelSettingTime> times) {
		mInflater = LayoutInflater.from(context);
		// The list is kept by reference, so changes the caller makes show up after
		// notifyDataSetChanged.
		mTimes = times;
	}

	@Override
	public int getCount() {
		return mTimes.size();
	}

	@Override
	public Object getItem(int position) {
		return mTimes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so text color and background are both set every time; styling only the
		// selected rows would leave stale colors on reused ones.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_setting_time, parent, false);
		}
		TextView tv_setting_time = (TextView) convertView.findViewById(R.id.tv_setting_time);
		ModelSettingTime time = mTimes.get(position);
		tv_setting_time.setText(time.getTime());
		tv_setting_time.setTextColor(time.isSelected() ? Color.WHITE : Color.parseColor("#333333"));
		tv_setting_time.setBackgroundColor(time.isSelected() ? Color.parseColor("#29abe2") : Color.TRANSPARENT);
		return convertView;
	}
}
