/*
 * Image cache for Volley's ImageLoader that holds bitmaps through soft references, letting the
 * garbage collector reclaim them under memory pressure.
 */
package com.velnenix.work.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;

@SuppressLint("NewApi")
public class BitmapSoftRefCache implements ImageLoader.ImageCache {

	/**
	 * Unbounded and unsynchronized; an entry is removed only when getBitmap finds its bitmap
	 * already cleared.
	 */
	private LinkedHashMap<String, SoftReference<Bitmap>> mBitmapMap = new LinkedHashMap<String, SoftReference<Bitmap>>();

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> softRef = mBitmapMap.get(url);
		if (softRef != null) {
			bitmap = softRef.get();
			// 如果因为对象被系统回收掉，就释放掉，避免产生空指针异常
			if (bitmap == null) {
				mBitmapMap.remove(url);
			}
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		// Replaces any earlier reference stored for the same url.
		SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
		mBitmapMap.put(url, softRef);
	}

}
