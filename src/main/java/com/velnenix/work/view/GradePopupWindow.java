/*
 * Shows grades in a full-width popup list. The host passes the list through setGrade and gets the
 * tapped Grade back through onGradeChangedListener, after which the popup closes. The click
 * listener and the adapter both read mGrades, so they index the list last given to setGrade. Which
 * grade looks selected comes from each Grade's isSelected flag, which this class only reads.
 */
package com.velnenix.work.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.model.GradeArray.Grade;

import java.util.ArrayList;

/**
 * 选择年级的弹窗，选中的年级有背景，点击后通知监听并关闭
 */
public class GradePopupWindow extends PopupWindow {

	public interface onGradeChangedListener {
		void onChange(Grade grade);
	}

	private LayoutInflater mInflater;
	private ListView lv_grade;
	/**
	 * Empty until setGrade, and no adapter is set before then, so the list shows nothing.
	 */
	private ArrayList<Grade> mGrades = new ArrayList<Grade>();

	public GradePopupWindow(Context context, final onGradeChangedListener listener) {
		super(context);
		mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.popup_grade, null);
		lv_grade = (ListView) view.findViewById(R.id.lv_grade);
		lv_grade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				listener.onChange(mGrades.get(position));
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable, so back or a touch outside closes the popup.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setGrade(ArrayList<Grade> grades) {
		// Keeps the caller's list itself, not a copy.
		mGrades = grades;
		lv_grade.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return mGrades.size();
			}

			@Override
			public Object getItem(int position) {
				return mGrades.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_grade, parent, false);
				}
				TextView tv_grade_name = (TextView) convertView.findViewById(R.id.tv_grade_name);
				tv_grade_name.setText(mGrades.get(position).getgrade_name());
				// Both branches set a background because a recycled row may still carry the
				// previous row's highlight.
				if (mGrades.get(position).isSelected()) {
					tv_grade_name.setBackgroundResource(R.drawable.grade_selected);
				} else {
					tv_grade_name.setBackgroundColor(Color.TRANSPARENT);
				}
				return convertView;
			}
		});
	}
}
