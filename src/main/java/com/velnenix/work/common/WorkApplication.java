/*
 * Sets up the process-wide image loader with default settings and starts push when the application
 * is created, before any activity, so screens can call ImageLoader.getInstance() directly.
 */
package com.velnenix.work.common;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Starts the image loader and push. */
public class WorkApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
	}
}
