/*
 * Backs an expandable list in which each group is a lecture with teacher and date, and each child
 * is a class under it with tutor, avatar and remaining places. Group and child data are read
 * straight from the passed list by index, with positions used as ids. Child rows cache their views
 * in a ViewHoder tag and load the avatar asynchronously through Universal Image Loader. Avatar
 * taps are forwarded with their group and child positions to an optional OnTeacherClickedListener.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.model.ModelClassArray;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ClassExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * The list is read by index on every call and never changed here, so group and child counts
     * follow the list as passed.
     */
    private ArrayList<ModelClassArray.ModelClass> classList;

    private LayoutInflater mInflater;
    private DisplayImageOptions options;

    public ClassExpandableListViewAdapter(Context context, ArrayList<ModelClassArray.ModelClass> classList) {

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.classList = classList;

        // Avatars show the avator drawable while loading, for empty URIs and on failure, are
        // cached in memory and on disc, and are drawn with rounded corners of radius 90 by
        // RoundedBitmapDisplayer.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.avator)
                .showImageForEmptyUri(R.drawable.avator)
                .showImageOnFail(R.drawable.avator).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(90)).build();
    }

    TextView getTextView() {
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 64);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(lp);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(50, 0, 0, 0);
        textView.setTextSize(20);
        textView.setTextColor(Color.GRAY);
        return textView;
    }

    @Override
    public int getGroupCount() {
        return classList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return classList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        return classList.get(groupPosition).class_list.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return classList.get(groupPosition).class_list.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // A fresh header is inflated on every call, ignoring convertView, so group rows are never
        // recycled.
        convertView = mInflater.inflate(R.layout.groups, null);
        TextView tv_teacher = (TextView) convertView
                .findViewById(R.id.tv_teacher);
        TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        tv_teacher.setText("主讲老师  " + classList.get(groupPosition).teacher);
        tv_time.setText(classList.get(groupPosition).date);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHoder holder;

        // The ViewHoder constructor stores itself as the view's tag, which the else branch reads
        // back on reuse.
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.childs, null);
            holder = new ViewHoder(convertView);
        } else {
            holder = (ViewHoder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(
                classList.get(groupPosition).class_list.get(childPosition).portraits,
                holder.iv_teacher_avator, options);
        holder.tv_class_name.setText(classList.get(groupPosition).class_list
                .get(childPosition).class_name);
        holder.tv_teacher.setText("辅导老师："
                + classList.get(groupPosition).class_list.get(childPosition).class_teacher);
        // left is compared as a string: "0" means full, and any other text is shown as the count;
        // a null left throws NullPointerException on equals.
        String leftNumber = classList.get(groupPosition).class_list
                .get(childPosition).left;
        if (!leftNumber.equals("0")) {
            // Both branches set visibility, background, text and colour, since a recycled row may
            // carry the other state; setBackgroundResource(0) removes the circle left by a full
            // row.
            holder.tv_left.setVisibility(View.VISIBLE);
            holder.tv_left_number.setBackgroundResource(0);
            holder.tv_left_number.setText(leftNumber);
            holder.tv_left_number.setTextColor(Color.parseColor("#E65100"));
        } else {
            holder.tv_left.setVisibility(View.GONE);
            holder.tv_left_number
                    .setBackgroundResource(R.drawable.shape_circle_full_bg);
            // For example, left "0" hides tv_left and shows 满 in white on the filled circle, while
            // left "3" shows 3 in orange #E65100 with no background.
            holder.tv_left_number.setText("满");
            holder.tv_left_number.setTextColor(Color.WHITE);
        }

        ImageView avator = holder.iv_teacher_avator;
        // A new listener is set on every bind so that it captures this row's positions; the tap is
        // dropped when no listener is registered.
        avator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(v, groupPosition, childPosition);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * 使用holder模式
     */
    private class ViewHoder {
        private ImageView iv_teacher_avator;
        private TextView tv_class_name;
        private TextView tv_teacher;
        private TextView tv_left;
        private TextView tv_left_number;

        public ViewHoder(View convertView) {

            iv_teacher_avator = (ImageView) convertView
                    .findViewById(R.id.iv_teacher_avator);

            tv_class_name = (TextView) convertView
                    .findViewById(R.id.tv_class_name);

            tv_teacher = (TextView) convertView.findViewById(R.id.tv_teacher);

            tv_left = (TextView) convertView.findViewById(R.id.tv_left);

            tv_left_number = (TextView) convertView
                    .findViewById(R.id.tv_left_number);

            convertView.setTag(this);
        }
    }

    /**
     * This listener stays null until setOnTeacherClickedListener is called, and only one listener
     * is held at a time.
     */
    private OnTeacherClickedListener listener;

    public interface OnTeacherClickedListener {
        /**
         * Receives the tapped avatar view plus the group and child indexes of its row.
         */
        public void onClick(View v, int groupPosition, int childPosition);
    }

    /**
     * 接口回掉用来监听老师的点击
     *
     * @param listener 老师头像点击监听
     */
    public void setOnTeacherClickedListener(OnTeacherClickedListener listener) {
        this.listener = listener;
    }
}
