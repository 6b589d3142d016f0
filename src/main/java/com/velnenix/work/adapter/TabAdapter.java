/*
 * Feeds a two-page pager. The constructor pulls the intro and teacher_intro strings out of one
 * JSON object, and each page is a TextFragment that shows its string in a scroll view. TITLES,
 * KEYS and mTexts share indexes, and getCount follows TITLES.
 */
package com.velnenix.work.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 课程详情的两页：课程介绍（intro）、师资介绍（teacher_intro）
 */
public class TabAdapter extends FragmentPagerAdapter {

	private static final String[] TITLES = { "课程介绍", "师资介绍" };
	private static final String[] KEYS = { "intro", "teacher_intro" };
	private String[] mTexts = { "", "" };

	public TabAdapter(FragmentManager fm, String json) {
		super(fm);
		for (int i = 0; i < KEYS.length; i++) {
			try {
				// The JSON is parsed again for each key; bad JSON leaves both texts empty, and a
				// missing or null key leaves just that one empty.
				JSONObject jo = new JSONObject(json);
				mTexts[i] = jo.isNull(KEYS[i]) ? "" : jo.getString(KEYS[i]);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new TextFragment();
		Bundle args = new Bundle();
		// The text travels in the arguments bundle, which survives when the fragment is recreated.
		args.putString("text", mTexts[position]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}

	/**
	 * 显示一段介绍文字的页面
	 */
	public static class TextFragment extends Fragment {

		/**
		 * Fragments are recreated through this empty public constructor, so it must stay.
		 */
		public TextFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ScrollView sv = new ScrollView(getActivity());
			TextView tv = new TextView(getActivity());
			// 15dp of padding, which is 30px at density 2.
			int pad = (int) (15 * getResources().getDisplayMetrics().density);
			tv.setPadding(pad, pad, pad, pad);
			// Without arguments the page is blank rather than failing.
			tv.setText(getArguments() == null ? "" : getArguments().getString("text"));
			sv.addView(tv);
			return sv;
		}
	}
}
