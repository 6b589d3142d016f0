/*
 * Lists course chapters as rows showing the title and a two-line date and time, tints rows whose
 * state is "3", and draws a top divider on the first row only.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.model.ModelClassChaper;

import java.util.ArrayList;

public class ClassChapterAdapter extends BaseAdapter {

    private Context mContext;

    private ArrayList<ModelClassChaper.Chapter> classChapter;

    public ClassChapterAdapter(Context context,
                               ArrayList<ModelClassChaper.Chapter> classChapter) {
        super();
        this.mContext = context;
        this.classChapter = classChapter;
    }

    @Override
    public int getCount() {
        return classChapter.size();
    }

    @Override
    public ModelClassChaper.Chapter getItem(int position) {
        return classChapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so every property below is set in both branches to
        // clear what the previous row left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_activity_node_table_item, null);
        }
        LinearLayout ll_node_table = (LinearLayout) convertView
                .findViewById(R.id.ll_node_table);
        // A null state throws NullPointerException here; any value other than "3" gets the default
        // background.
        if (classChapter.get(position).state.equals("3")) {// 根据状态设置背景颜色
            ll_node_table.setBackgroundResource(R.color.node_table_bg);
        } else {
            ll_node_table
                    .setBackgroundResource(R.color.courselist_item_bg_default);
        }
        TextView tv_chapter_name = (TextView) convertView
                .findViewById(R.id.tv_chapter_name);
        TextView tv_chapter_time = (TextView) convertView
                .findViewById(R.id.tv_chapter_time);
        View v_head_divider = convertView.findViewById(R.id.v_head_divider);
        // Only position 0 shows the divider; GONE on the other rows removes it from layout
        // entirely.
        if (position == 0) {
            v_head_divider.setVisibility(View.VISIBLE);
        } else {
            v_head_divider.setVisibility(View.GONE);
        }
        tv_chapter_name.setText(classChapter.get(position).title);
        // Html.fromHtml turns the <br> into a line break, so the date sits above the time; date
        // and time are parsed as HTML too, so any markup in them is rendered rather than shown as
        // text.
        tv_chapter_time.setText(Html.fromHtml(classChapter.get(position).date
                + "<br>" + classChapter.get(position).time));
        return convertView;
    }
}
