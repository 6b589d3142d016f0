/*
 * Shows the chapter table of one class and lets the user enroll in it. There are two paths, chosen
 * by whether the starting Intent carries a class_id: a paid class shows the pay bar and loads its
 * chapters by class_id, and a free class shows the booking bar and loads them by course_id. Each
 * load handler cuts the body from the first {"response marker, parses the response object with
 * org.json, maps it through Gson into ModelClassChaper, fills the teacher labels and refills the
 * shared chapters list. Tapping a bar posts an enrollment whose returned state picks a dialog or
 * the payment screen, and the dialogs lead back to ActivityGroup.
 */
package com.velnenix.work.activity.choosecourse;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.ClassChapterAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelClassChaper;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ClassChapterActivity extends BaseActivity {

	private String course_id;
	private String class_name;
	/**
	 * Read from the Intent in initData. In the free path it starts as null, is filled from the
	 * chapter response, and confirmPubOrder posts whatever value it holds at tap time.
	 */
	private String class_id;

	private TextView tv_main_teacher;
	private TextView tv_class_teacher;
	private ListView lv_node_table;
	private TextView tv_go_pay;
	private TextView tv_class_cost;
	private LinearLayout ll_chapter_pay;
	private LinearLayout ll_chapter_free;
	
	/**
	 * Owned by this activity and handed to the adapter in bindEvents. The handlers clear and
	 * refill this same list and then call notifyDataSetChanged, so the reference is never swapped.
	 */
	private ArrayList<ModelClassChaper.Chapter> chapters = new ArrayList<ModelClassChaper.Chapter>();
	private ClassChapterAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData already sends the chapter request before bindEvents creates the adapter, so the
		// success handlers rely on adapter being assigned by the time they run.
		initViews();
		initData();
		bindEvents();
	}

	/**
	 * 查找界面上的控件
	 */
	@Override
	public void initViews() {
		tv_main_teacher = (TextView) findViewById(R.id.tv_main_teacher);
		tv_class_teacher = (TextView) findViewById(R.id.tv_class_teacher);
		lv_node_table = (ListView) findViewById(R.id.lv_nodes_table);
		tv_go_pay = (TextView) findViewById(R.id.tv_go_pay);
		tv_class_cost = (TextView) findViewById(R.id.tv_class_cost);
		ll_chapter_pay = (LinearLayout) findViewById(R.id.ll_chapter_pay);
		ll_chapter_free = (LinearLayout) findViewById(R.id.ll_chapter_free);
	}

	/**
	 * 获取传递过来的数据
	 */
	@Override
	public void initData() {
		super.initData();
		course_id = getIntent().getStringExtra("course_id");
		class_id = getIntent().getStringExtra("class_id");
		class_name = getIntent().getStringExtra("class_name");

		// A class_id in the Intent, as ClassListActivity sends on a child click, marks a paid
		// class. Without it the page is handled as a free public class.
		if (class_id != null) {
			ll_chapter_pay.setVisibility(View.VISIBLE);
			ll_chapter_free.setVisibility(View.GONE);
			getClassTable(course_id, class_id);
		} else {
			ll_chapter_free.setVisibility(View.VISIBLE);
			ll_chapter_pay.setVisibility(View.GONE);
			getPubClassTable(course_id);
		}
	}

	/**
	 * 创建收费课程请求 请求头参数
	 */
	private void getClassTable(String course_id, String class_id) {
		String url = Constant.BASE_URL + Constant.GET_CLASS_CHAPTER;
		// 请求参数名
		String[] params = new String[] { "class_id", "userid", "client_id",
				"access_token" };
		// Values are passed in the same order as the names in params, with the user id taken from
		// mData's current user.
		String query = ParamSignUtil.prepareGetParam(params, class_id,
				mData.getUser().uid, "YOUR_CLIENT_ID",
				LocalData.getInstance(this).getString("access_token"));
		url = url + query;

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
				try {
					// Hiding the spinner first means it goes away even when the parsing below
					// throws.
					hideProgress();
					// Parsing starts at the first {"response, so any text before the JSON is
					// skipped. If the marker is absent, indexOf gives -1, substring throws, and
					// the catch only logs it.
					String substring = content.substring(content
							.indexOf("{\"response"));
					JSONObject json = new JSONObject(substring);
					JSONObject jsonObject = json
							.getJSONObject("response");
					ModelClassChaper classChaper = gson.fromJson(
							jsonObject.toString(), ModelClassChaper.class);

					tv_main_teacher.setText("主讲老师:" + classChaper.teacher);
					tv_class_teacher.setText("辅导老师:" + classChaper.class_teacher);
					// Only the paid path shows a cost, and it uses the teacher and class_teacher
					// fields of the model.
					tv_class_cost.setText("订单总额：" + classChaper.cost);
					chapters.clear();
					chapters.addAll(classChaper.list);
					adapter.notifyDataSetChanged();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				hideProgress();
				super.onFailure(statusCode, content, error);
			}
		});
	}

	/**
	 * 创建免费课程请求 请求头参数
	 */
	private void getPubClassTable(String course_id) {
		// This request has no onStart override, so no progress spinner is shown while it runs.
		String url = Constant.BASE_URL + Constant.GET_PUB_CALSS_CHAPTER;
		// 请求参数名
		String[] params = new String[] { "courseid", "userid", "client_id",
				"access_token" };
		String query = ParamSignUtil.prepareGetParam(params, course_id,
				mData.getUser().uid, "YOUR_CLIENT_ID",
				LocalData.getInstance(this).getString("access_token"));
		url = url + query;
		AbHttpClient httpUtil = new AbHttpClient(this);
		httpUtil.get(url, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					String substring = content.substring(content
							.indexOf("{\"response"));
					JSONObject json = new JSONObject(substring);
					JSONObject jsonObject = json
							.getJSONObject("response");
					ModelClassChaper classChaper = gson.fromJson(
							jsonObject.toString(), ModelClassChaper.class);

					// Free classes carry their teachers in public_teacher and fudao_teacher
					// instead of teacher and class_teacher.
					tv_main_teacher.setText("主讲老师:" + classChaper.public_teacher);
					tv_class_teacher.setText("辅导老师:" + classChaper.fudao_teacher);
					// A free class learns its id only here. If booking is tapped before this
					// response arrives, confirmPubOrder sends classid as null.
					class_id = classChaper.classid;
					chapters.clear();
					chapters.addAll(classChaper.list);
					adapter.notifyDataSetChanged();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				super.onFailure(statusCode, content, error);
			}
		});
	}

	/**
	 * 创建事件
	 */
	@Override
	public void bindEvents() {
		super.bindEvents();
		// Built after initData has issued the chapter request; see onCreate.
		adapter = new ClassChapterAdapter(this, chapters);
		lv_node_table.setAdapter(adapter);

		// The title is the class_name extra, and the back action simply finishes this activity.
		setTitle(class_name, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, null, null, null);
		
		/**
		 * 底部支付按钮监听
		 */
		tv_go_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOrder();
			}
		});
		
		/**
		 * 免费课程确认预订按钮监听
		 */
		ll_chapter_free.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPubOrder();
			}
		});

	}


	/**
	 * 确认预约，付费流程配置(POST)
	 */
	private void confirmOrder() {
		// TreeMap keeps the keys sorted (access_token, class_id, client_id, userid) when they are
		// handed to preparePostParam.
		Map<String, String> map = new TreeMap<String, String>();
		map.put("access_token", mData.getString("access_token"));
		map.put("client_id", "YOUR_CLIENT_ID");
		map.put("userid", mData.getUser().uid);
		// The paid endpoint takes the key class_id, while confirmPubOrder sends classid.
		map.put("class_id", class_id);
		
		map = ParamSignUtil.preparePostParam(map);
		AbRequestParams mParams = new AbRequestParams(map);

		// 造url
		String url = Constant.BASE_URL + Constant.POST_ENROLL_CONFIRM;
		AbHttpClient httpUtil = new AbHttpClient(this);
		httpUtil.post(url, mParams, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					String substring = content.substring(content
							.indexOf("{\"response"));
					JSONObject json = new JSONObject(substring);
					JSONObject jsonObject = json.getJSONObject("response");
					hideProgress();
					// 获取预约状态
					status = jsonObject.getInt("state");
					Intent intent = null;
					switch (status) {
					case 1:
						Bundle bundle = new Bundle();
						bundle.putString("class_id", class_id);
						goActivity(ClassChapterActivity.this,
								PayActivity.class, bundle);
						break;
					case 2:
						showDialog("本课程已结束，去看看其他课程吧", 2);
						break;
					case 3:
						showDialog("你已购买本课程，去看看吧", 1);
						break;
					case 4:
						showDialog("你已购买本课程，还未支付,快去支付吧", 2);
						break;
					case 5:
						showDialog("你还未进行入学测试，返回测试", 2);
						break;
					case 6:
						showDialog("你的测试成绩不能报该课程，去看看其他课程", 2);
						ClassChapterActivity.this.startActivity(intent);
						break;
					case 7:
						showDialog("本课程名额已满，去看看其他课程", 2);
						break;
					case 8:
						showDialog("本课程已经开始最后一课课了，去看看其他课程", 2);
						break;
					case 9:
						showDialog("本课程报名还未开始，去看看其他课程", 2);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					hideProgress();
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
			}
		});

	}

	/**
	 * 显示确认对话框
	 * 
	 * @param msgHTML
	 *            提示内容
	 * @param tabIndex
	 *            跳转后选中的标签页
	 */

	private void showDialog(String msgHTML, final int tabIndex) {
		AlertDialog.Builder builder;
		// The Builder(Context, int) constructor is available only from API 11, which is why the
		// versions are split here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// 低于Android 3.0的版本
			builder = new AlertDialog.Builder(this);
		} else {
			// Android 3.0 或以上
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		}
		builder.setTitle("温馨提示");
		builder.setMessage(msgHTML);
		builder.setPositiveButton("知 道 了",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 启动其他activity，并且确定选中哪个
						Intent intent = new Intent(ClassChapterActivity.this,
								ActivityGroup.class);
						// With CLEAR_TOP, an ActivityGroup already in the task is brought forward
						// and the activities above it, this one included, are finished. The chosen
						// tab travels as the tab_index extra.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("tab_index", tabIndex);
						ClassChapterActivity.this.startActivity(intent);
					}
				}).show();
	}

	/**
	 * 确认预约，免费（POST）
	 */
	private void confirmPubOrder() {
		// Same signed POST shape as confirmOrder, but with the key classid and the class_id
		// learned from the public chapter response.
		Map<String, String> map = new TreeMap<String, String>();
		map.put("access_token", mData.getString("access_token"));
		map.put("client_id", "YOUR_CLIENT_ID");
		map.put("userid", mData.getUser().uid);
		map.put("classid", class_id);
		map = ParamSignUtil.preparePostParam(map);
		AbRequestParams mParams = new AbRequestParams(map);
		// 造url
		final String url = Constant.BASE_URL + Constant.POST_PUB_CLASS_ENROLL;
		AbHttpClient httpUtil = new AbHttpClient(this);
		httpUtil.post(url, mParams, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					hideProgress();
					String substring = content.substring(content
							.indexOf("{\"response"));
					JSONObject json = new JSONObject(substring);
					// 取出返回JSON中的response对象
					JSONObject jsonResponse = json.getJSONObject("response");
					// getString also returns numeric values as text, so both "1" and 1 count as
					// success. A missing state throws and lands in the catch, so no dialog
					// appears.
					if (jsonResponse.getString("state").equals("1")) {
						// 如果报名为1,弹出对话框
						showPubDialog(1, "恭喜你，你已经成功预约该课程", "去看看");
					} else {
						// 否则弹出预约失败对话框
						showPubDialog(1, "预约失败~&gt;__&lt;~", "返回");
					}
				} catch (Exception e) {
					hideProgress();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, String content,
					Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
			}
		});
	}

	/**
	 * 显示对话框
	 * 
	 * @param type
	 *            1：一个按钮，2：两个按钮
	 * @param message
	 *            第一个参数为解析成Html的内容，后面为按钮内容
	 */

	private void showPubDialog(int type, String... message) {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// 低于Android 3.0的版本
			builder = new AlertDialog.Builder(this);
		} else {
			// Android 3.0 或以上
			builder = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT);
		}

		// fromHtml renders the entities in the failure text as angle brackets.
		builder.setMessage(Html.fromHtml(message[0]));

		// Type 1 reads message[0] and message[1]; type 2 also needs message[2] for its negative
		// button. Any other type builds the dialog but never shows it. Both calls in
		// confirmPubOrder use type 1.
		if (type == 1) {
			builder.setPositiveButton(message[1],
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ClassChapterActivity.this,
									ActivityGroup.class);
							// Type 1 returns to ActivityGroup without a tab_index, while type 2
							// asks for tab 1.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}).show();

		}
		if (type == 2) {
			builder.setPositiveButton(message[1],
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ClassChapterActivity.this,
									ActivityGroup.class);
							intent.putExtra("tab_index", 1);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					})
					.setNegativeButton(message[2],
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}

	}

	// 预约状态
	private int status = 1;

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_class_chapter;
	}

}
