/*
 * Shows the signed-in user's courses in a pull-to-refresh list, fetched one page at a time from
 * the course-list endpoint. onResume, the adapter's timeOver callback and pull-down all reset
 * mPage to 1 and reload, while pull-up asks for the page mPage already points at. getRequestUrl
 * reads mPage when it builds the URL, so mPage must be set before it is called. getLesson parses
 * the reply, replaces or appends adapter data, and advances mPage after each non-empty page. A
 * "finish" broadcast closes the screen; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.velnenix.work.activity.uploadhomework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.listview.lib.PullToRefreshBase;
import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.LessonAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelLessonArray;
import com.velnenix.work.util.ParamSignUtil;

import java.util.List;

import org.json.JSONObject;

public class LessonActivity extends BaseActivity{
    public LessonAdapter mAdapter;
    public PullToRefreshListView mPullToRefreshListView;
    public ListView mListViewLesson;
    private List<ModelLessonArray.ModelLesson> mLessonList;
    private ImageView iv_no_course;
    //记录上次页面点击返回按钮的时间
    private long mExitTime;
    protected boolean isRefresh=false;
    /**
     * True when a pull gesture started the request, so getLesson skips the progress dialog and
     * lets the list's own header show progress; onResume and timeOver set it back to false.
     */
    protected boolean mIsRefresh;
    @Override
    public int getMainContentLayout() {
        return R.layout.activity_lesson;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        bindEvents();
        IntentFilter filter=new IntentFilter();
        filter.addAction("finish");
        // From here until onDestroy, any broadcast with action "finish" closes this screen.
        registerReceiver(mFinishReceiver, filter);
    }
    /** 收到 finish 广播时关闭页面 */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("LessonActivity", "onResume..............");
        // Each return to the screen reloads page 1, which getLesson treats as a replace rather
        // than an append.
        mPage=1;
        mIsRefresh=false;
        getLesson(getRequestUrl());
    }

    @Override
    public void initViews() {
        rl_leftBack = (RelativeLayout) findViewById(R.id.rl_leftBack);
        rl_leftBack.setVisibility(View.GONE);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_main_lessons);
        mListViewLesson = mPullToRefreshListView.getRefreshableView();
        iv_no_course= (ImageView) findViewById(R.id.iv_no_course);
    }

    @Override
    public String getRequestUrl() {
        //我的课程列表接口
        String url= Constant.BASE_URL+Constant.GET_COURSE_LIST;
        // Values match the name array by position, with page and limit turned into strings; for
        // example mPage 3 gives page "3".
        String params=ParamSignUtil.prepareGetParam(
                new String[]{"user_id", "page", "limit", "client_id", "identype", "access_token"},
                mData.getUser().uid,
                mPage + "",
                mLimit + "",
                "YOUR_CLIENT_ID",
                mData.getUser().identype,
                mData.getString("access_token")
        );
        return url+params;
    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        setTitle(null,null, "我的课程", null, null);
        // When the adapter reports timeOver, the list reloads from page 1 with the progress
        // dialog, the same as on resume.
        mAdapter=new LessonAdapter(this, new LessonAdapter.OnPayTimeOverListener() {
            @Override
            public void timeOver() {
                mPage=1;
                mIsRefresh=false;
                getLesson(getRequestUrl());
            }
        });
        mListViewLesson.setAdapter(mAdapter);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsRefresh = true;
                // 1：下拉刷新，2：上拉加载更多
                if (1 == mPullToRefreshListView.getCurrentMode()) {
                    mPage = 1;
                    getLesson(getRequestUrl());
                } else if (2 == mPullToRefreshListView.getCurrentMode()) {
                    getLesson(getRequestUrl());
                }
            }
        });
    }
    @Override
    public void initData() {
        super.initData();
        mToken=mData.getString("access_token");
    }
    /**
     * 功能：获取参加的课程的列表
     */
    private void getLesson(String url) {
        AbHttpClient clinet=new AbHttpClient(this);
        clinet.get(url, new AbStringHttpResponseListener() {
            @Override
            public void onStart() {
                super.onStart();
                if(!mIsRefresh) {
                    showProgress();
                }
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                if(!mIsRefresh) {
                    hideProgress();
                }
                // Runs on every success, whether or not a gesture started the request.
                mPullToRefreshListView.onRefreshComplete();
                try {
                    // Text before the first {"response is dropped. If that marker is missing,
                    // substring(-1) throws and the catch below keeps the list as it was and says so.
                    String res=content.substring(content.indexOf("{\"response"));
                    JSONObject obj=new JSONObject(res);
                    JSONObject objRes=obj.getJSONObject("response");
                    ModelLessonArray lesArray = gson.fromJson(objRes.toString(), ModelLessonArray.class);
                    // An empty page 1 shows the empty image and clears the list. An empty later
                    // page changes nothing and leaves mPage as it was, so the next pull-up asks
                    // for that page again.
                    if(lesArray==null||lesArray.course_list.size()==0){
                        //加载无数据时
                        if(mPage==1) {
                            iv_no_course.setVisibility(View.VISIBLE);
                            mAdapter.removeAll();
                            mAdapter.notifyDataSetChanged();
                        }
                    }else {
                        iv_no_course.setVisibility(View.GONE);
                        // Page 1 replaces the whole list; later pages are appended. mPage rises
                        // only after a page that had rows.
                        if(mPage==1) {
                            mAdapter.removeAll();
                        }
                        List<ModelLessonArray.ModelLesson> courseList = lesArray.course_list;
                        mAdapter.addAll(courseList);
                        mAdapter.notifyDataSetChanged();
                        mPage++;
                    }
                } catch (JsonSyntaxException e) {
                    Toast.makeText(getApplicationContext(),"信息获取失败，请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),"信息获取失败，请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int statusCode, String content,Throwable error) {
                super.onFailure(statusCode, content, error);
                mPullToRefreshListView.onRefreshComplete();
                // Unlike onSuccess, this hides the progress dialog whether or not it was shown.
                hideProgress();
                Toast.makeText(getApplicationContext(),"信息获取失败，请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mFinishReceiver);
        mAdapter.release();
        System.out.println("==========================onDestory");
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("========================onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("=============================onStop");
    }
    /**
     * 功能：双击返回键退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // mExitTime starts at 0, so the first Back press always shows the hint and records its
            // time. A second press within 2000 ms finishes; for example, a press 1500 ms later
            // exits, while one 2500 ms later shows the hint again and restarts the window.
            // Returning true keeps the default Back handling from running.
            if ((System.currentTimeMillis() - mExitTime) > 2000){
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            }
            else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
