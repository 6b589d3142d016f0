/*
 * Collects free-text feedback and posts it to the server. The title bar's send button posts the
 * text only when the field is not empty, along with the access token, a client id and the user id,
 * all ordered by key before signing. On success it shows a thank-you toast, clears the field and
 * closes the screen, and on failure it shows an error toast. The field hides its hint while
 * focused, and touches that reach the activity hide the soft keyboard.
 */
package com.velnenix.work.activity.uploadhomework;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.util.ParamSignUtil;

import java.util.Map;
import java.util.TreeMap;

/**
 * 意见与反馈.
 */
public class FeedbackActivity extends BaseActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before bindEvents, because the send handler reads et_feedback.
		super.onCreate(savedInstanceState);
		initViews();
		bindEvents();
	}
	
	/** The et_feedback. */
	private EditText et_feedback;
	
	@Override
	public void initViews() {
		et_feedback = (EditText) findViewById(R.id.tv_feedback);
		et_feedback.setOnFocusChangeListener(mOnFocusChangeListener);
	}
	
	@Override
	public void bindEvents() {
		super.bindEvents();
		setTitle("意见与反馈", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, null, R.string.send, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exactly empty string is rejected; text made only of spaces is still
				// sent.
				if (et_feedback.getText().toString().equals("")) {
					Toast.makeText(FeedbackActivity.this, "您还未写任何内容 !", Toast.LENGTH_SHORT).show();
				} else {
					sendFeedback();
				}
			}
		});
	}

	/** 软键盘隐藏. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity's onTouchEvent gets only touches that no view consumed, so a tap outside
		// the input closes the keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_feedback.getWindowToken(), 0);
		return super.onTouchEvent(event);
	}
	
	
	/**
	 * 发送反馈.
	 */
	private void sendFeedback() {
		AbHttpUtil mAbHttpUtil = AbHttpUtil.getInstance(this);
		mAbHttpUtil.post(Constant.BASE_URL + Constant.POST_SEND_FEEDBACK, prepareParam(), new AbStringHttpResponseListener() {
			
			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
				hideProgress();
				Toast.makeText(getApplicationContext(), "提交失败，请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				// The reply content is not checked; any completed request is treated as a
				// successful submission.
				try {
					super.onSuccess(statusCode, content);
					hideProgress();
					Toast.makeText(FeedbackActivity.this, "提交成功，谢谢您的反馈^_*!", Toast.LENGTH_SHORT).show();
					et_feedback.setText("");
					finish();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}
				
		});
	}
	
	/**
	 * 准备参数.
	 */
	private AbRequestParams prepareParam() {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("access_token", mData.getString("access_token"));
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("user_id", mUser.uid);
		params.put("content", et_feedback.getText().toString());
		params = ParamSignUtil.preparePostParam(params);
		AbRequestParams abParams = new AbRequestParams(params);

		return abParams;
	}

	private View.OnFocusChangeListener mOnFocusChangeListener= new View.OnFocusChangeListener() {
		
		/* 
		 * 获得焦点时隐藏Hint，失去焦点时恢复.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText textView = (EditText) v;
			String hint;
			// On focus the hint is saved in the view's tag and cleared; on blur it is read back
			// from the tag, so a blur relies on an earlier focus gain having stored it.
			if (hasFocus) {
				hint = textView.getHint().toString();
				textView.setTag(hint);
				textView.setHint("");
			} else {
				hint = textView.getTag().toString();
				textView.setHint(hint);
			}
		}
	};
		
	@Override
	public int getMainContentLayout() {
		return R.layout.activity_feedback;
	}

}
