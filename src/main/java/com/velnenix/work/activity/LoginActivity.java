/*
 * Runs the login screen: it prefills saved credentials, fetches a service domain, access token and
 * version information, and then posts the user's email and hashed password. Each resume calls
 * getDomainAndTokenAndUpdate, which sets Constant.BASE_URL and mToken; login needs both, so it
 * should only be reached after that request succeeds or after a stored token is found. The login
 * button is disabled while a request is in flight, and every failure or validation path enables it
 * again. A successful login saves the user, its push settings and its push time in LocalData and
 * the database, uploads the push registration id, opens ActivityGroup and closes this screen.
 */
package com.velnenix.work.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ab.http.AbHttpClient;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelPushMessageSettingArray;
import com.velnenix.work.model.ModelUser;
import com.velnenix.work.model.ModelVersion;
import com.velnenix.work.util.DatabaseManager;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.util.StatusTip;
import com.velnenix.work.util.StringUtil;
import com.velnenix.work.util.UpdateManager;
import com.velnenix.work.util.Utility;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 登录，如果保存了用户名和密码，登录时就直接写到界面
 * 
 */

public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";

	private UpdateManager updateManager;

	private TextView mTextViewLogin;
	/**
	 * Set from stored "access_token" on click, or copied from mToken after an automatic fetch; a
	 * null here lets the fetch callback start login on its own.
	 */
	private String token;
	private EditText mEditEmail;
	private EditText mEditPwd;
	private LocalData mData;
	private StatusTip mStatusTip;
	private boolean hasShow=false;
	/**
	 * Length in milliseconds of the logo fade-in started in initView.
	 */
	public static final int ANIMATION_TIME = 2000;  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		bindEvents();
	}

	/**
	 * Token sent with login; the start request or the stored "access_token" replaces this initial
	 * value before login uses it.
	 */
	private String mToken="YOUR_DEFAULT_TOKEN";
	
	/**
	 * Signs a GET carrying the current time and client id, then on a 200 reply with a body rewires
	 * the app to the returned domain, stores the token with its expiry time, and either offers an
	 * update or continues to login.
	 */
	private void getDomainAndTokenAndUpdate() {
		String params = ParamSignUtil.prepareGetParam(new String[] { "timestamp", "client_id" },
				String.valueOf(System.currentTimeMillis()), "YOUR_CLIENT_ID");

		AbHttpClient abHttpClient = new AbHttpClient(this);

		abHttpClient.get(Constant.START_URL + params, new AbStringHttpResponseListener() {

			@Override
			public void onStart() {
				// 开始执行前
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// 失败，调用
				super.onFailure(statusCode, content, error);
				Toast.makeText(getApplicationContext(), "网络连接超时", Toast.LENGTH_SHORT).show();
				mTextViewLogin.setEnabled(true);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				// Non-200 replies and empty bodies end here without a toast and without enabling
				// the button again.
				if (statusCode == 200) {
					if (!TextUtils.isEmpty(content)) {

						try {
							// Drops anything before the JSON object; if the marker is absent,
							// indexOf gives -1, substring throws, and the catch reports it as a
							// failure.
							content = content.substring(content.indexOf("{\"response"));
							JSONObject response = new JSONObject(content).getJSONObject("response");
							String request_url = response.getString("request_url");
							// Every later request builds its URL from this value, so login and the
							// registration upload depend on this step having run.
							Constant.BASE_URL = request_url;
							ModelVersion version = LoginActivity.this
									.mData
									.getGson()
									.fromJson(
											response.getJSONObject("version")
													.toString(),
											ModelVersion.class);
							String expires_in = response.getString("expires_in");

							mToken = response
									.getString("access_token");

							// Stored as an absolute time: if expires_in is "3600000", the saved
							// value is the current millis plus 3600000.
							long time = System.currentTimeMillis() + Long.parseLong(expires_in);
							mData.putLong("expires_in", time);
							mData.putString("access_token", mToken);
							// Example: latest_version 5 and lowest_version 3 give an optional
							// update dialog; lowest_version 5 forces it; latest_version 4 or less
							// skips both and may log in.
							UpdateManager updateManager = new UpdateManager(
									LoginActivity.this);
							// 4 是当前的版本号
							if (4 < version.latest_version) {// 有新版本

								if (4 < version.lowest_version) {// 强制升级
									updateManager.showNoticeDialog(true,
											version.description,
											version.download_url);
								} else {
									updateManager.showNoticeDialog(false,
											version.description,
											version.download_url);
								}

							} else {
								// Java groups this as (saved email and password both present) or
								// (no token yet and button disabled), so a click that found no
								// stored token still logs in once the fetch returns.
								if (mData.getUser().email != null
										&& mData.getUser().password != null
										|| token == null && !mTextViewLogin.isEnabled()) {
									token = mToken;
									login();
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							// Sends parse errors to the same path as network failures, so the
							// timeout toast shows and the button is enabled again.
							onFailure(statusCode, content, e);
						}

					}
				}

			}

		});

	}

	/**
	 * The domain and token are fetched again on every return to the screen, not only the first
	 * time; JPush is told of the resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getDomainAndTokenAndUpdate();
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * Caches the LocalData instance used by every other method, so it has to run before any
	 * request or click handler.
	 */
	private void initView() {
		this.mEditEmail = (EditText) findViewById(R.id.editEmail);
		this.mEditPwd = (EditText) findViewById(R.id.editPwd);
		this.mTextViewLogin = (TextView) findViewById(R.id.btnLogin);
		mData = LocalData.getInstance(getApplicationContext());
		ModelUser user = mData.getUser();
		// The password is filled only when an email was saved, since both are written together on
		// a successful login.
		if (user.email != null) {
			mEditEmail.setText(mData.getUser().email);
			mEditPwd.setText(mData.getUser().password);
		}
		// 透明度动画
				AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);   
				aa.setDuration(ANIMATION_TIME);  
				
				findViewById(R.id.iv_logo).startAnimation(aa);  
	}

	private void bindEvents() {

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled first so a double tap cannot send two requests; each branch below, or
				// the request callbacks, enables it again.
				mTextViewLogin.setEnabled(false);

				if (Utility.isNetWorkEnabled(getApplicationContext())) {
					// A stored token skips the domain fetch and goes straight to login, using
					// whatever BASE_URL the last fetch set.
					token = mData.getString("access_token");
					if (token != null) {
						mToken = token;
						login();
					} else {
						getDomainAndTokenAndUpdate();
					}
				} else {
					Toast.makeText(getApplicationContext(), "无网络连接", Toast.LENGTH_SHORT).show();
					mTextViewLogin.setEnabled(true);
				}

			}
		};

		this.mTextViewLogin.setOnClickListener(listener);
	}

	/**
	 * Validates the inputs, then posts a signed, sorted parameter map to the login endpoint and
	 * handles the session result.
	 */
	private void login() {

		// Empty, badly formed or short input stops here with a toast; no request is sent.
		if (TextUtils.isEmpty(mEditEmail.getText())
				|| TextUtils.isEmpty(mEditPwd.getText())) {
			Toast.makeText(getApplicationContext(), "请输入用户名和密码", Toast.LENGTH_LONG)
					.show();
			mTextViewLogin.setEnabled(true);
			return;
		}

		if (!StringUtil.checkEmail(mEditEmail.getText().toString())) {
			Toast.makeText(getApplicationContext(), "邮箱不合法", Toast.LENGTH_LONG)
					.show();
			mTextViewLogin.setEnabled(true);
			return;
		}

		// Counts characters, so "12345" is refused and "123456" passes.
		if (mEditPwd.getText().length() < 6) {
			Toast.makeText(getBaseContext(), "密码至少6位", Toast.LENGTH_LONG).show();
			mTextViewLogin.setEnabled(true);
			return;
		}

		String email = mEditEmail.getText().toString();
		// Only the MD5 hash of the password is put into the request.
		String pwd = StringUtil.md5(mEditPwd.getText().toString());

		// A TreeMap keeps the keys in alphabetical order before ParamSignUtil signs them.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("access_token", mToken);
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("email", email);
		params.put("password", pwd);
		params = ParamSignUtil.preparePostParam(params);

		AbRequestParams abParams = new AbRequestParams(params);


		String serverUrl = Constant.BASE_URL + Constant.POST_LOGIN;
		mStatusTip = new StatusTip(LoginActivity.this);
		AbHttpClient abHttpClient = new AbHttpClient(this);
		abHttpClient.post(serverUrl, abParams,
				new AbStringHttpResponseListener() {

					@Override
					public void onStart() {
						// 开始执行前
						super.onStart();
						mStatusTip.showProgress();
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);

						try {
							content = content.substring(content
									.indexOf("{\"response"));
							JSONObject result = new JSONObject(content)
									.getJSONObject("response");

							ModelUser user = mData.getGson().fromJson(
									result.toString(), ModelUser.class);
							ModelPushMessageSettingArray messageArray = mData
									.getGson()
									.fromJson(result.toString(),
											ModelPushMessageSettingArray.class);
							mData.putString("login_meta_data",
									result.toString());

							// A reply without uid, while a token is set, counts as wrong
							// credentials; the plain password is saved so initView can refill the
							// field next time.
							if (user.uid != null&&mToken!=null) {
								// 记住用户名和密码
								mData.putString("access_token", mToken);
								user.email = mEditEmail.getText().toString();
								user.password = mEditPwd.getText().toString();

								mData.putUser(user);
								// The notification flag is used once: it selects tab 3 and is
								// cleared; otherwise tab 1 opens.
								Intent intent = new Intent(LoginActivity.this,
										ActivityGroup.class);
								// 跳转回选中的消息tab页
								if (mData.getBoolean("isFromNotification")) {
									intent.putExtra("tab_index", 3);
									mData.putBoolean("isFromNotification",
											false);
								} else {
									intent.putExtra("tab_index", 1);
								}
								startActivity(intent);
								// Reads uid and access_token back from LocalData, so it must come
								// after putUser and the token write above.
								sendRegistrationIdToServer(LoginActivity.this,
										mData.getString("regId"));
								persistMessageType(messageArray);
								// Dashes in the push time are stored as tildes, so "08-22" is
								// saved as "08~22".
								mData.putString("push_time",result.getString("pushtime").replace("-", "~"));
								finish();
							 }else if (user.uid==null&&mToken!=null) {
									Toast.makeText(LoginActivity.this,
											"用户名或密码输入错误!", Toast.LENGTH_SHORT).show();
								mTextViewLogin.setEnabled(true);
							}

							mStatusTip.hideProgress();

						} catch (Exception e) {
							e.printStackTrace();
							onFailure(statusCode, content, e);
						}

					}

					// Shows a timeout toast whatever the status, hides the progress indicator if
					// one was created, and enables the button so the user can try again.
					@Override
					public void onFailure(int statusCode,
							String errorResponse, Throwable e) {
						super.onFailure(statusCode, errorResponse, e);
						
						 if (!TextUtils.isEmpty(mToken)&&statusCode != 601) {
								Toast.makeText(getApplicationContext(), "网络连接超时", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(), "网络连接超时", Toast.LENGTH_SHORT).show();
								
							}
							 if (mStatusTip != null) {
									mStatusTip.hideProgress();
								}
							 mTextViewLogin.setEnabled(true);
					}

				});

	}

	/**
	 * Replaces the stored push message types with the server's list, numbering rows from 1 in list
	 * order; a null list leaves the table empty after the clear.
	 */
	protected void persistMessageType(
			ModelPushMessageSettingArray messageArray) {
		ArrayList<ModelPushMessageSettingArray.MessageSetting> messageSettingTypes = messageArray.pushdata;
		int messageId = 0;
		DatabaseManager mDatabaseManager = new DatabaseManager(this);
		// Cleared before inserting so types from an earlier login do not stay behind.
		mDatabaseManager.clear();
		if (messageSettingTypes != null) {

			for (ModelPushMessageSettingArray.MessageSetting setting : messageSettingTypes) {
				ContentValues cv = new ContentValues();
				messageId++;
				cv.put("id", messageId);
				cv.put("name", setting.getName());
				cv.put("type", setting.getType());
				cv.put("state", setting.getState());
					mDatabaseManager.insert(cv);
			}
		}
	}

	/**
	 * Sends the JPush registration id with the user id and token to the server; the result is only
	 * logged and does not change the screen.
	 */
	private void sendRegistrationIdToServer(final Context context, String regId) {
		Log.i("sendRegistrationIdToServer", "...............上传id...........");
		String serverUrl = Constant.BASE_URL
				+ Constant.GET_UPLOAD_DEVICES_ID;

		String params = ParamSignUtil.prepareGetParam(new String[] { "userid", "type", "resid",
				"client_id", "access_token" },
				LocalData.getInstance(context).getUser().uid, "android", regId, "YOUR_CLIENT_ID",
				LocalData.getInstance(context).getString("access_token"));

		AbHttpClient abHttpClient = new AbHttpClient(context);
		abHttpClient.get(serverUrl + params, new AbStringHttpResponseListener() {

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					content = content.substring(content
							.indexOf("{\"response"));
					// Any state other than "0" is logged as success, and "0" as failure.
					if (!(new JSONObject(content).getJSONObject("response")
							.getString("state").equals("0"))) {
						Log.i("ActivityGroup", "上传极光regId到服务器成功");
					} else {
						Log.i("ActivityGroup", "上传极光regId到服务器失败");
					}

				} catch (JsonSyntaxException e) {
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
	 * mStatusTip is set to null here, which the null check in the login failure handler allows
	 * for.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mStatusTip = null;
	}

	/**
	 * When the email field lacks focus the keyboard is hidden using the password field, so a touch
	 * on the background closes it in both cases.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEditEmail.hasFocus()) {
			Utility.hideInputMethod(getApplicationContext(), mEditEmail);
		} else {
			Utility.hideInputMethod(getApplicationContext(), mEditPwd);
		}
		return super.onTouchEvent(event);
	}

}
