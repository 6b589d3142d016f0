/*
 * Fetches version data from the start address with a signed GET and compares it with the installed
 * versionCode. checkVersion parses the reply and hands the version and the current code to a
 * VersionListener. hasNewVersion reduces that to a yes or no for its caller, while
 * settingUpdateClicked shows either the update dialog or a toast. The dialog's update button
 * starts AppDownloadTask with the download URL.
 */
package com.velnenix.work.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelVersion;

import org.json.JSONObject;

/**
 * Asks the start address for the newest version and offers the download.
 */
public class UpdateManager {

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public interface OnCheckUpdateListener {
		void after(boolean isNeedUpdate);
	}

	/** 有新版本时显示更新对话框，强制更新时不能取消 */
	public void showNoticeDialog(boolean force, String description, final String downloadUrl) {
		Context context = mContext instanceof Activity && ((Activity) mContext).getParent() != null
				? ((Activity) mContext).getParent() : mContext;
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(description)
				.setCancelable(!force).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new AppDownloadTask(mContext).execute(downloadUrl);
					}
				});
		if (!force) {
			builder.setNegativeButton("以后再说", null);
		}
		builder.show();
	}

	public void hasNewVersion(final OnCheckUpdateListener listener) {
		checkVersion(new VersionListener() {
			public void onVersion(ModelVersion version, int current) {
				listener.after(version.latest_version > current);
			}
		});
	}

	/** 设置页点击“检查更新” */
	public void settingUpdateClicked() {
		checkVersion(new VersionListener() {
			public void onVersion(ModelVersion version, int current) {
				// The update is forced when even the lowest allowed version is newer. With current
				// 5, latest 7 and lowest 6 it is forced; with lowest 3 the user may postpone; with
				// latest 5 only the toast appears.
				if (version.latest_version > current) {
					showNoticeDialog(version.lowest_version > current, version.description, version.download_url);
				} else {
					Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private interface VersionListener {
		void onVersion(ModelVersion version, int current);
	}

	private void checkVersion(final VersionListener listener) {
		// The current millisecond timestamp is part of the signed parameters.
		String params = ParamSignUtil.prepareGetParam(new String[] { "timestamp", "client_id" },
				String.valueOf(System.currentTimeMillis()), "YOUR_CLIENT_ID");
		new AbHttpClient(mContext).get(Constant.START_URL + params, new AbStringHttpResponseListener() {
			@Override
			public void onSuccess(int statusCode, String content) {
				try {
					// Drops any text before the JSON object; if the marker is missing,
					// substring(-1) throws and control lands in the catch below.
					content = content.substring(content.indexOf("{\"response"));
					JSONObject version = new JSONObject(content).getJSONObject("response").getJSONObject("version");
					// The installed versionCode is what latest_version and lowest_version are
					// compared against.
					int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					listener.onVersion(LocalData.getInstance(mContext).getGson()
							.fromJson(version.toString(), ModelVersion.class), current);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
