/*
 * Lists a course's nodes under an invisible 50dp spacer row, each with a two-digit number, a name,
 * a start time, and a status badge and dot. getView chooses the spacer or a recycled row, takes
 * the node from getItem and passes it to setItemView. setItemView picks the badge from the node's
 * part_state and homework_status. Data positions are list positions minus one throughout.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.model.ModelNodeArray;
import com.velnenix.work.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class NodeAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<ModelNodeArray.ModelNode> mList=new ArrayList<ModelNodeArray.ModelNode>();
	public NodeAdapter(Context context) {
		this.mContext=context;
	}

	public void addAll(List<ModelNodeArray.ModelNode> items) {
		mList.addAll(items);
		// Adding refreshes the list, but removeAll does not, so a clear with no following add
		// needs notifyDataSetChanged from the caller.
		notifyDataSetChanged();
	}

	public void removeAll() {
		mList.clear();
	}

	@Override
	public int getCount() {
		return mList.size() + 1;
	}

	@Override
	public ModelNodeArray.ModelNode getItem(int position) {
		// Position 0 is the spacer and returns null, so callers must skip it.
		return (mList != null && position > 0) ? mList.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		if (mList != null) {
			if (position == 0) {
				return position;
			} else {
				// A node's id is a string and must parse as a long, or NumberFormatException is
				// thrown.
				return Long.valueOf(mList.get(position - 1).id);
			}
		}
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		View convertView = null;
		if (position == 0) {
			int heightPixels = DensityUtil.dip2px(mContext, 50);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.height = heightPixels;
			convertView = new View(mContext);
			convertView.setLayoutParams(params);
			convertView.setVisibility(View.INVISIBLE);
		} else {
			ViewHolder viewHolder;
			// The spacer has no tag, so a recycled spacer is replaced by a newly inflated row.
			if (convertview==null||convertview.getTag()==null) {
				convertView=LayoutInflater.from(mContext).inflate(R.layout.item_activity_node_item, null);
				viewHolder=new ViewHolder(convertView);
			}else{
				convertView=convertview;
				viewHolder=(ViewHolder) convertView.getTag();
			}
			ModelNodeArray.ModelNode bean=getItem(position);
			setItemView(bean,viewHolder);
		}
		return convertView;
	}

	private void setItemView(ModelNodeArray.ModelNode bean,ViewHolder viewHolder) {
		// Pads one-character numbers, so "7" shows as "07"; "12" and longer values stay as they
		// are.
		viewHolder.tvNodeNumber.setText(bean.num.length()==1?"0"+bean.num:bean.num);
		viewHolder.tvNodeName.setText(bean.name);
		viewHolder.tvNodeTime.setText(bean.start_time);
		// part_state "1" marks a node not yet held: the closed badge wins over any homework status
		// and no arrow is shown. part_state must be non-null.
		if(bean.part_state.equals("1")){
			viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_close);
			viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_close);
			viewHolder.tvNodeStauts.setText("未上课");
			viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
		}else{
			// homework_status must parse as an integer; 1, 2 and 3 all show the same submitted
			// badge.
			int status=Integer.valueOf(bean.homework_status);
			switch (status) {
			case 0:
				viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_new);
				viewHolder.tvNodeStauts.setText("待提交");
				viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_new);
				viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
				break;
			case 1:
				viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_submitted);
				viewHolder.tvNodeStauts.setText("已提交");
				viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_submitted);
				viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
				break;
			case 2:
				viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_submitted);
				viewHolder.tvNodeStauts.setText("已提交");
				viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_submitted);
				viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
				break;
			case 3:
				viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_submitted);
				viewHolder.tvNodeStauts.setText("已提交");
				viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_submitted);
				viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
				break;
			case 4:
				viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_remarked);
				viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_remarked);
				viewHolder.tvNodeStauts.setText("已批阅");
				// The arrow appears on reviewed (4) and resubmit (5) nodes only while is_read is
				// "0".
				if (bean.is_read.equals("0")) {
					viewHolder.ivNodeIsReadArrow.setVisibility(View.VISIBLE);
				}else{
					viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
				}
				break;
			case 5:
				viewHolder.tvNodeStauts.setBackgroundResource(R.drawable.status_resubmit);
				viewHolder.ivNodeDot.setBackgroundResource(R.drawable.parting_resubmit);
				viewHolder.tvNodeStauts.setText("需补交");
				if (bean.is_read.equals("0")) {
					viewHolder.ivNodeIsReadArrow.setVisibility(View.VISIBLE);
				}else{
					viewHolder.ivNodeIsReadArrow.setVisibility(View.GONE);
				}
				break;

			// Any other status sets nothing, so a recycled row keeps the badge, dot and arrow it
			// showed before.
			default:
				break;
			}
		}
	}

	/**
	 * Finds the row's views once and tags the row with itself so getView can reuse them.
	 */
	static class ViewHolder {
		public TextView tvNodeNumber;
		public TextView tvNodeName;
		public TextView tvNodeTime;
		public ImageView ivNodeDot;
		public TextView tvNodeStauts;
		public ImageView ivNodeIsReadArrow;

		public ViewHolder(View v) {
			this.tvNodeNumber = (TextView) v
					.findViewById(R.id.tv_node_number);
			this.tvNodeName = (TextView) v.findViewById(R.id.tv_node_name);
			this.tvNodeTime = (TextView) v.findViewById(R.id.tv_node_time);
			this.ivNodeDot = (ImageView) v.findViewById(R.id.iv_node_dot);
			this.tvNodeStauts = (TextView) v
					.findViewById(R.id.tv_node_status);
			this.ivNodeIsReadArrow=(ImageView) v
					.findViewById(R.id.iv_is_read_arrow);
			v.setTag(this);
		}
	}
}
