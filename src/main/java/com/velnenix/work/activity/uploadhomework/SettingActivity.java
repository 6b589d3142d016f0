/*
 * Shows the user's settings screen: name, avatar, shell and flower counts, and the size of the
 * thumbnail cache. It also lets the user change the avatar, clear that cache, check for updates,
 * give feedback and log out. Changing the avatar runs as a chain of activity results: a popup
 * picks camera or gallery, the picked image goes to the system cropper, and the cropped bitmap is
 * saved to a file and uploaded. Clearing the cache runs on a worker thread that posts running byte
 * totals to mHandler on the UI thread. The dialog, its percent label and totalSize are shared by
 * deleteFilesByDirectory, mHandler and updatePrecent.
 */
package com.velnenix.work.activity.uploadhomework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.activity.LoginActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelUser;
import com.velnenix.work.util.CameraUtils;
import com.velnenix.work.util.ImageUtil;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.util.UpdateManager;
import com.velnenix.work.view.SelectPicPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 设置界面
 */
@SuppressLint("NewApi")
public class SettingActivity extends BaseActivity {
	/**
	 * Request codes that route onActivityResult: gallery (0) and camera (1) results both go on to
	 * the cropper, whose result comes back under 2.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;// 照相
	private static final int IMAGE_REQUEST_CODE = 0;// 图库
	private static final int RESULT_REQUEST_CODE = 2;// 裁剪后操作
	private RelativeLayout rl_setting_clear;
	private RelativeLayout rl_setting_user;
	private RelativeLayout rl_setting_update;
	private RelativeLayout rl_setting_score;
	private RelativeLayout rl_setting_feedback;
	private RelativeLayout rl_setting_about;
	private TextView tv_setting_logout;
	private ImageView iv_setting_update;
	private TextView tv_setting_clear_size;

	private ImageView iv_user_image;
	private TextView tv_user_name;
	private TextView tv_shell;
	private TextView tv_flower;

	private SelectPicPopupWindow menuWindow;
	private View mMainCover;

	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	/**
	 * Output file for the camera, set in the popup listener before the camera opens and read when
	 * the camera result arrives.
	 */
	protected File mFileFromCamera;
	/**
	 * Cropped bitmap taken from the crop result; it is recycled once the upload succeeds.
	 */
	private Bitmap userImage;
	/**
	 * Reduced copy of the camera photo that is handed to the cropper; it is deleted when a crop
	 * result with data arrives.
	 */
	private File smallUserImage;

	private AbHttpUtil mAbHttpUtil;
	private DisplayImageOptions options;
	private static final int IMAGE_CROP_CODE = 3;
	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: initViews finds the views that initData writes to and that bindEvents
		// attaches listeners to.
		super.onCreate(savedInstanceState);
		initViews();
		initData();
		bindEvents();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the update badge follows the latest check: shown when a newer
		// version exists, hidden otherwise.
		new UpdateManager(SettingActivity.this).hasNewVersion(new UpdateManager.OnCheckUpdateListener() {

			@Override
			public void after(boolean isNeedUpdate) {
				if (isNeedUpdate) {
					iv_setting_update.setVisibility(View.VISIBLE);
				} else {
					iv_setting_update.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_setting3;
	}

	/** 初始化控件 */
	@Override
	public void initViews() {
		// Cover view, made visible behind the picture popup while it is open.
		mMainCover = findViewById(R.id.grid_main_cover);
		rl_setting_user = (RelativeLayout) findViewById(R.id.rl_setting_user);
		tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		tv_user_name.setText(mData.getUser().uname);
		iv_user_image = (ImageView) findViewById(R.id.iv_user_image);
		
		rl_leftBack = (RelativeLayout) findViewById(R.id.rl_leftBack);
		rl_leftBack.setVisibility(View.GONE);
		
		rl_setting_clear = (RelativeLayout) findViewById(R.id.rl_setting_clear);
		tv_setting_clear_size = (TextView) findViewById(R.id.iv_clear_size);// 显示缓存大小

		rl_setting_update = (RelativeLayout) findViewById(R.id.rl_setting_update);
		iv_setting_update = (ImageView) findViewById(R.id.iv_setting_update);
		rl_setting_score = (RelativeLayout) findViewById(R.id.rl_setting_score);
		rl_setting_feedback = (RelativeLayout) findViewById(R.id.rl_setting_feedback);
		rl_setting_about = (RelativeLayout) findViewById(R.id.rl_setting_about);

		tv_setting_logout = (TextView) findViewById(R.id.tv_setting_logout);
		tv_shell = (TextView) findViewById(R.id.tv_shell);
		tv_flower = (TextView) findViewById(R.id.tv_flower);

		// Uses the avator drawable while loading, for an empty URI and on failure. Memory and disk
		// caching are off, and the image is rounded with radius 150 in RGB_565, which takes 2
		// bytes per pixel.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.avator)
				.showImageForEmptyUri(R.drawable.avator).showImageOnFail(R.drawable.avator).cacheInMemory(false)
				.cacheOnDisc(false).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(150)).build();
		ImageLoader.getInstance().displayImage(LocalData.getInstance(this).getUser().userpic, iv_user_image, options);

	}

	@Override
	public void bindEvents() {
		super.bindEvents();

		// 更换图像
		iv_user_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mMainCover.setVisibility(View.VISIBLE);
				menuWindow = new SelectPicPopupWindow(SettingActivity.this, optionsMenuOnClick);
				// 设置SelectPicPopupWindow关闭监听
				menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mMainCover.setVisibility(View.GONE);
					}
				});
				// 显示窗口
				menuWindow.showAtLocation((View) findViewById(R.id.tv_setting_logout), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			}
		});
		rl_setting_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainCover.setVisibility(View.VISIBLE);
				menuWindow = new SelectPicPopupWindow(SettingActivity.this, optionsMenuOnClick);
				// 设置SelectPicPopupWindow关闭监听
				menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mMainCover.setVisibility(View.GONE);
					}
				});
				// 显示窗口
				menuWindow.showAtLocation((View) findViewById(R.id.tv_setting_logout), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			}
		});

		// 清除缓存
		rl_setting_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the same thumbnail folder that initData measures.
				deleteFilesByDirectory(ImageUtil.makeDir(Constant.IMAGE_PATH + "/thumbnail"));
			}
		});

		// 检查更新
		rl_setting_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new UpdateManager(SettingActivity.this).settingUpdateClicked();
			}
		});

		// 退出登录
		tv_setting_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog();
			}
		});

		// 意见反馈
		rl_setting_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goActivity(SettingActivity.this, FeedbackActivity.class);
			}
		});

		setTitle(null, null, "设置", null, null);
	}

	/**
	 * Uses the Holo light dialog theme on API 11 (HONEYCOMB) and above, and the default builder
	 * below that.
	 */
	private void showDialog() {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this);
		} else {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}
		builder.setTitle("温馨提示").setMessage("确定要退出账号？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Confirming opens the login screen and keeps the stored user but with a null
				// password. It then sends an app-wide "finish" broadcast and closes this screen.
				goActivity(SettingActivity.this, LoginActivity.class);
				ModelUser user = mData.getUser();
				user.password = null;
				mData.putUser(user);
				getApplicationContext().sendBroadcast(new Intent("finish"));
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Converts the byte count to MB, rounded half-up to two decimals. For example, 1,500,000 bytes
	 * is 1.4305 MB, which shows as "1.43MB"; 3,670,016 bytes is exactly 3.5 MB and shows as
	 * "3.5MB".
	 */
	@Override
	public void initData() {
		super.initData();
		File mediaStorageDir = new File(Constant.IMAGE_PATH + "/thumbnail");
		totalSize = getDirSize(mediaStorageDir);
		BigDecimal b = new BigDecimal(totalSize / 1024d / 1024d);
		double cacheSize = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		tv_setting_clear_size.setText(cacheSize + "MB");
		getShellAndFlower();
	}

	// 获取贝壳花朵数量
	private void getShellAndFlower() {
		String url = Constant.BASE_URL + Constant.GET_SETTING_GET_SHELL_FLOWER;
		String param = ParamSignUtil.prepareGetParam(new String[] { "userid", "client_id", "access_token" },
				LocalData.getInstance(this).getUser().uid, "YOUR_CLIENT_ID", LocalData.getInstance(this)
						.getString("access_token"));
		AbHttpClient client = new AbHttpClient(this);
		AbStringHttpResponseListener listener = new AbStringHttpResponseListener() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, String content, Throwable error) {
				super.onFailure(statusCode, content, error);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				if (statusCode == 200 && !TextUtils.isEmpty(content)) {
					try {
						content = content.substring(content.indexOf("{\"response"));
						JSONObject json = new JSONObject(content);
						json = json.getJSONObject("response");
						String beike = json.getString("beike");
						String flower = json.getString("flower");
						tv_flower.setText(" "+flower);
						tv_shell.setText(" "+beike);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		client.get(url + param, listener);

	}

	/**
	 * 获取目录文件大小
	 * 
	 * @param imageDir 目录或文件
	 */
	public static double getDirSize(File imageDir) {
		double dirSize = 0d;
		if (imageDir.exists()) {
			if (imageDir.isDirectory()) {
				File[] children = imageDir.listFiles();
				for (File child : children) {
					dirSize += getDirSize(child);
				}
			} else {
				dirSize = imageDir.length();
			}
		} else {
			System.out.println("文件或者文件夹不存在，请检查路径是否正确！");
		}
		return dirSize;
	}

	/**
	 * Does nothing unless the argument is an existing folder. Otherwise it shows a cancelable
	 * progress dialog, then walks the top-level entries on a worker thread. For each entry it
	 * waits 100 ms and posts the running total to mHandler, and only then deletes the entry. An
	 * empty folder instead posts 0 after 500 ms, which mHandler reads as the signal to close.
	 */
	public void deleteFilesByDirectory(final File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			View view = getLayoutInflater().inflate(R.layout.setting_clear_dialog, null);
			ImageView iv_precent = (ImageView) view.findViewById(R.id.iv_setting_clear_precent_bg);

			tv_precent = (TextView) view.findViewById(R.id.tv_setting_clear_precent_text);
			TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);// 提示文字

			Animation rotateAnimation = AnimationUtils.loadAnimation(SettingActivity.this,
					R.anim.setting_clear_precent_animation);
			iv_precent.startAnimation(rotateAnimation);
			tv_precent.setText("0%");
			tipTextView.setText("正在仔细清理缓存");

			loadingDialog = new Dialog(SettingActivity.this, R.style.setting_clear_loading_dialog);// 创建自定义样式dialog
			loadingDialog.setCancelable(true);
			loadingDialog.setContentView(view);
			loadingDialog.show();
			// Measured again here, as the folder may have changed since initData.
			totalSize = getDirSize(directory);
			new Thread(new Runnable() {

				@Override
				public void run() {
					double deleteSize = 0;
					if (!(directory.listFiles().length == 0)) {
						for (File file : directory.listFiles()) {
							Message message = new Message();
							// The size is read before the file is deleted, because a deleted
							// file reports length 0. A subfolder counts with its contents, as in
							// totalSize, though only an empty one is deleted.
							deleteSize += getDirSize(file);
							message.obj = deleteSize;
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendMessage(message);
							file.delete();
						}
					} else {
						Message message = new Message();
						message.obj = (double) 0;
						mHandler.sendMessageDelayed(message, 500);
					}
				}
			}).start();
		}
	}

	/**
	 * Shared between the clearing dialog, mHandler and updatePrecent; totalSize is in bytes.
	 */
	private Dialog loadingDialog;
	private TextView tv_precent;
	private double totalSize;

	/**
	 * Builds the same clearing dialog as deleteFilesByDirectory, except that the user cannot
	 * cancel it.
	 */
	public void createLoadingDialog() {
		View view = getLayoutInflater().inflate(R.layout.setting_clear_dialog, null);
		ImageView iv_precent = (ImageView) view.findViewById(R.id.iv_setting_clear_precent_bg);

		tv_precent = (TextView) view.findViewById(R.id.tv_setting_clear_precent_text);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);// 提示文字

		Animation rotateAnimation = AnimationUtils.loadAnimation(SettingActivity.this,
				R.anim.setting_clear_precent_animation);
		iv_precent.startAnimation(rotateAnimation);
		tv_precent.setText("0%");
		tipTextView.setText("正在仔细清理缓存");

		loadingDialog = new Dialog(SettingActivity.this, R.style.setting_clear_loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(view);
		loadingDialog.show();
	}

	/**
	 * Created during field setup on the activity's thread, so handleMessage runs on the UI thread
	 * and may touch views. msg.obj must be a boxed Double: 0 closes the dialog, and any other
	 * value updates the percent.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			double deletedSize = (Double) msg.obj;
			if (deletedSize == 0) {
				loadingDialog.dismiss();
			} else {
				updatePrecent(deletedSize);
			}

		}
	};

	/**
	 * Shows deletedSize as a whole percentage of totalSize, truncated toward zero, so 1.5 MB of 3
	 * MB shows "50%". The dialog closes and the size label resets only when the ratio is exactly
	 * 1, meaning the running sum equals the size measured when the clearing started.
	 */
	public void updatePrecent(double deletedSize) {
		String precent = (int) ((deletedSize / totalSize) * 100) + "%";
		tv_precent.setText(precent);
		if (deletedSize / totalSize == 1) {
			loadingDialog.dismiss();
			// Sets the label directly rather than measuring the folder again.
			tv_setting_clear_size.setText("0.0MB");
		}
	}

	/**
	 * 点击弹出的popwindow监听事件
	 */
	private View.OnClickListener optionsMenuOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.iv_camera:// 照相
				mFileFromCamera = CameraUtils.getOutputMediaFile(SettingActivity.this, "hb_android_dcim");
				CameraUtils.openCamera(SettingActivity.this, mFileFromCamera, CAMERA_REQUEST_CODE);
				break;
			case R.id.iv_albumn:// 图库
				Intent intentFromGallery = new Intent();
				intentFromGallery.setType("image/*"); // 选择图片
				intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled step ends the avatar chain here, so nothing is cropped or uploaded.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			cropImageByUri(data.getData(), 480, 480, RESULT_REQUEST_CODE);
			break;
		case CAMERA_REQUEST_CODE:
			// Relies on mFileFromCamera still holding the file that was set when the camera was
			// opened.
			String filePath = mFileFromCamera.getPath();
			smallUserImage = ImageUtil.convertSmallFile(filePath, this);
			Uri smallUri = Uri.fromFile(smallUserImage);
			cropImageByUri(smallUri, 480, 480, RESULT_REQUEST_CODE);
			break;
		case RESULT_REQUEST_CODE:
			if (data != null) {

				// The cropper returns the bitmap in the "data" extra because cropImageByUri asks
				// for return-data.
				userImage = data.getParcelableExtra("data");
				if (smallUserImage != null) {
					smallUserImage.delete();
				}
				// 保存裁剪后的头像并上传
				File dest = new File(getCacheDir().getAbsolutePath() + "/userImage.jpg");
				File mFile = ImageUtil.bitmap2File(SettingActivity.this, userImage, dest);
				uploadImage(mFile);
			}
			break;

		default:
			break;
		}
	}

	/***
	 * 上传图片
	 * 
	 * @param file
	 */
	private void uploadImage(File file) {
		// Posts the signed form with the JPEG to POST_UPDATE_USERPIC. On success it recycles the
		// bitmap and clears the image loader's memory and disk caches. It then takes
		// response.userpic from the reply after stripping the leading text, stores it in the user
		// and reloads the avatar. Start, progress and failure do nothing.
		mAbHttpUtil = AbHttpUtil.getInstance(this);
		mAbHttpUtil.post(Constant.BASE_URL + Constant.POST_UPDATE_USERPIC, getUploadImageParams(file),
				new AbStringHttpResponseListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, String content) {
						try {
							userImage.recycle();
							userImage = null;
							ImageLoader.getInstance().clearMemoryCache();
							ImageLoader.getInstance().clearDiscCache();
							// 去掉头部
							content = content.substring(content.indexOf("{\"response"));
							JSONObject jsobject = new JSONObject(content);
							jsobject = jsobject.getJSONObject("response");
							String result_userPic = jsobject.getString("userpic");
							// 保存用户头像URL地址
							ModelUser user = mData.getUser();
							user.userpic = result_userPic;
							mData.putUser(user);
							ImageLoader.getInstance().displayImage(LocalData.getInstance(SettingActivity.this).getUser().userpic, iv_user_image,
									options);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
					}

					@Override
					public void onFailure(int statusCode, String content, Throwable error) {
					}
				});
	}

	/**
	 * The TreeMap keeps the keys in alphabetical order (access_token, client_id, user_id) before
	 * ParamSignUtil.preparePostParam processes them. The file is added afterwards, so it is not in
	 * the map passed to preparePostParam.
	 */
	private AbRequestParams getUploadImageParams(File file) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("access_token", mData.getString("access_token"));
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("user_id", mData.getUser().uid);
		// 参数排序
		params = ParamSignUtil.preparePostParam(params);
		AbRequestParams abParams = new AbRequestParams(params);
		// 上传二进制数据
		abParams.put("files", file, "image/jpeg");
		return abParams;
	}

	/**
	 * Sends the system crop action for a square 1:1 crop at 320 x 320 with return-data set. The
	 * cropped bitmap comes back in the result's "data" extra under requestCode.
	 */
	public void cropImageByUri(Uri uri, int outputX, int outputY, int requestCode) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Uses the same crop settings as cropImageByUri, but passes a bitmap in the "data" extra
	 * instead of a Uri.
	 */
	public void cropImagebyBitmap(Bitmap bitmap, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.putExtra("data", bitmap);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * A second back press within 2000 ms of the toast closes the screen. For example, a toast at
	 * time t followed by a press at t+1500 finishes, while a press at t+2500 shows the toast again
	 * and resets the time. Back always returns true, and other keys go to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
