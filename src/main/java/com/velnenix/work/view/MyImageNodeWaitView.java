/*
 * A plain RelativeLayout with no behavior of its own; the two-argument constructor lets it be
 * inflated from layout XML.
 */
package com.velnenix.work.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 作业图片及其上传等待、进度的容器
 */
public class MyImageNodeWaitView extends RelativeLayout {

	public MyImageNodeWaitView(Context context) {
		super(context);
	}

	public MyImageNodeWaitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
