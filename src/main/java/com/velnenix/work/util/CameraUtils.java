/*
 * Builds a timestamped JPEG path in a folder on external storage and starts the camera app to
 * write its photo there. The result arrives in the activity's onActivityResult under requestCode.
 */
package com.velnenix.work.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class CameraUtils {

	/** 外部存储上该目录里的一个新 JPEG 文件 */
	public static File getOutputMediaFile(Context context, String folderName) {
		File dir = ImageUtil.makeDir(Environment.getExternalStorageDirectory() + "/" + folderName);
		// Names come from the current millisecond, so two calls in the same millisecond return the
		// same file.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	public static void openCamera(Activity activity, File file, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
	}
}
