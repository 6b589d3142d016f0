/*
 * Shows the images handed in for one homework node and lets the student add more from the camera
 * or an album picker. initData reads the ids and status from the launching intent and starts a GET
 * for the already submitted images, which arrive as TotalImage items of type 1 together with an
 * optional teacher comment. Photos taken or picked locally are appended to the same list as type 0
 * items with status "0". The adapter renders that list and switches into delete mode through the
 * title bar's edit button. The status "3" or "4" hides that button and blocks adding images.
 */
package com.velnenix.work.activity.uploadhomework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpClient;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.adapter.HomeworkImageAdapter;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelHomeWork;
import com.velnenix.work.model.TotalImage;
import com.velnenix.work.util.CameraUtils;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.view.SelectPicPopupWindow;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class HomeworkImageActivity extends BaseActivity {

  public static String class_id;
  public static String course_id;
  /**
   * Backing list shared with mAdapter; server and local images are appended here and the adapter
   * is notified after each change.
   */
  private ArrayList<TotalImage> mList;
  private ArrayList<String> mAlbumnSelectedList;
  private GridView gvHomeWorkImage;
  private RelativeLayout rlHomeWorkDelete;
  private HomeworkImageAdapter mAdapter;
  private String status;
  private AlertDialog noticeDialog;
  private View mMainCover;
  public static String node_id;
  public TextView tv_comment;
  public ArrayList<ModelHomeWork.HomeWorkImage> homework_imgList;
  public static String node_name;
  /**
   * Target file for the camera shot; set just before the camera opens and read back in
   * onActivityResult.
   */
  protected File mFileFromCamera;
  private View vPosition;
  public String comment = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      mFileFromCamera = (File) savedInstanceState.getSerializable("camera_file");
    }
    // initData starts the request before initViews and bindEvents run, while onSuccess uses
    // tv_comment, vPosition and mAdapter, which those later calls assign.
    initData();
    initViews();
    bindEvents();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Kept for a recreation while the camera is open; onCreate takes the file back.
    outState.putSerializable("camera_file", mFileFromCamera);
  }

  @Override
  public void initData() {
    super.initData();
    course_id = getIntent().getStringExtra("course_id");
    node_id = getIntent().getStringExtra("node_id");
    node_name = getIntent().getStringExtra("node_name");
    class_id = getIntent().getStringExtra("class_id");
    status = getIntent().getStringExtra("status");
    mList = new ArrayList<TotalImage>();
    doGetHomeWork(getRequestUrl());
  }

  @Override
  public String getRequestUrl() {
    String url = Constant.BASE_URL + Constant.GET_COMMIT_WORK;
    // Names and values are paired by position, so course_part_id is filled from the node_id extra;
    // reordering one array means reordering the other.
    String params =
        ParamSignUtil.prepareGetParam(new String[] {"student_id", "client_id", "class_id",
            "course_id", "course_part_id", "access_token"},
            String.valueOf(mUser.uid), "YOUR_CLIENT_ID",
            getIntent().getStringExtra("class_id"), getIntent()
                .getStringExtra("course_id"), getIntent().getStringExtra("node_id"), mData
                .getString("access_token"));
    return url + params;
  }

  private void doGetHomeWork(String url) {
    AbHttpClient mAsyncHttpClient = new AbHttpClient(this);
    mAsyncHttpClient.get(url, new AbStringHttpResponseListener() {
      @Override
      public void onStart() {
        super.onStart();
        showProgress();
      }

      @Override
      public void onSuccess(int statusCode, String content) {
        super.onSuccess(statusCode, content);
        hideProgress();
        try {
          // Drops any text before the {"response marker. If the marker is absent, indexOf returns
          // -1, substring throws, and the catch below tells the user.
          content = content.substring(content.indexOf("{\"response"));
          JSONObject allData = new JSONObject(content);
          JSONObject data = allData.getJSONObject("response");
          ModelHomeWork mCmtWork = gson.fromJson(data.toString(), ModelHomeWork.class);
          // The comment is shown even when the image list is null, so a reply with only a comment
          // still updates the text view.
          homework_imgList = mCmtWork.homework_img;
          comment = mCmtWork.comment;
          showComment();
          if (homework_imgList != null) {
            for (ModelHomeWork.HomeWorkImage mCmtImage : homework_imgList) {
              TotalImage mTotalImage = new TotalImage();
              mTotalImage.setStatus(mCmtImage.state);
              // Type 1 marks a server image, which ImagePagerActivity loads from its big URL with
              // a spinner; local picks use type 0.
              mTotalImage.setType(1);
              mTotalImage.setThumbnailUrl(mCmtImage.img_thumb);
              mTotalImage.setBigUrl(mCmtImage.img_path);
              mTotalImage.setImageId(mCmtImage.id);
              mList.add(mTotalImage);
              mAdapter.notifyDataSetChanged();
            }
          }
        } catch (JsonSyntaxException e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), "网络连接失败!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), "网络连接失败!", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onFailure(int statusCode, String content, Throwable error) {
        super.onFailure(statusCode, content, error);
        Toast.makeText(getApplicationContext(), "网络连接失败!", Toast.LENGTH_SHORT).show();
        hideProgress();
      }
    });
  }

  protected void showComment() {
    // An empty or missing comment hides the text view. Otherwise the comment is shown and the
    // vPosition view is hidden in its place.
    if (comment == null || comment.equals("")) {
      tv_comment.setVisibility(View.GONE);
    } else {
      tv_comment.setVisibility(View.VISIBLE);
      vPosition.setVisibility(View.GONE);
      tv_comment.setText(comment);
    }
  }

  @Override
  public void initViews() {
    gvHomeWorkImage = (GridView) findViewById(R.id.gv_homework);
    rlHomeWorkDelete = (RelativeLayout) findViewById(R.id.iv_homework_delete);
    mMainCover = findViewById(R.id.grid_main_cover);
    tv_comment = (TextView) findViewById(R.id.tv_comment);
    vPosition = findViewById(R.id.vPosition);

    setTitle(node_name,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        }, null, R.string.edit,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // flag true means normal mode: a tap switches the button to "完成" and puts the adapter
            // in delete mode, and the next tap reverts both.
            if (tv_rightText.isShown()) {
              if (flag) {
                tv_rightText.setText("完成");
                flag = false;
                mAdapter.setDeleteFlag(true);
                mAdapter.notifyDataSetChanged();
              } else {
                tv_rightText.setText("编辑");
                flag = true;
                mAdapter.setDeleteFlag(false);
                mAdapter.notifyDataSetChanged();
              }
            }
          }
        });

  }

  @Override
  public void bindEvents() {
    super.bindEvents();
    // Status "3" or "4" removes the edit button, so delete mode cannot be entered; the add-image
    // handler below rejects the same two statuses with a dialog.
    if (status.equals("3") || status.equals("4")) {
      tv_rightText.setVisibility(View.GONE);
    }
    mAdapter = new HomeworkImageAdapter(this);
    mAdapter.setData(mList);
    mAdapter.setOnAddImageClickedListener(new HomeworkImageAdapter.onAddImageClickListener() {
      @Override
      public void onClick() {
        if (status.equals("3")) {
          showDialog("老师正在批阅，暂时不能提交图片哦～～请稍后再试!");
        } else if (status.equals("4")) {
          showDialog("老师已经批改完成，不能再提交作业");
        } else {
          // mMainCover is shown behind the picker popup and hidden again from its dismiss
          // listener, however the popup closes.
          mMainCover.setVisibility(View.VISIBLE);
          menuWindow = new SelectPicPopupWindow(HomeworkImageActivity.this, optionsMenuOnClick);
          menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
              mMainCover.setVisibility(View.GONE);
            }
          });
          menuWindow.showAtLocation((View) findViewById(R.id.gv_homework),
              Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
      }
    });
    gvHomeWorkImage.setAdapter(mAdapter);
  }

  private void showDialog(String msg) {
    AlertDialog.Builder builder;
    // Before Honeycomb the themed Builder constructor is unavailable, so the plain one is used
    // there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      builder = new AlertDialog.Builder(this);
    } else {
      builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
    }
    builder.setTitle("温馨提示");
    builder.setMessage(msg);
    builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).show();
  }

  protected boolean flag = true;
  protected SelectPicPopupWindow menuWindow;

  private View.OnClickListener optionsMenuOnClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // The popup is closed first for every tap, including ids that match neither case.
      menuWindow.dismiss();
      switch (v.getId()) {
        case R.id.iv_camera:
          mFileFromCamera = CameraUtils.getOutputMediaFile(HomeworkImageActivity.this, "hb_android_dcim");
          // Request code 2001 is passed, but onActivityResult only looks at resultCode, not at
          // this code.
          CameraUtils.openCamera(HomeworkImageActivity.this, mFileFromCamera, 2001);
          break;
        case R.id.iv_albumn:
          Intent mIntent = new Intent(HomeworkImageActivity.this, AlbumnActivity.class);
          // AlbumnActivity is expected to answer with result code 20 and a "selected_image_list"
          // extra, which onActivityResult handles.
          startActivityForResult(mIntent, 100);
          break;
        default:
          break;
      }

    }
  };

  @Override
  public int getMainContentLayout() {
    return R.layout.activity_homework_image2;
  }

  @Override
  protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
    // Any RESULT_OK is handled as a camera shot of mFileFromCamera. If building the item throws,
    // for example with no camera file set, the error is printed and the list stays unchanged.
    if (resultCode == RESULT_OK) {
      try {
        // Let the media scanner pick up the new camera photo
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(mFileFromCamera);
        intent.setData(uri);
        sendBroadcast(intent);
        TotalImage mTotalImage = new TotalImage();
        String url = "file://" + mFileFromCamera.getAbsolutePath();
        mTotalImage.setBigUrl(url);
        mTotalImage.setThumbnailUrl(url);
        mTotalImage.setType(0);
        mTotalImage.setStatus("0");
        mList.add(mTotalImage);
        mAdapter.notifyDataSetChanged();
      } catch (Exception e) {
        System.err.println(e);
      }
    }
    // Album picks come back under result code 20; a null or empty selection returns without
    // touching the list, and the adapter is notified once after all the URLs are appended.
    if (resultCode == 20) {
      mAlbumnSelectedList = data.getStringArrayListExtra("selected_image_list");
      if (mAlbumnSelectedList == null || mAlbumnSelectedList.size() == 0) {
        return;
      }
      for (String url : mAlbumnSelectedList) {
        TotalImage mTotalImage = new TotalImage();
        mTotalImage.setBigUrl(url);
        mTotalImage.setThumbnailUrl(url);
        mTotalImage.setType(0);
        mTotalImage.setStatus("0");
        mList.add(mTotalImage);
      }
      mAdapter.notifyDataSetChanged();
    }
  }
}
