/*
 * Lists the classes of one course, grouped in an expandable list, and opens a class's chapter page
 * when a class row is tapped. initData reads course_id and fetches the list. The success handler
 * parses the response object into ModelClassArray, refills classList in place and expands every
 * group. Tapping a teacher name fetches that teacher's profile and shows it in a popup anchored to
 * the tapped view, with a cover view kept visible until the popup closes.
 */
package com.velnenix.work.activity.choosecourse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.ClassExpandableListViewAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelClassArray;
import com.velnenix.work.model.ModelTeacherInfo;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class ClassListActivity extends BaseActivity {

	private ExpandableListView expandableListView;
	private String course_id;
	/**
	 * Indexed by group position, with each group's class_list indexed by child position. The child
	 * click and teacher lookups read it with the positions the list reports.
	 */
	private ArrayList<ModelClassArray.ModelClass> classList = new ArrayList<>();
	private ClassExpandableListViewAdapter adapter;
	/**
	 * May be null if the layout lacks the view, which is why every visibility change checks it
	 * first.
	 */
	private View mMainCover;
	private ActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindEvents();
	}

	/**
	 * 查找界面上的控件
	 */
	@Override
	public void initViews() {
		expandableListView = (ExpandableListView) findViewById(R.id.ex_classes);
		mMainCover = findViewById(R.id.grid_main_cover);
	}

	/**
	 * 获取数据，发送请求
	 */
	@Override
	public void initData() {
		super.initData();
		course_id = getIntent().getStringExtra("course_id");
		getClassList();
	}

	/**
	 * 获取班级列表
	 */
	private void getClassList() {
		String url = Constant.BASE_URL + Constant.GET_CLASS_LIST; // 拼接url
		// 请求参数名
		String[] param = new String[] { "course_id", "client_id",
				"access_token" };
		// Values follow the order of the names in param: course id, client id, token.
		String query = ParamSignUtil.prepareGetParam(param, course_id,
				"YOUR_CLIENT_ID", mData.getString("access_token"));
		url = url + query;
		// 发送请求
		AbHttpClient httpUtil = new AbHttpClient(this);
		httpUtil.get(url, new AbStringHttpResponseListener() {
			@Override
			public void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				// The spinner is hidden before parsing, so it also goes away when parsing fails.
				hideProgress();
				try {
					String substring = content.substring(content
							.indexOf("{\"response"));
					JSONObject json = new JSONObject(substring);
					JSONObject jsonObject = json
							.getJSONObject("response");
					ModelClassArray modelClassArray = gson.fromJson(
							jsonObject.toString(), ModelClassArray.class);
					// Cleared and refilled in place, so the list given to the adapter in
					// bindEvents stays the same object.
					classList.clear();
					classList.addAll(modelClassArray.list);
					adapter.notifyDataSetChanged();

					// 展开expandableListView
					int groupCount = adapter.getGroupCount();
					for (int i = 0; i < groupCount; i++) {
						expandableListView.expandGroup(i);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Toast.makeText(ClassListActivity.this.getApplicationContext(),
							"信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClassListActivity.this.getApplicationContext(),
							"信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
				Toast.makeText(ClassListActivity.this.getApplicationContext(),
						"信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 绑定事件
	 */
	@Override
	public void bindEvents() {
		super.bindEvents();
		setTitle("选择班级", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, null, null, null);

		adapter = new ClassExpandableListViewAdapter(this, classList);
		expandableListView.setAdapter(adapter);
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						// The group position picks the ModelClass and the child position picks its
						// class_list entry. Sending class_id makes ClassChapterActivity take its
						// paid path.
						String class_id = classList.get(groupPosition).class_list
								.get(childPosition).class_id;
						Bundle bundle = new Bundle();
						bundle.putString("class_id", class_id);
						bundle.putString("course_id", course_id);
						bundle.putString("class_name",
								classList.get(groupPosition).class_list
										.get(childPosition).class_name);
						goActivity(ClassListActivity.this,
								ClassChapterActivity.class, bundle);
						// Returning false tells the list that this listener did not consume the
						// click.
						return false;
					}
				});

		// 点击老师姓名触发事件
		adapter.setOnTeacherClickedListener(new ClassExpandableListViewAdapter.OnTeacherClickedListener() {
			@Override
			public void onClick(View view, int groupPosition, int childPosition) {
				// The tapped view becomes the popup's anchor once the profile arrives.
				getTeacherInfo(view, groupPosition, childPosition);
			}
		});
	}

	/**
	 * 获取老师简介信息
	 */
	private void getTeacherInfo(final View view, int groupPosition,
			int childPosition) {
		final String url = Constant.BASE_URL + Constant.GET_TEACHER_INFO;
		// 请求参数名
		String[] params = new String[] { "teacher_id", "client_id",
				"access_token" };
		// The teacher id is taken from the same group/child entry as the tapped row.
		String query = ParamSignUtil.prepareGetParam(params,
				classList.get(groupPosition).class_list.get(childPosition).teacher_id,
				"YOUR_CLIENT_ID",
				LocalData.getInstance(ClassListActivity.this).getString(
						"access_token"));

		AbHttpClient httpUtil = new AbHttpClient(this);
		// No spinner is shown for this request; failures only raise a toast.
		httpUtil.get(url + query, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					String substring = content.substring(content
							.indexOf("{\"response"));
					JSONObject json = new JSONObject(substring);
					JSONObject jsonObject = json
							.getJSONObject("response");
					ModelTeacherInfo teacherInfo = gson.fromJson(
							jsonObject.toString(), ModelTeacherInfo.class);

					// 弹出pop显示老师的基本信息
					showTeacherInfoPopup(view, teacherInfo);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Toast.makeText(ClassListActivity.this.getApplicationContext(),
							"信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ClassListActivity.this.getApplicationContext(),
							"信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				super.onFailure(statusCode, content, error);
				Toast.makeText(ClassListActivity.this.getApplicationContext(),
						"信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 显示老师信息
	 * 
	 * @param parent
	 *            PopupWindow的锚点
	 * @param info
	 *            老师信息
	 */
	protected void showTeacherInfoPopup(View parent, ModelTeacherInfo info) {
		// 获取一个填充了所有控件的view
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_teacher_info, null);

		TextView tv_teacher_name = (TextView) view
				.findViewById(R.id.tv_teacher_name);
		TextView tv_teacher_school = (TextView) view
				.findViewById(R.id.tv_teacher_school);
		TextView tv_teacher_word = (TextView) view
				.findViewById(R.id.tv_teacher_word);
		TextView tv_teacher_info = (TextView) view
				.findViewById(R.id.tv_teacher_info);

		tv_teacher_name.setText(info.name);
		// The name and motto are capped at one line and the description at three, which keeps the
		// popup short.
		tv_teacher_name.setMaxLines(1);

		tv_teacher_school.setText(info.school + "、" + info.title);
		tv_teacher_word.setText("“" + info.word + "”");
		tv_teacher_word.setMaxLines(1);
		tv_teacher_info.setText(info.info);
		tv_teacher_info.setMaxLines(3);

		// Fixed at 280dp wide, with a height that wraps the inflated content.
		final PopupWindow pop = new PopupWindow(view, DensityUtil.dip2px(this,
				280), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable lets the popup take key events such as Back while it is showing.
		pop.setFocusable(true);
		// 设置背景图，达到全透明的效果
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Dismissing hides the cover again. Together with the show below, this keeps the cover
		// visible only while the popup is up.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mMainCover != null) {
					mMainCover.setVisibility(View.GONE);
				}
			}
		});
		// The offsets move the popup 40dp right of and 40dp above the anchor's lower-left corner,
		// so it overlaps the tapped row.
		pop.showAsDropDown(parent, DensityUtil.dip2px(this, 40),
				-DensityUtil.dip2px(this, 40));
		// 将遮罩层显示出来
		if (mMainCover != null) {
			mMainCover.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_classlist;
	}
}
