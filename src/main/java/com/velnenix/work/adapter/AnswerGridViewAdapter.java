/*
 * Shows one numbered cell per answer slot, counting from 1, and uses the char in each slot to pick
 * which of two text views carries the number: 'Z' marks the slot as unanswered, and any other char
 * marks it as answered.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenix.work.R;

/**
 * 答案gridview
 *
 */
public class AnswerGridViewAdapter extends BaseAdapter {

	private Context context;
	private char[] answers;

	public AnswerGridViewAdapter(Context context, char[] answers) {
		super();
		this.context = context;
		this.answers = answers;
	}

	@Override
	public int getCount() {
		return answers.length;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call instead of reusing convertView, so each cell starts
		// from the layout's own visibility and only the chosen text view is made visible and
		// filled.
		View view = LayoutInflater.from(context).inflate(R.layout.item_answer_number_item, null);
		TextView tv_number_selected=(TextView) view.findViewById(R.id.tv_number_selected);
		TextView tv_number_not_selected=(TextView) view.findViewById(R.id.tv_number_not_selected);
		// For example, answers 'A','Z' put number 1 in the selected view and number 2 in the
		// not-selected view.
		if(answers[position] != 'Z'){
			tv_number_selected.setVisibility(View.VISIBLE);
			tv_number_selected.setText((position+1)+"");
		}else{
			tv_number_not_selected.setVisibility(View.VISIBLE);
			tv_number_not_selected.setText((position+1)+"");
		}
		tv_number_not_selected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		return view;
	}

}
