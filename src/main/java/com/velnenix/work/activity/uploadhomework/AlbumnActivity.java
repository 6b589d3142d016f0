/*
 * Lets the user pick images from the device gallery. It loads up to 199 non-empty images, newest
 * first, into a grid whose adapter tracks the selection. The adapter exposes an Observable, and
 * its selection count drives a badge through one of the three observers registered in bindEvents.
 * The upload button returns the selected paths to the caller with result code 20, and the preview
 * button opens them in ImagePagerActivity starting at the first one.
 */
package com.velnenix.work.activity.uploadhomework;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.AlbumnAdapter;
import com.velnenix.work.model.AlbumnImageModel;
import com.velnenix.work.model.TotalImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 相册.
 */
public class AlbumnActivity extends BaseActivity {

	/** The m albumn grid view. */
	private GridView mAlbumnGridView = null;

	/** The tv_albumn_preview. */
	private TextView tv_albumn_preview;

	/** The tv_albumn_upload. */
	private TextView tv_albumn_upload;

	/** The tv_albumn_number. */
	private TextView tv_albumn_number;

	/** The m observable. */
	private Observable mObservable;

	/** The preview observer. */
	private Observer previewObserver;

	/** The upload observer. */
	private Observer uploadObserver;

	/** Number. */
	private Observer numberObserver;

	private DisplayImageOptions options;

	private String TAG = "ImageGridActivity";
	private ArrayList<AlbumnImageModel> mImageUrls = new ArrayList<AlbumnImageModel>();
	private AlbumnAdapter mAlbumnAdapter = null;
	private int index = 1, count = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initData runs first because the adapter built in initViews wraps mImageUrls, and
		// bindEvents needs that adapter to fetch its Observable.
		initData();
		initViews();
		bindEvents();
	}

	@Override
	public void initData() {
		loadImageUris();
	}

	@Override
	public int getMainContentLayout() {
		return R.layout.activity_albumn;
	}

	@Override
	public void initViews() {
		mAlbumnGridView = (GridView) findViewById(R.id.gv_albumn);
		mAlbumnAdapter = new AlbumnAdapter(this, mImageUrls);
		mAlbumnGridView.setAdapter(mAlbumnAdapter);
		tv_albumn_preview = (TextView) findViewById(R.id.tv_albumn_preview);
		tv_albumn_upload = (TextView) findViewById(R.id.tv_albumn_upload);
		tv_albumn_number = (TextView) findViewById(R.id.tv_albumn_number);
		setTitle("选择相册", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, null, null, null);
		previewObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
			}
		};

		uploadObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
			}
		};

		numberObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// The adapter is expected to pass an Integer; 0 hides the badge, and any other
				// value such as 3 is shown as "3".
				if ((Integer) data == 0) {
					tv_albumn_number.setVisibility(View.GONE);
				} else {
					tv_albumn_number.setVisibility(View.VISIBLE);
					tv_albumn_number.setText("" + data);
				}
			}
		};

	}

	@Override
	public void bindEvents() {
		super.bindEvents();
		mObservable = mAlbumnAdapter.getNumberObservable();
		mObservable.addObserver(previewObserver);
		mObservable.addObserver(uploadObserver);
		mObservable.addObserver(numberObserver);
		tv_albumn_upload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AlbumnActivity.this, HomeworkImageActivity.class);
				// The caller receives the selected paths under "selected_image_list", with result
				// code 20.
				intent.putStringArrayListExtra("selected_image_list", mAlbumnAdapter.getSelectedImageList());
				setResult(20, intent);
				view.setBackgroundResource(R.drawable.send_unuseable);
				finish();
			}
		});
		tv_albumn_preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				List<String> strList = mAlbumnAdapter.getSelectedImageList();
				ArrayList<TotalImage> imageList = new ArrayList<TotalImage>();
				// Each selected path serves as both the full-size and the thumbnail URL, with type
				// 0.
				for (String string : strList) {
					TotalImage model = new TotalImage();
					model.setType(0);
					model.setBigUrl(string);
					model.setThumbnailUrl(string);
					imageList.add(model);
				}
				goImagePager(imageList, 0);
			}
		});
	}

	protected void goImagePager(ArrayList<TotalImage> mList, int position) {
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putParcelableArrayListExtra("image_list", mList);
		intent.putExtra("image_position", position);
		startActivity(intent);
	}

	private void loadImageUris() {

		final String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		Cursor cursor = null;

		try {
			// Sorting by DATE_ADDED descending puts the newest images first.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null) {
				// index starts at 1 and grows only when an image is added, so the loop stops after
				// 199 images or when the cursor runs out.
				while (cursor.moveToNext() && index < 200) {
					String resPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					// 跳过缩略图目录中的图片
					if (resPath.contains("hb_android_dcim/thumbnail"))
						continue;
					File mImgFile = new File(resPath);
					// File.length() returns 0 for a file that is missing or empty, so such entries
					// are skipped and do not count toward the limit.
					if (mImgFile.length() != 0) {
						mImageUrls.add(new AlbumnImageModel(false, "file://" + resPath));
						index++;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mObservable is set in bindEvents; this removes all three observers from the adapter's
		// Observable.
		mObservable.deleteObservers();
	}
}
