/*
 * Downloads a package in the background, reports progress in one notification, and keeps the file
 * only if its package name and signatures match the running app. Success opens an install dialog
 * and a finished notification; a null result gives a toast and a failure notification. Installing
 * re-checks the signature, launches the system installer and finishes the hosting Activity.
 */
package com.velnenix.work.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.velnenix.work.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class AppDownloadTask extends AsyncTask<String, Integer, File> {
	/**
	 * The app_name resource id doubles as the notification id, so the progress, finished and
	 * failed states all replace one notification, and installApp cancels it.
	 */
	private static int NOTIFICATION_ID = R.string.app_name;

	private Context mContext;

	private NotificationManager mNotificationManager;

	private NotificationCompat.Builder mBuilder;

	private int fileLength;

	/**
	 * The notification builder is made here, before execute; the context must be an Activity if
	 * installApp will run, since it is cast there.
	 */
	public AppDownloadTask(Context context) {
		this.mContext = context;
		initNotification();
	}

	@Override
	protected File doInBackground(String... params) {
		// Returns the downloaded file, or null when the URL is malformed, any read or write fails,
		// or the signature check fails; onPostExecute relies on that null.
		try {
			URL url = new URL(params[0]);
			// This first connection only supplies the length; the bytes come from a second
			// connection opened by url.openStream below.
			URLConnection conection = url.openConnection();
			conection.connect();
			fileLength = conection.getContentLength();
			Logger.d("apk length=" + fileLength);
			InputStream input = new BufferedInputStream(url.openStream());
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/conecat.apk");

			OutputStream output = new FileOutputStream(file);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// Percent of bytes so far, published after each read, with total a long so total *
				// 100 does not overflow: 51200 of 102400 bytes gives 50.
				publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}
			output.flush();
			// 关闭流
			output.close();
			input.close();
			if (!hasSameSignature(file)) {
				file.delete();
				return null;
			}
			return file;
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		int progress = values[0];
		// Updates only at 20, 40, 60, 80 and 100, repeating for each read that lands on one of
		// them; a 2048-byte file read in two 1024-byte chunks publishes 50 then 100, so only 100
		// shows.
		if (progress > 0 && progress % 20 == 0) {
			mBuilder.setProgress(100, progress, false);
			mBuilder.setTicker(String.format("已完成应用%s%%下载...", progress));
			mBuilder.setContentText(String.format("海边作业应用下载中，已完成%s%%...",
					progress));
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}

	@Override
	protected void onPostExecute(File file) {
		super.onPostExecute(file);
		if (file != null) {
			confirmInstallApp(file.getAbsolutePath());
			setInstallNotification(file.getAbsolutePath());
		} else {
			Toast.makeText(mContext.getApplicationContext(),
					R.string.download_apk_file_fail, Toast.LENGTH_SHORT).show();
			setDownloadFailNotification();
		}
	}

	/**
	 * 确认安装新版本应用对话框
	 * 
	 * @param path
	 */
	public void confirmInstallApp(final String path) {
		// The positive button calls installApp, which checks the signature again; cancel only
		// closes the dialog and leaves the finished notification.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.install_app_now)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								installApp(path);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void installApp(String path) {
		File file = new File(path);
		// Repeated here because the file lies in shared external storage and may change while the
		// dialog waits.
		if (!hasSameSignature(file)) {
			Toast.makeText(mContext.getApplicationContext(),
					R.string.download_apk_file_fail, Toast.LENGTH_SHORT).show();
			setDownloadFailNotification();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
		// Throws ClassCastException unless the constructor's context is an Activity; the
		// notification is cancelled after finish is called.
		Activity activity = (Activity) mContext;
		activity.finish();
		// 取消下载通知
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * 检查安装包与当前应用的包名及签名是否一致
	 */
	private boolean hasSameSignature(File file) {
		// False when the archive cannot be parsed, carries no signatures, has another package
		// name, or the running package is not found; otherwise both signature arrays must match
		// element by element in the same order.
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void setInstallNotification(String fileAbsPath) {
		// Zero max and progress remove the bar; it becomes auto-cancel but, unlike the failure
		// path, stays ongoing.
		mBuilder.setProgress(0, 0, false)
				.setContentText("应用下载完成，点击安装新版本应用")
				.setTicker("应用下载完成！").setAutoCancel(true);

		Notification notification = mBuilder.build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void setDownloadFailNotification() {
		// Also clears the ongoing flag so the failure notification can be swiped away.
		mBuilder.setProgress(0, 0, false)
				.setContentText("应用下载失败，请检测网络是否正常")
				.setTicker("应用下载失败").setAutoCancel(true).setOngoing(false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void initNotification() {
		long when = System.currentTimeMillis();
		// 设置时间，时间为信息创建时间
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 设置标签
		int tipMessage = R.string.download_new_version;
		mBuilder = new NotificationCompat.Builder(mContext)
				.setWhen(when)
				.setContentTitle(mContext.getText(R.string.app_name))
				.setContentText(mContext.getText(tipMessage))
				.setTicker(mContext.getText(tipMessage))
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.ic_launcher)).setAutoCancel(false)
				.setOngoing(true);
	}

}
