/*
 * Bottom popup with camera and album choices whose clicks go to the caller's listener, which tells
 * them apart by view id. Only cancel, back or an outside touch close it from here.
 */
package com.velnenix.work.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velnenix.work.R;

/**
 * 选择图片来源（拍照、相册）的底部弹窗
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		View view = context.getLayoutInflater().inflate(R.layout.popup_select_pic, null);
		// These two clicks leave the popup open unless the caller's listener dismisses it.
		view.findViewById(R.id.iv_camera).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.iv_albumn).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
