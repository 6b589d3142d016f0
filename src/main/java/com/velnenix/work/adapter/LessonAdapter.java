/*
 * Feeds a ListView with lesson rows under one invisible 55dp spacer row, so every lesson index is
 * the list position minus one. getView picks the spacer or a recycled row, and setItemView fills
 * that row's texts, subject colour and click target from the lesson at that index. A row with a
 * remaining pay time starts a one-second countdown on the shared handler, and the listener is
 * called when the countdown reaches zero. The screen must call release() when it goes away so that
 * pending ticks are dropped.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.PayActivity;
import com.velnenix.work.activity.uploadhomework.NodeActivity;
import com.velnenix.work.model.ModelLessonArray;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.view.TimeTextView;

import java.util.ArrayList;
import java.util.List;

public class LessonAdapter extends BaseAdapter {

	/**
	 * Lessons in display order. addAll and removeAll change this list without notifying, so the
	 * caller must call notifyDataSetChanged afterwards.
	 */
	private List<ModelLessonArray.ModelLesson> mLessonList = new ArrayList<ModelLessonArray.ModelLesson>();
	private LayoutInflater mInflater;
	private Context mContext;
	private ViewHolder viewHolder;
	/**
	 * Called when any row's countdown reaches zero, on the handler's thread.
	 */
	private OnPayTimeOverListener timeOverListener;
	// Bound to the looper of the thread creating the adapter, so the countdown ticks update the
	// views on that thread; release() drops the ticks of every row.
	private Handler handler=new Handler();
	public LessonAdapter(Context context,OnPayTimeOverListener timeOverListener) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.timeOverListener=timeOverListener;
	}

	public void addAll(List<ModelLessonArray.ModelLesson> data) {
		this.mLessonList.addAll(data);
	}
	
	public void removeAll(){
		this.mLessonList.clear();
	}

	@Override
	public int getCount() {
		// Adds one slot for the spacer at position 0, so three lessons give a count of 4.
		return mLessonList != null ? mLessonList.size() + 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the spacer and has no lesson, so it returns null; position 3 returns the
		// lesson at index 2.
		return (mLessonList != null && position > 0) ? mLessonList.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		View convertView = null;
		// The spacer is built new on each call and carries no tag, so it is never taken for a
		// lesson row below.
		if (position == 0) {
			int heightPixels = DensityUtil.dip2px(mContext, 55);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.height = heightPixels;
			convertView = new View(mContext);
			convertView.setLayoutParams(params);
			convertView.setVisibility(View.INVISIBLE);
		} else {
			viewHolder = null;
			// A recycled view without a tag is the spacer, so a new row is inflated instead of
			// casting the spacer to ViewHolder.
			if (convertview == null || convertview.getTag() == null) {
				convertView = mInflater.inflate(
						R.layout.item_activity_lesson_item2, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				convertView = convertview;
				viewHolder = (ViewHolder) convertView.getTag();
			}
			setItemView(position, viewHolder);
		}
		return convertView;
	}

	private void setItemView(final int position, final ViewHolder viewHolder) {
		if (mLessonList != null) {
			viewHolder.tvClassName.setText(mLessonList.get(position - 1).name);
			viewHolder.tvMainTeacher.setText(" 主讲老师  "
					+ mLessonList.get(position - 1).public_teacher_name);
			viewHolder.tvClassTeacher.setText(" 辅导老师  "
					+ mLessonList.get(position - 1).teacher_name);
			int lefttime=0;
			int[] times=null;
			// A null lefttime leaves lefttime at 0, which hides the countdown; any other value
			// must parse as an integer.
			if (mLessonList.get(position - 1).lefttime!=null) {
				lefttime=Integer.valueOf(mLessonList.get(position-1).lefttime);
				times=formatTime(position-1);
			}
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtil.dip2px(mContext, 60));
			// Without a countdown the name keeps a 20dp right margin; with one it gets 110dp so
			// the name does not run under the timer.
			if (lefttime==0) {
				params.setMargins(DensityUtil.dip2px(mContext, 20),DensityUtil.dip2px(mContext, 5),DensityUtil.dip2px(mContext, 20),0);
				viewHolder.tvClassName.setLayoutParams(params);
				viewHolder.tvLeftTime.setVisibility(View.GONE);
			} else{
				viewHolder.tvLeftTime.setTimes(times);
				viewHolder.tvLeftTime.setVisibility(View.VISIBLE);
				params.setMargins(DensityUtil.dip2px(mContext, 20), DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 110), 0);
				viewHolder.tvClassName.setLayoutParams(params);
			// A countdown starts only when this TimeTextView is not already running one, so
			// rebinding a recycled row does not post a second one-second loop.
			if (!viewHolder.tvLeftTime.isRun()) {

				// Count down once per second until the remaining time reaches zero
				Runnable runnable=new Runnable() {
					
					@Override
					public void run() {
						viewHolder.tvLeftTime.run(1);
						int[] times=viewHolder.tvLeftTime.getTimes();
						// The loop stops when days, hours, minutes and seconds are all zero; the
						// listener is then told and the view is marked not running, so a later
						// bind can start it again.
						if (times[0]+times[1]+times[2]+times[3]!=0) {
							handler.postDelayed(this, 1000);
						}else{
							timeOverListener.timeOver();
							viewHolder.tvLeftTime.setRun(false);
						}
					}
				};
				// The first tick runs on the handler's next pass, not after one second.
				handler.postDelayed(runnable,0);

				}
			}
			// Ids 1, 2, 4, 8, 16, 64 and 128 set their colour; any other id gets the layout's blue,
			// not the colour the reused row already had.
			switch (mLessonList.get(position-1).subject_id) {
			case 1:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#f79313"));
				break;
			case 2:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#29abe2"));

				break;
			case 4:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#fbb03b"));

				break;
			case 8:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#8cc63f"));

				break;
			case 16:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#39b54a"));

				break;
			case 64:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#f77221"));

				break;
			case 128:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#f15a24"));

				break;
			default:
				viewHolder.tvSubjectLine.setBackgroundColor(Color.parseColor("#29abe2"));
				break;
			}
			String nextClassTime = mLessonList.get(position - 1).chapter_next_time;
			if (nextClassTime == null||nextClassTime.equals("")) {
				viewHolder.tvNextChapterTime.setText(" 课程已结束");
			} else {
				viewHolder.tvNextChapterTime.setText(" 下次上课时间  "
						+ nextClassTime);
			}
			// The click target is set on every bind, so a recycled row opens the lesson it shows
			// now, not the one it showed before.
			viewHolder.rlLessonMain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					clickButton(view, position-1);
				}
			});
		}
	}
	// Splits the remaining seconds into days, hours, minutes and seconds
	private int[] formatTime(int position) {
		int[] times=new int[4];
		// Example: 90061 seconds gives 1 day (86400), then the 3661 left give 1 hour, and the 61
		// left give 1 minute and 1 second, so the result is {1, 1, 1, 1}.
		long lefttime=Long.valueOf(mLessonList.get(position).lefttime);
		times[0]=(int) (lefttime/(24*60*60));
		times[1]=(int) ((lefttime-(times[0]*(60*60*24)))/(60*60));
		times[2]=((int) (lefttime-(times[0]*(60*60*24))-(times[1]*(60*60))))/(60);
		times[3]=(int) (lefttime-(times[0]*(60*60*24))-(times[1]*(60*60))-(times[2]*(60)));
		return times;
	}
	/**
	 * Stops every row's countdown; the screen calls it when it is destroyed.
	 */
	public void release() {
		handler.removeCallbacksAndMessages(null);
	}
	private void clickButton(View view,int position) {
		// A lesson with pay 0 opens the payment screen with only class_id; any other pay value
		// opens the node list with course id, course name and class id.
		if (mLessonList.get(position).pay == 0) {
			Intent mIntent = new Intent(mContext, PayActivity.class);
			mIntent.putExtra("class_id",mLessonList.get(position).class_id);
			mContext.startActivity(mIntent);
		} else {
			Intent mIntent=new Intent(mContext,NodeActivity.class);
			mIntent.putExtra("course_id", mLessonList.get(position).course_id);
			mIntent.putExtra("course_name", mLessonList.get(position).name);
			mIntent.putExtra("class_id", mLessonList.get(position).class_id);
			mContext.startActivity(mIntent);
		
		}
	}

	/**
	 * Looks up the row's views once and stores itself as the view's tag, which getView relies on
	 * to tell lesson rows from the spacer.
	 */
	private class ViewHolder {
		public TextView tvSubjectLine;
		public RelativeLayout rlLessonMain;
		public TextView tvClassName;
		public TextView tvClassTeacher;
		public TextView tvMainTeacher;
		public  TimeTextView tvLeftTime;
		public TextView tvNextChapterTime;

		public ViewHolder(View v) {
			this.rlLessonMain = (RelativeLayout) v
					.findViewById(R.id.rl_lesson_main);
			this.tvClassName = (TextView) v.findViewById(R.id.tv_class_name);
			this.tvClassTeacher = (TextView) v
					.findViewById(R.id.tv_class_teacher);
			this.tvMainTeacher = (TextView) v
					.findViewById(R.id.tv_main_teacher);
			this.tvLeftTime=(TimeTextView) v
					.findViewById(R.id.tv_pay_left_time);
			this.tvNextChapterTime = (TextView) v
					.findViewById(R.id.tv_next_class_time);
			this.tvSubjectLine=(TextView) v
					.findViewById(R.id.tv_subject_line);
			v.setTag(this);
		}
	}
	public interface OnPayTimeOverListener{
		public void timeOver();
	}
}
