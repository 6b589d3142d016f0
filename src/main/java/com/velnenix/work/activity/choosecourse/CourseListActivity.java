/*
 * Shows a pageable list of courses that can be filtered by grade. On creation, getGradeList builds
 * the grade choices from the login metadata stored in mData and appends an "all" entry with id
 * "-1". The first page is then requested. getRequestUrl builds the query from selectedGrade and
 * mPage; each successful response fills the adapter and may advance mPage, and page 1 clears the
 * adapter first. Pull-down restarts at page 1, pull-up fetches the next page, and picking a grade
 * in the popup resets mPage to 1 and reloads. The popup and the parent ActivityGroup's cover are
 * shown and hidden together.
 */
package com.velnenix.work.activity.choosecourse;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.listview.lib.PullToRefreshBase;
import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.CourseListAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.GradeArray;
import com.velnenix.work.model.GradeArray.Grade;
import com.velnenix.work.model.ModelCourseArray;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.view.GradePopupWindow;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseListActivity extends BaseActivity {

	private ListView 		lv_courses;
	private CourseListAdapter	mAdapter;//课程列表adapter
	
	/**
	 * Grade choices handed to the popup; after getGradeList it is never null and ends with
	 * gradeAll.
	 */
	private ArrayList<Grade> gradeList;
	
	/**
	 * 选择的年级
	 */
	private String selectedGrade = "-1";//-1表示所有年级，其他数字为年级
	/**
	 * 个人信息里面保存的年级
	 */
	private String defaultGrade = "-1";
	/**
	 * Added "所有课程" entry with id "-1", kept as a field so onChange can mark it selected when no
	 * listed grade matches.
	 */
	private Grade gradeAll;
	
	//*******************************************挂载弹出菜单***************************************
	private View mMainCover;
	private GradePopupWindow gradePopupWindow;
	
	
	/**
	 * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
	 * press only warns.
	 */
	private long mExitTime;
	
	/**
	 * Parent ActivityGroup, assigned in showGradePop; the popup's dismiss listener uses it to hide
	 * the same cover.
	 */
	private ActivityGroup group;
	protected boolean isRefresh = false;	//是否刷新
	/**
	 * Set true by the pull listener; while true, onStart shows progress only for an empty adapter
	 * and onSuccess skips hideProgress.
	 */
	protected boolean mIsRefresh;
	private PullToRefreshListView mPullToRefreshListView;	//下拉刷新控件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: initViews creates mAdapter, which the request's onStart reads, and
		// initData fills gradeList, which bindEvents uses to pick the title.
		initViews();
		initData();
		bindEvents();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void initViews() {
		rl_leftBack = (RelativeLayout) findViewById(R.id.rl_leftBack);
		
		mMainCover = findViewById(R.id.grid_main_cover);
		iv_middleTitle_arrow = (ImageView) findViewById(R.id.iv_middle_Title_arrow);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_courses);
		// Inner ListView that holds the adapter and is scrolled back to the top when the grade
		// changes.
		lv_courses = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
		    
		@Override
		public void onRefresh() {
		    mIsRefresh = true;
			// 模式1从第一页重新加载，模式2加载下一页
			if (1 == mPullToRefreshListView.getCurrentMode()) {
				
				// Resetting mPage makes onSuccess clear the adapter before adding the returned
				// items.
				mPage = 1;
				getCourseList();
				
			} else if (2 == mPullToRefreshListView.getCurrentMode()) {
			    // mPage was already advanced by the last non-empty response, so this asks for the
			    // page after the items already shown.
			    getCourseList();
			}
		}
		
			});
					
		mAdapter = new CourseListAdapter(this);
		lv_courses.setAdapter(mAdapter);
	}
	
	@Override
	public void initData() {
		super.initData();
		// 初始化选择年级数据
		getGradeList();
		// 获取课程列表
		getCourseList();
		
	}
	
	/**
	 * 初始化选择的年级
	 */
	private void getGradeList() {
		gradeList = new ArrayList<GradeArray.Grade>();
		// The same JSON is read twice: through Gson for the grade array and as a JSONObject for
		// the "usergrade" field.
		String loginMetaData = mData.getString("login_meta_data");
		GradeArray gradeArray = mData.getGson().fromJson(loginMetaData, GradeArray.class);
		gradeList = gradeArray.gradeList;
		try {
			JSONObject login_meta_data = new JSONObject(loginMetaData);
			// getString throws JSONException when "usergrade" is missing; the catch then leaves
			// selectedGrade at "-1".
			defaultGrade = login_meta_data.getString("usergrade");
			
			// 检查数据的可用
			if (gradeList != null) {
				// selectedGrade takes the stored grade only if a listed grade_id matches; e.g.
				// usergrade "3" with grades "1" and "2" leaves it "-1", so requests stay
				// unfiltered.
				for (Grade grade : gradeList) {
					if (grade.getgrade_id().equals(defaultGrade)) {
						selectedGrade = defaultGrade;
						break;
					}
				}
			} else {
				defaultGrade = "-1";
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if (gradeList == null) {
			gradeList = new ArrayList<GradeArray.Grade>();
		}
		
		// 设置默认年级
		for (Grade grade : gradeList) {
			if (grade.getgrade_id().equals(defaultGrade)) {
				grade.setSelected(true);
				break;
			}
		}
		gradeAll = new Grade();
		gradeAll.setgrade_id("-1");
		gradeAll.setgrade_name("所有课程");
		gradeAll.setSelected(false);
		// Appended last so it shows after the real grades; its id "-1" is what getRequestUrl
		// treats as no grade filter.
		gradeList.add(gradeAll);
	}
	
	@Override
	public String getRequestUrl() {
		// Base URL plus path, followed directly by the string prepareGetParam returns. With
		// selectedGrade "-1" no grade parameter is sent; with "2", grade=2 is signed in after
		// access_token.
		StringBuilder url = new StringBuilder();
		
		url.append(Constant.BASE_URL).append(Constant.GET_SELECT_COURSE_LIST);

		String params = "";
		
		if (!selectedGrade.equals("-1")) {
			params = ParamSignUtil.prepareGetParam(
					new String[] { "userid", "page", "limit", "client_id",
								   "access_token", "grade"},
					String.valueOf(mUser.uid),
					String.valueOf(mPage),
					String.valueOf(mLimit),
					"YOUR_CLIENT_ID",
					mData.getString("access_token"), selectedGrade);
		} else {
			params = ParamSignUtil.prepareGetParam(
					new String[] { "userid", "page", "limit", "client_id",
									"access_token" },
					String.valueOf(mUser.uid),
					String.valueOf(mPage),
					String.valueOf(mLimit),
					"YOUR_CLIENT_ID",
					mData.getString("access_token"));
		}
		url.append(params);
		return url.toString();
	}
	
	/**
	 * Requests page mPage for selectedGrade with a new client each call; onSuccess then updates
	 * mAdapter and mPage.
	 */
	private void getCourseList() {
		AbHttpClient client = new AbHttpClient(this);
		client.get(getRequestUrl(), new AbStringHttpResponseListener() {
			public void onStart() {
				super.onStart();
				if(!mIsRefresh)
					showProgress();
				// Shows progress whenever the list is empty, even during a pull refresh.
				if(mAdapter.getCount() == 0){
					showProgress();
				}
			};

			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				if(!mIsRefresh)
					hideProgress();
				// Ends the pull animation on every success so the control can be pulled again.
				mPullToRefreshListView.onRefreshComplete();
				try {
		            // Drops anything before the first {"response. If that marker is absent,
		            // indexOf returns -1, substring throws, the catch tells the user and the list
		            // is left unchanged.
		            content = content.substring(content.indexOf("{\"response"));
		            JSONObject obj = new JSONObject(content).getJSONObject("response");
					ModelCourseArray courses = gson.fromJson(obj.toString(), ModelCourseArray.class);
					if (courses != null) {
						// Page 1 replaces the list (first load, pull-down or grade change); later
						// pages append.
						if(mPage == 1){
                            mAdapter.removeAll();
                        }
						mAdapter.addAll(courses.list);
						mAdapter.notifyDataSetChanged();
						// mPage only advances when items came back, so after an empty page the
						// next pull-up asks for the same page again.
						if (courses.list.size() > 0) {
							mPage++;
						}
					}
				} catch (JsonSyntaxException e) {
					Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}
			}

			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
				mPullToRefreshListView.onRefreshComplete();
				hideProgress();
				Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
			}
		});

	}
	
	@Override
	public void bindEvents() {
		super.bindEvents();
		// Defaults to "所有课程" and is replaced by the name of the grade whose id equals usergrade
		// from mData.getUser(), a separate source from the login metadata read in getGradeList.
		String grade_name = "所有课程";
		if (gradeList != null && gradeList.size() > 0) {
			for (Grade one : gradeList) {
				if (one.getgrade_id().equals(mData.getUser().usergrade)) {
					grade_name = one.getgrade_name();
					break;
				}
			}
		}
		setTitle(null, null, grade_name, null, null);
		// The back area is hidden and the arrow shown; both the title and the arrow open the grade
		// popup.
		rl_leftBack.setVisibility(View.GONE);
		iv_middleTitle_arrow.setVisibility(View.VISIBLE);
		
		tv_middleTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMiddleTitleClicked();
			}
		});
		
		iv_middleTitle_arrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMiddleTitleClicked();
			}
		});
	}
	
	private void onMiddleTitleClicked() {
		// A new popup is built on each tap, carrying the listener that applies the chosen grade.
		gradePopupWindow = new GradePopupWindow(this, new GradePopupWindow.onGradeChangedListener() {
			
			@Override
			public void onChange(Grade grade) {
				setTitle(null, null, grade.getgrade_name(), null,
						null);
				selectedGrade = grade.getgrade_id();
				
				// Every entry is deselected except those whose id equals selectedGrade; gradeAll
				// is in gradeList, so choosing it matches inside the loop as well.
				boolean notAll = false;
				for (Grade one : gradeList) {
					if (one.getgrade_id().equals(selectedGrade)) {
						one.setSelected(true);
						notAll = true;
					} else {
						one.setSelected(false);
					}
				}
				if (!notAll) {
					gradeAll.setSelected(true);
				}
				// Back to page 1 so the response replaces the old grade's items instead of
				// appending to them.
				mPage = 1;
				getCourseList();
				lv_courses.setSelection(0);
			}
		});
		gradePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if(mMainCover != null){
					group.hideCover();
				}
			}
		});
		showGradePop();
	}
	
	private void showGradePop(){
		gradePopupWindow.setGrade(gradeList);
		// Anchored at the top centre of the cover view, 70dp down, converted to pixels for the
		// screen density.
		gradePopupWindow.showAtLocation(mMainCover, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DensityUtil.dip2px(this, 70));
		// The hosting parent is cast to ActivityGroup and kept in group so the dismiss listener
		// hides the same cover that is shown here.
		group = (ActivityGroup)getParent();
		group.showCover();
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_courselist;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Two presses within 2000 ms finish the activity; presses at t=0 and t=1500 finish,
			// while t=0 and t=2500 only show the toast again. Back is consumed either way.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}
}
