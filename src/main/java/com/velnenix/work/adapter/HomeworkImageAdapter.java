/*
 * Shows homework images in a grid, one cell per TotalImage, followed by a final add cell that
 * calls the registered listener. Outside delete mode, a type-0 local image starts a multipart
 * upload the first time it is drawn, and its cell shows the progress; on success the server's
 * img_id is stored, the type becomes 1 and the grid redraws. In delete mode, images with status
 * "0" show a delete button that posts their img_id and removes the item when the request succeeds.
 * deleteEnable and uploadingImages are shared between binds and network callbacks, so deletes run
 * one at a time and each image is uploaded once unless its upload fails. setData must be called
 * before the grid first asks for its count.
 */
package com.velnenix.work.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.velnenix.work.R;
import com.velnenix.work.activity.uploadhomework.HomeworkImageActivity;
import com.velnenix.work.activity.uploadhomework.ImagePagerActivity;
import com.velnenix.work.common.Constant;
import com.velnenix.work.model.ModelUploadInfo;
import com.velnenix.work.model.ModelUser;
import com.velnenix.work.model.TotalImage;
import com.velnenix.work.util.DensityUtil;
import com.velnenix.work.util.ImageUtil;
import com.velnenix.work.util.LocalData;
import com.velnenix.work.util.ParamSignUtil;
import com.velnenix.work.view.MyImageNodeWaitView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class HomeworkImageAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference: items added by the caller or through addData appear
     * after notifyDataSetChanged. The position equal to its size is the add cell.
     */
    private ArrayList<TotalImage> mList;

    private Context mContext;

    private AbHttpUtil mAbHttpUtil;

    private DisplayImageOptions options;

    /**
     * Delete mode. When true, the add cell is hidden, and each image shows either a delete button
     * (status "0") or the reviewed banner.
     */
    private boolean deleteFalg = false;

    private onAddImageClickListener mAddImageClickListener;

    /**
     * 网络图是否可以删除一张（上一次删除请求成功之后方可再删除一张）
     * 
     */
    public boolean deleteEnable = true;

    /**
     * 防止本地图片多次开启请求
     * 
     */
    private ArrayList<Integer> positionList = new ArrayList<Integer>();

    /**
     * 已开启上传的本地图片，每张只上传一次；上传失败后移除，以便再次绑定时重新上传
     * 
     */
    private HashSet<TotalImage> uploadingImages = new HashSet<TotalImage>();

    public HomeworkImageAdapter(Context context) {
        this.mContext = context;
        mAbHttpUtil = AbHttpUtil.getInstance(mContext);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_img).showImageForEmptyUri(R.drawable.default_img)
                .showImageOnFail(R.drawable.default_img).cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Replaces the shared options used by every later type-1 bind. It uses decoding options that
     * ImageUtil computes for the given image, and the avatar drawable for stub, empty and failure
     * states.
     */
    private void prepareOptions(String big_image_url) {
        BitmapFactory.Options opts = ImageUtil.computeFitImageOption(big_image_url);
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.avator)
                .showImageForEmptyUri(R.drawable.avator).showImageOnFail(R.drawable.avator)
                .cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).decodingOptions(opts).build();
    }

    public void setData(ArrayList<TotalImage> data) {
        this.mList = data;
    }

    /**
     * 当前页面是显示删除标志
     * 
     * @param deleteFlag
     *            true:可以删除标志； false:不显示删除标志
     */
    public void setDeleteFlag(boolean deleteFlag) {
        deleteFalg = deleteFlag;
    }

    public void addData(TotalImage imageModel) {
        this.mList.add(imageModel);
    }

    @Override
    public int getCount() {
        // For example, 3 images give 4 cells: positions 0 to 2 are images and 3 is the add cell.
        // mList must be non-null.
        return mList.size() + 1;
    }

    @Override
    public TotalImage getItem(int pos) {
        return null;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        MyImageNodeWaitView iv_node_wait = null;
        // The add cell is rebuilt on every bind and is hidden in delete mode. Clearing
        // positionList here lets the next pass draw each type-0 image again; uploadingImages keeps
        // an image whose upload is under way or done from being sent a second time.
        if (position == mList.size()) {
            // The add cell is a plain ImageView with no iv_node_wait child, so when it comes back
            // as convertView for an image, the check below inflates a new layout.
            ImageView mImageView = new ImageView(mContext);
            mImageView.setPadding(DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 5),
                    DensityUtil.dip2px(mContext, 5), DensityUtil.dip2px(mContext, 5));
            mImageView.setImageResource(R.drawable.selector_homework_add);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // setOnAddImageClickedListener must have been called, or a tap throws
                    // NullPointerException.
                    mAddImageClickListener.onClick();

                }

            });
            view = mImageView;
            if (deleteFalg) {
                view.setVisibility(View.GONE);
            }
            positionList.clear();
        } else {
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_activity_homework_item_wait, null);
            } else {
                // Any recycled view lacking the image-cell layout, such as the old add cell, is
                // replaced rather than reused.
                if (view.findViewById(R.id.iv_node_wait) == null) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.item_activity_homework_item_wait, null);
                }
            }
            iv_node_wait = (MyImageNodeWaitView) view.findViewById(R.id.iv_node_wait);
            ImageView iv_homework_image = (ImageView) iv_node_wait.findViewById(R.id.iv_homework_image);
            RelativeLayout rl_wait = (RelativeLayout) iv_node_wait.findViewById(R.id.rl_wait);
            ProgressBar pb_upload_progress = (ProgressBar) iv_node_wait
                    .findViewById(R.id.pb_upload_progress);
            TextView tv_upload_progress = (TextView) iv_node_wait.findViewById(R.id.tv_upload_progress);
            ImageView iv_homework_cover_fail = (ImageView) iv_node_wait.findViewById(R.id.iv_homework_cover_fail);
            ImageView iv_homework_delete = (ImageView) iv_node_wait.findViewById(R.id.iv_homework_delete);
            ImageView iv_wait_time = (ImageView) iv_node_wait.findViewById(R.id.iv_wait_time);
            TextView tv_wait_time = (TextView) iv_node_wait.findViewById(R.id.tv_wait_time);
            // 删除标志
            if (deleteFalg) {
                // Status is compared as a string, so getStatus must not return null. Only status
                // "0" gets the delete button; any other status shows the reviewed banner with no
                // delete control.
                if (mList.get(position).getStatus().equals("0")) {
                    String uri = mList.get(position).getThumbnailUrl();
                    ImageLoader.getInstance().displayImage(uri, iv_homework_image);
                    iv_homework_cover_fail.setVisibility(View.VISIBLE);
                    iv_homework_delete.setVisibility(View.VISIBLE);
                    rl_wait.setVisibility(View.GONE);
                    // The listener keeps the position from this bind; a later removal shifts
                    // items, and the next bind gives new listeners.
                    iv_homework_delete.setOnClickListener(new DeleteImageListener(position));

                } else {
                    String uri = mList.get(position).getThumbnailUrl();
                    ImageLoader.getInstance().displayImage(uri, iv_homework_image);
                    rl_wait.setVisibility(View.VISIBLE);
                    iv_homework_cover_fail.setVisibility(View.GONE);
                    iv_homework_delete.setVisibility(View.GONE);
                    rl_wait.setBackgroundResource(R.drawable.homework_state_over_bg);
                    iv_wait_time.setBackgroundResource(R.drawable.homework_state_over_icon);
                    tv_wait_time.setText("已批阅请查看");
                }
            }
            else {
                // Type 0 is an image added locally and not yet accepted by the server; upload
                // success sets type 1. Each such position is drawn once until positionList is
                // cleared, and uploaded once.
                if (mList.get(position).getType() == 0) {
                    if (!positionList.contains(position)) {
                        // isUpload is true once all bytes are sent or the server has accepted the
                        // image. The progress views are hidden and the status area is shown
                        // instead.
                        if (mList.get(position).isUpload()) {
                            ImageLoader.getInstance().displayImage(mList.get(position).getThumbnailUrl(),
                                    iv_homework_image);
                            pb_upload_progress.setVisibility(View.GONE);
                            tv_upload_progress.setVisibility(View.GONE);
                            rl_wait.setVisibility(View.VISIBLE);
                        }
                        else {
                            ImageLoader.getInstance().displayImage(mList.get(position).getThumbnailUrl(),
                                    iv_homework_image);
                            pb_upload_progress.setVisibility(View.VISIBLE);
                            tv_upload_progress.setVisibility(View.VISIBLE);
                            rl_wait.setVisibility(View.GONE);
                            // HashSet.add returns false when the image is already present, so an
                            // upload starts only on the first bind after the image is added or
                            // after a failure. Identity depends on TotalImage's equals and
                            // hashCode.
                            if (uploadingImages.add(mList.get(position))) {
                                upLoadImage(iv_node_wait, position);
                            }
                        }
                        // Recording the position keeps later getView calls of this pass from
                        // drawing it again.
                        positionList.add(position);
                    }
                }
                else {
                    // Server-known images use the shared options, so prepareOptions changes how
                    // they load. The banner then shows waiting for status "0" and reviewed
                    // otherwise.
                    ImageLoader.getInstance().displayImage(mList.get(position).getThumbnailUrl(),
                            iv_homework_image, options);
                    if (mList.get(position).getStatus().equals("0")) {
                        rl_wait.setVisibility(View.VISIBLE);
                        rl_wait.setBackgroundResource(R.drawable.homework_state_wait_bg);
                        iv_wait_time.setBackgroundResource(R.drawable.homework_state_wait_icon);
                        tv_wait_time.setText("请等待批阅");
                    } else {
                        rl_wait.setVisibility(View.VISIBLE);
                        rl_wait.setBackgroundResource(R.drawable.homework_state_over_bg);
                        iv_wait_time.setBackgroundResource(R.drawable.homework_state_over_icon);
                        tv_wait_time.setText("已批阅请查看");
                    }
                }

                // Opens the pager over the whole list at the tapped index, local and server images
                // alike.
                iv_homework_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        goImagePager(mList, position);
                    }
                });

                iv_homework_cover_fail.setVisibility(View.GONE);
                iv_homework_delete.setVisibility(View.GONE);
            }
        }
        // Two columns fill the screen width less 20dp, with a 4:3 height. For example, on a 1080
        // px screen where 20dp is 60 px, the width is (1080 − 60) / 2 = 510 and the height is
        // 382.5, cut to 382.
        float view_width = (DensityUtil.getWidthInPx(mContext) - DensityUtil.dip2px(mContext, 20)) / 2.0f;
        float view_height = 3 * view_width / 4.0f;
        AbsListView.LayoutParams param = new AbsListView.LayoutParams((int) view_width, (int) view_height);
        view.setLayoutParams(param);
        return view;
    }

    /**
     * 跳转进入大图相册
     * 
     * @param position
     */
    protected void goImagePager(ArrayList<TotalImage> mList, int position) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        // The whole list is sent as a parcelable extra, so TotalImage must be Parcelable.
        intent.putParcelableArrayListExtra("image_list", mList);
        intent.putExtra("image_position", position);
        mContext.startActivity(intent);
    }

    /**
     * 上传图片
     * 
     * @param position
     */
    private void upLoadImage(final MyImageNodeWaitView iv_node_wait, final int position) {
        // The views are those of the cell passed in at bind time; progress updates go to these
        // objects for the life of the request.
        final ProgressBar pb_upload_progress = (ProgressBar) iv_node_wait
                .findViewById(R.id.pb_upload_progress);
        final TextView tv_upload_progress = (TextView) iv_node_wait.findViewById(R.id.tv_upload_progress);
        final RelativeLayout rl_wait = (RelativeLayout) iv_node_wait.findViewById(R.id.rl_wait);
        final TotalImage image = mList.get(position);
        String url = Constant.BASE_URL + Constant.POST_UPLOAD_WORK;
        // Callbacks address the item captured here, so a deletion that shifts the list while the
        // upload is in flight does not move them to another item.
        mAbHttpUtil.post(url, getUploadImageParams(position), new AbStringHttpResponseListener() {

            @Override
            public void onStart() {
                // The bar shows the remaining share, so a full bar at start means nothing has been
                // sent yet.
                pb_upload_progress.setProgress(100);
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    // If the marker is missing, substring(-1) throws, and the catch routes the
                    // reply to onFailure.
                    int index = content.indexOf("{\"response");
                    String str = content.substring(index);
                    image.setUpload(true);
                    Gson gson = new GsonBuilder().create();
                    JSONObject object = new JSONObject(str);
                    ModelUploadInfo uploadInfo = gson.fromJson(
                            object.getJSONObject("response").toString(), ModelUploadInfo.class);
                    // A reply without img_id (an error reply) is a failed upload.
                    if (uploadInfo.img_id == null) {
                        onFailure(statusCode, content, null);
                        return;
                    }

                    image.setImageId(uploadInfo.img_id);
                    image.setUpload(true);
                    image.setType(1);
                    // Redraws the grid; with type now 1, this cell is drawn by the server-image
                    // branch with the waiting or reviewed banner.
                    notifyDataSetChanged();

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    // Parse errors reuse the failure handler, so the user sees the same toast and
                    // the image becomes eligible to upload again.
                    onFailure(statusCode, content, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(statusCode, content, e);
                }
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                Toast.makeText(mContext, "网络不稳定，上传失败", Toast.LENGTH_SHORT).show();
                // Removing the image from uploadingImages and clearing its flag lets the next
                // bind, after positionList is cleared, start a new upload of it.
                uploadingImages.remove(image);
                image.setUpload(false);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // 进度条显示剩余比例，上传完成时为0
                int progress = (int) (100.0 - (bytesWritten * 100 * 1.0 / totalSize));
                pb_upload_progress.setProgress(progress);
                tv_upload_progress.setText((100 - progress) + "%");
                if (progress == 0) {
                    pb_upload_progress.setVisibility(View.INVISIBLE);
                    tv_upload_progress.setVisibility(View.INVISIBLE);
                    rl_wait.setVisibility(View.VISIBLE);
                    // Marked uploaded once all bytes are sent, before the server replies. A later
                    // failure clears this flag, so a later bind sends the image again.
                    image.setUpload(true);
                }
            }

        });
    }

    /**
     * Deletes only server-side or uploaded items. deleteEnable allows one request at a time and is
     * restored when the request fails, or in onSuccess while the index is still in range.
     */
    private class DeleteImageListener implements View.OnClickListener {

        /**
         * Fixed when the cell is bound and read when the button is tapped.
         */
        private int position;

        public DeleteImageListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            // Only images the server knows about, or whose bytes are all sent, are deleted
            // remotely; a tap on any other image does nothing.
            if (mList.get(position).getType() == 1 || mList.get(position).isUpload()) {
                if (deleteEnable) {
                    deleteNetImage(position);
                    // Set right after the request is posted, so further taps are ignored until a
                    // callback restores it.
                    deleteEnable = false;
                }
            }
        }

    }

    /**
     * 删除网络图片
     * 
     * @param position
     */
    private void deleteNetImage(final int position) {
        String url = Constant.BASE_URL + Constant.POST_DELETE_WORK;
        mAbHttpUtil.post(url, getDeleteHomeWorkParams(position), new AbStringHttpResponseListener() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // Any successful HTTP reply removes the item; the body is not read. Removal shifts
                // later items down by one, and the redraw gives their delete buttons the new
                // positions.
                if (position < mList.size()) {
                    deleteEnable = true;
                    mList.remove(position);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, String content, Throwable error) {
                super.onFailure(statusCode, content, error);
                deleteEnable = true;
            }

        });
    }

    /**
     * 上传图片接口json参数
     * 
     * @param position
     * @return
     */
    @SuppressWarnings("deprecation")
    private AbRequestParams getUploadImageParams(int position) {
        // TreeMap orders the keys, so the map handed to preparePostParam iterates alphabetically.
        Map<String, String> params = new TreeMap<String, String>();
        String token = LocalData.getInstance(mContext).getString("access_token");
        ModelUser user = LocalData.getInstance(mContext).getUser();
        params.put("access_token", token);
        params.put("client_id", "YOUR_CLIENT_ID");
        // The course, part and class ids are read from static fields of HomeworkImageActivity,
        // which must be set before any upload starts.
        params.put("course_id", HomeworkImageActivity.course_id);
        params.put("course_part_id", HomeworkImageActivity.node_id);
        params.put("class_id", HomeworkImageActivity.class_id);
        params.put("student_id", user.uid);
        params = ParamSignUtil.preparePostParam(params);
        AbRequestParams abParams = new AbRequestParams(params);
        String image_url = mList.get(position).getBigUrl().replace("file://", "");
        abParams.put("files", ImageUtil.convertSmallFile(image_url, mContext), "image/jpeg");
        return abParams;
    }

    /**
     * 删除图片接口json参数
     * 
     * @return
     */
    @SuppressWarnings("deprecation")
    public AbRequestParams getDeleteHomeWorkParams(int position) {
        Map<String, String> params = new TreeMap<String, String>();
        // The id comes from the item at the tapped position; for local images it is stored only
        // when the upload succeeds.
        String imageId = mList.get(position).getImageId();
        params.put("access_token", LocalData.getInstance(mContext).getString("access_token"));
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("img_id", imageId);
        params = ParamSignUtil.preparePostParam(params);
        AbRequestParams abParams = new AbRequestParams(params);
        return abParams;
    }

    /**
     * 回调监听接口
     */
    public interface onAddImageClickListener {

        void onClick();
    }

    /**
     * 回调监听初始化
     * 
     * @param addImageClickListener
     */
    public void setOnAddImageClickedListener(onAddImageClickListener addImageClickListener) {
        // Must be set before the add cell can be tapped; only one listener is kept, and a new call
        // replaces the old one.
        this.mAddImageClickListener = addImageClickListener;

    }

}
