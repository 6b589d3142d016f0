/*
 * Shows the parts of one course in a class, taken from the course_id, class_id and course_name
 * intent extras. getNode fetches the list on every onResume and on a pull refresh, using the URL
 * built by getRequestUrl. The reply replaces the adapter's rows, records the course's big flag and
 * scrolls past the leading finished and read parts. Tapping a part checks that flag and the part's
 * states before opening HomeworkImageActivity. mIsRefresh marks pull refreshes, which show no
 * progress dialog.
 */
package com.velnenix.work.activity.uploadhomework;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.listview.lib.PullToRefreshBase;
import com.velnenix.listview.lib.PullToRefreshListView;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.NodeAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelNodeArray;
import com.velnenix.work.model.ModelUser;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.util.ParamSignUtil;

import java.io.File;

import org.json.JSONObject;

public class NodeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private PullToRefreshBase<ListView> mPullToRefreshListView;
	private ListView mListView;
	private File mFile;
	private boolean mIsRefresh;
	private ModelUser mUser;
	private NodeAdapter mAdapter;
	/**
	 * "1" blocks every submission from this screen; stays "0" unless a reply carries course_info.
	 */
	private String big = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_node);
		super.onCreate(savedInstanceState);
		
		mUser = mData.getUser();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load on resume is not a pull refresh, so the progress dialog is shown.
		mIsRefresh = false;
		getNode();
		setTitle(getIntent().getStringExtra("course_name"), new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, null, null, null);
	}
	
	@Override
	public void initViews() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.lv_node_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new NodeAdapter(this);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						mIsRefresh = true;

						// Mode 1 reloads the list; mode 2 only ends the refresh indicator; other
						// modes do nothing.
						if (1 == mPullToRefreshListView.getCurrentMode()) {
							getNode();
						} else if (2 == mPullToRefreshListView.getCurrentMode()) {
							mPullToRefreshListView.onRefreshComplete();
						}
					}
				});

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

	}

	@Override
	public String getRequestUrl() {
		String url = Constant.BASE_URL + Constant.GET_PART_LIST;
		// Parameter names are paired in order with the values after them; the returned string is
		// appended to the base URL.
		String params = ParamSignUtil.prepareGetParam(new String[] { "user_id", "class_id", "course_id", "client_id", "access_token" }, mUser.uid,
				getIntent().getStringExtra("class_id"), getIntent().getStringExtra("course_id"), "YOUR_CLIENT_ID", mData.getString("access_token"));
		url += params;
		return url;
	}
	
	private void getNode() {

		AbHttpClient abHttpClient = new AbHttpClient(this);

		abHttpClient.get(getRequestUrl(), new AbStringHttpResponseListener() {
			@Override
			public void onStart() {
				super.onStart();
				if (!mIsRefresh) {
					NodeActivity.this.showProgress();
				}
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);

				if (!mIsRefresh) {
					NodeActivity.this.hideProgress();
				}

				// Ends the pull indicator on every successful reply, whether or not it parses.
				mPullToRefreshListView.onRefreshComplete();

				try {

					JSONObject obj;

					String s = content.substring(content.indexOf("{\"response"));
					obj = new JSONObject(s).getJSONObject("response");
					ModelNodeArray nodeArray = gson.fromJson(obj.toString(), ModelNodeArray.class);
					if (nodeArray != null && nodeArray.course_info != null) {
						big = nodeArray.course_info.big;
					}
					// An empty part list leaves the rows already shown in place.
					if (nodeArray != null && nodeArray.part_list.size() != 0) {
						mAdapter.removeAll();
						mAdapter.addAll(nodeArray.part_list);
						
						// scroll past the leading nodes that are finished and read
						int count = 0;
						// Counts parts from the top while each has homework_status "4" and is_read
						// "1"; for example, statuses 4/read, 4/read, 2 give count 2.
						for(ModelNodeArray.ModelNode aNode : nodeArray.part_list){
							
							if(aNode.homework_status.equals("4") && aNode.is_read.equals("1")){
								count ++;
							}else {
								break;
							}
						}
						
						if(count > 0){
							// Puts the first part not counted at the top, its top edge 30dp above
							// the list's top edge.
							mListView.setSelectionFromTop(count, DensityUtil.dip2px(NodeActivity.this, -30));
						}

					}

				}

				catch (JsonSyntaxException jse) {
					jse.printStackTrace();
					Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
				// Hidden even after a pull refresh, which never showed it.
				NodeActivity.this.hideProgress();
				Toast.makeText(getApplicationContext(), "信息获取失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();

			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ModelNodeArray.ModelNode node = mAdapter.getItem(position);

		if (node != null) {
			// Checks run in order: the course flag first, then homework_id "0" with part_state not
			// "1" means no homework yet, and part_state "1" means not started regardless of
			// homework_id.
			if(big.equals("1")){
				Toast.makeText(this, "本课程暂不支持用手机提交", Toast.LENGTH_SHORT).show();
				return;
			}else if(node.homework_id.equals("0") && !node.part_state.equals("1")){
				Toast.makeText(this, "还没有布置作业", Toast.LENGTH_SHORT).show();
				return;
			}else if(node.part_state.equals("1")){
				Toast.makeText(this, "还未开课", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(this, HomeworkImageActivity.class);
			intent.putExtra("course_id", getIntent().getStringExtra("course_id"));
			intent.putExtra("class_id", mAdapter.getItem(position).class_id);
			// The node id is the adapter's item id turned into a string.
			intent.putExtra("node_id", mAdapter.getItemId(position) + "");
			intent.putExtra("node_name", mAdapter.getItem(position).name);
			intent.putExtra("status", mAdapter.getItem(position).homework_status);

			startActivity(intent);
			
		} 
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_node;
	}

}
