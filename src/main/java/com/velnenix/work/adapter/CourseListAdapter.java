/*
 * Shows a list of courses, with an invisible 52dp spacer as row 0, so each course row sits one
 * position after its index in mCourseList. Callers fill the backing list through addAll and
 * removeAll. getView inflates a row or reuses one whose ViewHolder is kept in the view tag, and
 * setItemView then binds the course's portrait, title, date, teacher, cost and subject colour. A
 * click, passed through a two-second double-click check, takes the row's course id and requests
 * its detail with signed GET parameters. If the reply parses, it opens CourseDetailActivity with
 * the id and the reply's "response" object as extras.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.choosecourse.CourseDetailActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelCourseArray;
import com.velnenix.work.util.ButtonClickDelayUtil;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CourseListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Starts empty and is never reassigned, so getCount never sees null; a course's index here is
	 * its adapter position minus one.
	 */
	private ArrayList<ModelCourseArray.ModelCourse> mCourseList = new ArrayList<ModelCourseArray.ModelCourse>();
	private DisplayImageOptions options;
	private String course_id;

	public CourseListAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		// Loading shows the avatar stub, and an empty or failed URI shows the launcher icon.
		// Bitmaps are cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead
		// of 4), and drawn with corners rounded at a 90-pixel radius.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.avator)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(90)).build();
	}

	/**
	 * Neither addAll nor removeAll notifies the list view; the caller calls notifyDataSetChanged
	 * afterwards.
	 */
	public void addAll(List<ModelCourseArray.ModelCourse> elements) {
		this.mCourseList.addAll(elements);
	}

	public void removeAll() {
		this.mCourseList.clear();
	}

	@Override
	public int getCount() {
		// The extra slot is the spacer row. For example, 3 courses give a count of 4: position 0
		// is the spacer and positions 1 to 3 map to indexes 0 to 2. An empty list still gives a
		// count of 1.
		return (mCourseList != null) ? (mCourseList.size() + 1) : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// 顶部加一个52DP的隐藏view解决遮住第一个item
		if (position == 0) {
			// The spacer is a bare View with no tag, built new on each call, so it is never handed
			// back as a course row's holder.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			params.height = DensityUtil.dip2px(mContext, 52);
			view = new View(mContext);
			view.setLayoutParams(params);
			view.setVisibility(View.INVISIBLE);
		} else {
			ViewHolder viewHolder = null;
			// A recycled spacer arrives with a null tag, so this check inflates a fresh row
			// instead of casting a missing holder.
			if (view == null || view.getTag() == null) {
				view = mInflater.inflate(
						R.layout.item_activity_courselist_item, null);
				viewHolder = new ViewHolder(view);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			setItemView(position, viewHolder);

			// The listener is set again on each bind, so it captures the position the reused row
			// now shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A window of 2000 ms is passed; clickButton runs only when the util reports
					// no fast double click.
					if (!ButtonClickDelayUtil.isFastDoubleClick(1000 * 2)) {
						clickButton(v, position);
					}
				}

			});
		}
		return view;

	}

	private void clickButton(View view, final int position) {
		// position - 1 undoes the spacer offset. Each response callback hands on the id its own
		// request asked for, so a second click before the first response cannot mix the two.
		course_id = mCourseList.get(position - 1).course_id;
		getCourseDetailUrl(course_id);
	}

	public void getCourseDetailUrl(String course_id) {
		// Parameter names and values are matched by order: client_id, access_token, userid and
		// courseid. The user id and token are read from LocalData.
		String url = Constant.BASE_URL + Constant.GET_COURSE_DETAIL
				+ ParamSignUtil.prepareGetParam(new String[] { "client_id",
						"access_token", "userid", "courseid" },
						"YOUR_CLIENT_ID",
						LocalData.getInstance(mContext).getString(
								"access_token"), LocalData.getInstance(
								mContext).getUser().uid, course_id);
		AbHttpClient client = new AbHttpClient(mContext);
		client.get(url, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					// 解析json数据
					int index = content.indexOf("{\"response");
					String str = content.substring(index);
					JSONObject object = new JSONObject(str);
					JSONObject json = object.getJSONObject("response");
					Intent intent = new Intent(mContext,
							CourseDetailActivity.class);
					// The id of this request, not the field that a later click may have overwritten.
					intent.putExtra("course_id", course_id);
					// The detail screen receives the response object as a JSON string, not a
					// parsed model.
					intent.putExtra("json", json.toString());
					mContext.startActivity(intent);
				} catch (JsonSyntaxException e) {
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}

			}

			// A failed request only runs the base handler; no message is shown and no screen
			// opens.
			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
			}

		});

	}

	private void setItemView(final int position, ViewHolder viewHolder) {
		// Position minus one undoes the spacer offset; position 0 never reaches here.
		final ModelCourseArray.ModelCourse course = mCourseList
				.get(position - 1);

		// A portrait is requested only when there is exactly one. With none or several, no image
		// load is started for this row and it shows the default avatar, not a reused row's portrait.
		if (course.portraits.length == 1) {
			ImageLoader.getInstance().displayImage(course.portraits[0],
					viewHolder.iv_course_teacher1, options);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.iv_course_teacher1);
			viewHolder.iv_course_teacher1.setImageResource(R.drawable.avator);
		}
		viewHolder.tv_course_name.setText(course.title);
		// On screens 330dp wide or narrower, the year prefixes are removed; for example,
		// "2015.03.01" becomes "03.01". Only these three years are stripped.
		if (DensityUtil.getWidthInDp(mContext) <= 330) {
			String course_date = course.date.replace("2014.", "").replace(
					"2015.", "").replace("2016.", "");
			viewHolder.tv_course_time.setText(course_date);
		} else {
			viewHolder.tv_course_time.setText(course.date);
		}
		// Reads the first teacher, so every course needs at least one entry in teachers.
		viewHolder.tv_teacher_name.setText("主讲老师   " + course.teachers[0]);
		viewHolder.tv_course_money.setText(course.cost);
		// 课程科目背景色				
		switch (course.subject) {
		case 1:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#f79313"));
			break;
		case 2:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#29abe2"));
			break;
		case 4:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#fbb03b"));
			break;
		case 8:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#8cc63f"));
			break;
		case 16:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#39b54a"));
			break;
		case 64:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#f77221"));
			break;
		case 128:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#f15a24"));
			break;

		default:
			viewHolder.iv_subject_tag.setBackgroundColor(Color
					.parseColor("#29abe2"));
			break;
		}
	}

	/**
	 * Looks up each child view once and stores itself as the row's tag, which getView reads back
	 * on reuse.
	 */
	private class ViewHolder {
		private ImageView iv_subject_tag;
		private ImageView iv_course_teacher1;
		private ImageView iv_course_teacher2;
		private ImageView iv_course_divider;
		private TextView tv_teacher_name;
		private TextView tv_course_name;
		private TextView tv_course_time;
		private TextView tv_course_money;

		public ViewHolder(View view) {
			this.iv_subject_tag = (ImageView) view
					.findViewById(R.id.iv_subject_tag);
			this.iv_course_teacher1 = (ImageView) view
					.findViewById(R.id.iv_course_teacher1);
			this.iv_course_teacher2 = (ImageView) view
					.findViewById(R.id.iv_course_teacher2);
			this.iv_course_divider = (ImageView) view
					.findViewById(R.id.iv_course_divider);
			this.tv_course_name = (TextView) view
					.findViewById(R.id.tv_course_name);
			this.tv_course_time = (TextView) view
					.findViewById(R.id.tv_course_time);
			this.tv_course_money = (TextView) view
					.findViewById(R.id.tv_course_money);
			this.tv_teacher_name = (TextView) view
					.findViewById(R.id.tv_teacher_name);

			view.setTag(this);
		}
	}
}
