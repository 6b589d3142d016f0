/*
 * Shrinks a picked image for upload. computeFitImageOption picks a power-of-two sample size from
 * the image bounds. convertSmallFile decodes with it and bitmap2File writes the result as JPEG
 * into the thumbnail folder under IMAGE_PATH.
 */
package com.velnenix.work.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnenix.work.common.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	public static File makeDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// The result of mkdirs is not checked, and the File is returned either way.
			dir.mkdirs();
		}
		return dir;
	}

	/** 把图片缩小后写入缩略图目录，返回该文件（上传用） */
	public static File convertSmallFile(String path, Context context) {
		Bitmap bitmap = BitmapFactory.decodeFile(path, computeFitImageOption(path));
		File dest = new File(makeDir(Constant.IMAGE_PATH + "/thumbnail"), "small_" + new File(path).getName());
		// If decoding fails, the original file is returned unchanged.
		return bitmap == null ? new File(path) : bitmap2File(context, bitmap, dest);
	}

	public static File bitmap2File(Context context, Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The file is returned even after a write error.
		return file;
	}

	/** 按屏幕大小计算 inSampleSize 的解码选项 */
	public static BitmapFactory.Options computeFitImageOption(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The target is the screen width, but never less than 480px.
		int screen = Math.max(android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels, 480);
		int sample = 1;
		// The sample doubles while half the current size still reaches the target: 4000x3000
		// against 1080 stops at 2 and decodes to 2000x1500, and an unreadable file leaves it at 1.
		while (opts.outWidth / (sample * 2) >= screen || opts.outHeight / (sample * 2) >= screen) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return opts;
	}
}
