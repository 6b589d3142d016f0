/*
 * Lists messages under an invisible 55dp spacer row, showing each message's text, time, type and a
 * read or unread dot. setData hands in the list, getView picks the spacer or a recycled row, and
 * setItemView binds the message at position minus one. Tapping the text of an unread message, or
 * expanding a long one, calls makeMessageRead. That method asks the server to mark the message
 * read and, on success, updates the item, its dot and the parent screen's unread count.
 */
package com.velnenix.work.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.ActivityGroup;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelMessageArray;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.util.TimeUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Null until setData is called; getCount reads its size, so setData must come first.
	 */
	private ArrayList<ModelMessageArray.ModelMessage> list;

	public MessageAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setData(ArrayList<ModelMessageArray.ModelMessage> raw) {
		// Keeps the caller's list itself and does not notify, so the caller must refresh the list
		// view.
		list = raw;
	}

	@Override
	public int getCount() {
		// Example: five messages give six positions, with the spacer at 0 and messages 0 to 4 at
		// positions 1 to 5.
		return list.size() + 1;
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
	public View getView(int position, View convertview, ViewGroup parent) {
		View converView = null;
		if (position == 0) {
			int heightPixels = DensityUtil.dip2px(mContext, 55);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.height = heightPixels;
			converView = new View(mContext);
			converView.setLayoutParams(params);
			converView.setVisibility(View.INVISIBLE);
		} else {
			ViewHolder viewHolder;
			// The spacer has no tag, so a recycled spacer is never cast to ViewHolder; a new row
			// is inflated instead.
			if (convertview == null || convertview.getTag() == null) {
				converView = mInflater.inflate(
						R.layout.item_activity_message_item, null);
				viewHolder = new ViewHolder(converView);
			} else {
				converView = convertview;
				viewHolder = (ViewHolder) converView.getTag();
			}
			setItemView(position - 1, viewHolder);
		}
		return converView;
	}

	private void setItemView(final int position, final ViewHolder viewHolder) {
		final String content = list.get(position).content;
		// Text over 60 characters shows its first 60 with an expand icon; tapping the icon shows
		// the full text and sends the read request for an unread one. Content must not be null.
		if (content.length() > 60) {
			// Example: a 75-character message shows characters 0 to 59 until the icon is tapped.
			final String subContent = content.substring(0, 60);
			viewHolder.tv_message.setText(subContent);
			viewHolder.iv_more.setVisibility(View.VISIBLE);
			viewHolder.iv_more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					viewHolder.tv_message.setText(content);
					viewHolder.iv_more.setVisibility(View.GONE);
					if (list.get(position).isread==0)
						makeMessageRead(position, viewHolder.iv_message_read);
				}
			});
		} else {
			viewHolder.tv_message.setText(content);
			// The icon is hidden here as well, because a recycled row may last have shown a long
			// message.
			viewHolder.iv_more.setVisibility(View.GONE);
		}
		viewHolder.tv_time.setText(TimeUtil.convertTime(list.get(position).date));
		viewHolder.tv_message_type_name.setText(list.get(position).type_name);
		final View imageDot=viewHolder.iv_message_read;
		if (list.get(position).isread==0) {
			viewHolder.iv_message_read.setBackgroundResource(R.drawable.mes_unread);
		}else{
			viewHolder.iv_message_read.setBackgroundResource(R.drawable.mes_read);
		}
		viewHolder.tv_message.setOnClickListener(new View.OnClickListener() {
			// Each bind gets its own flag, so repeated taps on this row send at most one request
			// until the row is bound again, even if that request fails.
			boolean hasRead=false;
			@Override
			public void onClick(View v) {
				if (!hasRead && list.get(position).isread==0)
				{
					makeMessageRead(position, imageDot);
				hasRead=true;
				}
			}
		});

	}

	/**
	 * Sends msgid, client_id and access_token as a GET. Only state 1 in the response turns the row
	 * and its dot to read and lowers the unread count.
	 */
	protected void makeMessageRead(final int position,final View imageDot) {
		String targetUrl = Constant.BASE_URL + Constant.GET_SET_MESSAGE_READ;
		String[] parms = { "msgid", "client_id", "access_token" };
		String param = ParamSignUtil
				.prepareGetParam(parms, list.get(position).msg_id + "", "YOUR_CLIENT_ID",
						LocalData.getInstance(mContext).getString("access_token"));
		AbHttpClient httpClient = new AbHttpClient(mContext);
		httpClient.get(targetUrl + param, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				try {
					//去掉JSON前可能存在的多余字符
					content = content.substring(content.indexOf("{\"response"));
					JSONObject object = new JSONObject(content);
					object = object.getJSONObject("response");
					int state = object.getInt("state");
					if (state == 1) {
						// The item is marked read before the cast below. It therefore stays read
						// locally even when the parent screen is not an ActivityGroup and the cast
						// throws into the catch.
						list.get(position).isread = 1;
						//将状态点换成已读
						imageDot.setBackgroundResource(R.drawable.mes_read);
						//更新未读消息数
						((ActivityGroup)(((Activity)mContext).getParent())).updateMessageNumber(1);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				// Nothing else happens on failure; the item stays unread and can be sent again
				// once the row is rebound.
				super.onFailure(statusCode, content, error);
			}

		});
	}

	/**
	 * Finds the row's views once and stores itself as the row's tag for reuse.
	 */
	private class ViewHolder {

		public ViewHolder(View view) {
			this.tv_message = (TextView) view.findViewById(R.id.tv_message_name);
			this.tv_time = (TextView) view.findViewById(R.id.tv_message_time);
			this.tv_message_type_name=(TextView) view.findViewById(R.id.tv_message_type_name);
			this.iv_message_read = (ImageView) view.findViewById(R.id.iv_message_read);
			this.iv_more = (ImageView) view.findViewById(R.id.iv_more);
			view.setTag(this);
		}

		private TextView tv_message;
		private TextView tv_time;
		private TextView tv_message_type_name;
		private ImageView iv_more;
		private ImageView iv_message_read;
	}


}
