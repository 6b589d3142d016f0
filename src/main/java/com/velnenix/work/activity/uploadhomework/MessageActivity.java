/*
 * Shows push messages in a paged pull-to-refresh list and lets the user mark every message as
 * read. onCreate loads the first page once; after that, pull-down resets to page 1 and pull-up
 * asks for the page mPage points at. getMessageList clears messageList on page 1, appends each
 * fetched page to it and notifies messageAdapter, which received that list in bindEvents. Tapping
 * the left text calls the mark-all-read endpoint. On success it sets the parent ActivityGroup's
 * message count to 0 and reloads the list.
 */
package com.velnenix.work.activity.uploadhomework;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.listview.lib.PullToRefreshBase;
import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.MessageAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelMessageArray;
import com.velnenix.work.util.ParamSignUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageActivity extends BaseActivity{
	/**
	 * Set true by pull gestures. In this class it only decides whether getMessageList calls
	 * hideProgress a second time.
	 */
	protected boolean mIsRefresh=false;
	private ImageView iv_leftBack;
	private ImageView iv_logoFish;
	private TextView tv_leftText;
	private TextView tv_line_left;
	private ImageView iv_no_message;
	private PullToRefreshListView pull_message;
	private ListView lv_message;
	private MessageAdapter messageAdapter;
	private ArrayList<ModelMessageArray.ModelMessage> messageList=new ArrayList<ModelMessageArray.ModelMessage>();
	// 记录上次页面点击返回按钮的时间
	private long mExitTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		bindEvents();
		// Later reloads come only from pull gestures or from a successful mark-all-read.
		getMessageList();

	}
	@Override
    public void initViews() {
		pull_message=(PullToRefreshListView) findViewById(R.id.lv_message);
		lv_message=pull_message.getRefreshableView();
		tv_line_left=(TextView) findViewById(R.id.tv_line_left);
		iv_no_message=(ImageView) findViewById(R.id.iv_no_message);
		pull_message.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mIsRefresh = true;
				// 1：下拉刷新，2：上拉加载更多
				if (1 == pull_message.getCurrentMode()) {
					mPage = 1;
					getMessageList();
				} else if (2 == pull_message.getCurrentMode()) {
					getMessageList();
				}
			}
		});
    }

	@Override
    public void bindEvents() {
		super.bindEvents();
		iv_leftBack = (ImageView) findViewById(R.id.iv_leftBack);
		iv_logoFish = (ImageView) findViewById(R.id.iv_logoFish);
		tv_leftText = (TextView) findViewById(R.id.tv_leftText);
		iv_leftBack.setVisibility(View.GONE);
		iv_logoFish.setVisibility(View.GONE);
		setTitle(" 全部已读", null, "消息提醒",R.string.mes_setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goActivity(MessageActivity.this, MessageSettingActivity.class);
			}
		});
		// The toast appears before the request finishes. mPage is reset right after the request is
		// sent, so by the time onSuccess reloads, the list is rebuilt from page 1.
		tv_leftText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(MessageActivity.this,"全部已读",Toast.LENGTH_SHORT).show();
				setAllReaded();
				mPage=1;
			}
		});
		messageAdapter = new MessageAdapter(this);
		messageAdapter.setData(messageList);
		lv_message.setAdapter(messageAdapter);
	}
	protected void setAllReaded(){
		// This endpoint takes the user id under the key "userid".
		String url= Constant.BASE_URL+Constant.GET_SET_ALL_MESSAGE_READ;
		String params=ParamSignUtil.prepareGetParam(new String[]{"userid","client_id","access_token"},
				mData.getUser().uid, "YOUR_CLIENT_ID",mData.getString("access_token"));
		AbHttpClient abHttpClient = new AbHttpClient(MessageActivity.this);
		abHttpClient.get(url+params,new AbStringHttpResponseListener() {
			public void onStart() {
				super.onStart();
				showProgress();
			};
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hideProgress();
				try {
					String res=content.substring(content.indexOf("{\"response"));
					JSONObject obj=new JSONObject(res);
					// The reply must parse down to its response object before the badge is
					// cleared. If parsing fails, the count and the list stay as they were and only
					// a stack trace is printed. The cast assumes this screen is hosted inside an
					// ActivityGroup.
					JSONObject objRes=obj.getJSONObject("response");
					((ActivityGroup)getParent()).updateMessageNumber(0);
					//重新请求一遍后，获取数据
					getMessageList();
				} catch (JsonSyntaxException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
				Toast.makeText(getApplicationContext(),"信息获取失败，请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
			};
		});

	}
	/**
	 * 功能：获取消息列表
	 * 
	 */
	public void getMessageList(){
		String url= Constant.BASE_URL+Constant.GET_PUSH_MSG_LIST;
		String params=ParamSignUtil.prepareGetParam(new String[]{"userid","page", "limit","client_id","access_token"
		}, mData.getUser().uid,
				mPage+"",mLimit+"","YOUR_CLIENT_ID", mData.getString("access_token"));
		AbHttpClient abHttpClient = new AbHttpClient(MessageActivity.this);
		abHttpClient.get(url+params, new AbStringHttpResponseListener() {
			public void onStart() {
				super.onStart();
				showProgress();
			}
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				hideProgress();
				if(!mIsRefresh) {
					hideProgress();
				}
				pull_message.onRefreshComplete();
				try {
					String res=content.substring(content.indexOf("{\"response"));
					JSONObject obj=new JSONObject(res);
					JSONObject objRes=obj.getJSONObject("response");
					ModelMessageArray messageListArray =  gson.fromJson(objRes.toString(), ModelMessageArray.class);
					// The page is appended even when it is empty. Only a non-empty page hides the
					// empty image, shows tv_line_left and advances mPage, and an empty page 1
					// shows the empty image.
					if(messageListArray!=null) {
						if (mPage==1) {
							messageList.clear();
						}
						messageList.addAll(messageListArray.list);
						messageAdapter.notifyDataSetChanged();
						if (messageListArray != null && messageListArray.list.size()>0) {
							iv_no_message.setVisibility(View.GONE);
							tv_line_left.setVisibility(View.VISIBLE);
							mPage++;
						}else if (mPage == 1) {
							iv_no_message.setVisibility(View.VISIBLE);
						}
					}
				} catch (JsonSyntaxException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onFailure(int statusCode, String content,
									Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
				// Ends the pull indicator so a failed gesture does not leave the header spinning.
				pull_message.onRefreshComplete();
				Toast.makeText(getApplicationContext(),"信息获取失败，请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public int getMainContentLayout() {
		return R.layout.activity_message;
	}
	/**
	 * 功能：双击返回键退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			// This is the same two-press exit as the course list: a second Back press within 2000
			// ms of the hint closes the screen.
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
