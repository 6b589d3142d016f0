/*
 * Shows a grid of album images for picking, led by three invisible spacer cells, so adapter
 * position p from 3 upward maps to image p - 3 in the model list. Tapping an image flips its
 * model's select flag, swaps the cover drawable, and adds or removes its URL in a selected list.
 * After each change, the list size is pushed through a java.util.Observable that callers get from
 * getNumberObservable. Later binds read the model flags to redraw covers, while
 * getSelectedImageList hands out the URL list itself.
 */
package com.velnenix.work.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnenix.work.R;
import com.velnenix.work.model.AlbumnImageModel;
import com.velnenix.work.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 要选择图片的适配器
 * 前3个item是隐藏的占位视图
 */
public class AlbumnAdapter extends BaseAdapter {

    /**
     * Backing image models; the adapter reads and flips their select flags but never adds or
     * removes entries, so the list size drives getCount directly.
     */
    private List<AlbumnImageModel> mImageUrls;
    private Context mContext;
    private DisplayImageOptions options;
    private int count = 0;
    /**
     * URLs of chosen images in tap order; removal goes by URL string, so List.remove(Object) drops
     * the first equal entry.
     */
    private ArrayList<String> mSelectedImageList = new ArrayList<>();
    private NumberObservable mNumberObservable;

    public AlbumnAdapter(Context context, List<AlbumnImageModel> urls) {
        this.mContext = context;
        this.mImageUrls = urls;

        prepareOptions();
        mNumberObservable = new NumberObservable();
    }

    private void prepareOptions() {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.outWidth = 480;
        newOpts.outHeight = 320;

        // Empty URIs and failed loads both fall back to ic_launcher; bitmaps are cached in memory
        // and on disc, scaled exactly to the view, and decoded as RGB_565, which uses two bytes
        // per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).decodingOptions(newOpts)
                .build();
    }

    /**
     * An empty model list still yields 3, so the grid then holds only the spacers.
     */
    @Override
    public int getCount() {
        // 前3个item是占位的空白视图,故多3个
        return mImageUrls.size() + 3;
    }

    @Override
    public Object getItem(int position) {
        // The spacers have no item and return null.
        return position < 3 ? null : mImageUrls.get(position - 3);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Spacers are rebuilt on every call and carry no tag, which the getTag check below relies
        // on.
        if (position < 3) {

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The spacer is full width and 40 dip tall, converted to pixels by dip2px; INVISIBLE
            // rather than GONE keeps that space reserved above the images.
            params.height = DensityUtil.dip2px(mContext, 40);
            View view = new View(mContext);
            view.setLayoutParams(params);
            // 前3条是占位的,隐藏起来
            view.setVisibility(View.INVISIBLE);

            return view;

        } else {

            final ImageHolder holder;
            // A recycled view without a tag is a spacer, so a fresh image cell is inflated
            // instead; only inflated cells get an ImageHolder tag.
            if (convertView == null || convertView.getTag() == null) {

                holder = new ImageHolder();

                // The context is cast to Activity to reach its inflater, so an adapter built with
                // any other Context throws ClassCastException here.
                convertView = ((Activity) mContext).getLayoutInflater().inflate(
                        R.layout.item_grid_image, parent, false);

                holder.ivImage = (ImageView) convertView
                        .findViewById(R.id.iv_image);

                holder.ivCover = (ImageView) convertView
                        .findViewById(R.id.iv_cover);

                // 设置宽度
                int width = DensityUtil.getWidthInDp(mContext);
                // Cell side in dp is the width value less 25, split three ways by integer
                // division: for 360 this gives 335 / 3 = 111, which dip2px turns into pixels for
                // both width and height so each image is square.
                int w = (width - 25) / 3;

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        DensityUtil.dip2px(mContext, w),
                        DensityUtil.dip2px(mContext, w));

                holder.ivImage.setLayoutParams(layoutParams);

                convertView.setTag(holder);

            } else {

                holder = (ImageHolder) convertView.getTag();
            }

            if (position == 0 && count == 0) {
                ImageLoader.getInstance().displayImage(
                        mImageUrls.get(position - 3).getUrl(), holder.ivImage,
                        options, null);

                if (mImageUrls.get(position).isSelect()) {
                    holder.ivCover.setImageResource(R.drawable.albumn_selected);
                } else {
                    holder.ivCover.setImageResource(R.drawable.albumn_normal);
                }

                final ImageView ivCover = holder.ivCover;

                holder.ivImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!mImageUrls.get(position - 3).isSelect()) {
                            ivCover.setImageResource(R.drawable.albumn_selected);
                            // 选中图片
                            mSelectedImageList.add(mImageUrls.get(position - 3).getUrl());

                            mNumberObservable.setNumber(mSelectedImageList.size());

                            mImageUrls.get(position - 3).setSelect(true);
                        } else {
                            ivCover.setImageResource(R.drawable.albumn_normal);
                            // 移除之前选中的图片
                            mSelectedImageList.remove(mImageUrls.get(
                                    position - 3).getUrl());
                            mNumberObservable.setNumber(mSelectedImageList.size());
                            mImageUrls.get(position - 3).setSelect(false);
                        }
                    }
                });

                count++;

            } else if (position == 0 && count > 0) {
                System.out.println("postion=" + position + ":count=" + count);
            } else {
                // Binding runs on every call, recycled or not, so a reused cell gets the image,
                // cover and click handler of its new position.
                ImageLoader.getInstance().displayImage(
                        mImageUrls.get(position - 3).getUrl(), holder.ivImage,
                        options, null);

                // The cover is set from the model flag in both branches because a recycled cell
                // still shows its previous item's cover.
                if (mImageUrls.get(position - 3).isSelect()) {
                    holder.ivCover.setImageResource(R.drawable.albumn_selected);
                } else {
                    holder.ivCover.setImageResource(R.drawable.albumn_normal);
                }

                final ImageView ivCover = holder.ivCover;

                holder.ivImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!mImageUrls.get(position - 3).isSelect()) {

                            // Selection is capped at 9: with 9 URLs already held, a tap only shows
                            // a toast and leaves the flag, cover and list unchanged.
                            if (mSelectedImageList.size() < 9) {

                                ivCover.setImageResource(R.drawable.albumn_selected);
                                // 选中图片
                                mSelectedImageList.add(mImageUrls.get(position - 3).getUrl());

                                mNumberObservable.setNumber(mSelectedImageList.size());

                                mImageUrls.get(position - 3).setSelect(true);

                            } else {
                                Toast.makeText(mContext, "一次最多9张", Toast.LENGTH_SHORT).show();

                            }


                        } else {

                            // Unselecting has no cap check, so the count can always drop; the
                            // model flag is cleared so later binds draw the normal cover.
                            ivCover.setImageResource(R.drawable.albumn_normal);
                            // 移除之前选中的图片
                            mSelectedImageList.remove(mImageUrls.get(
                                    position - 3).getUrl());
                            mNumberObservable.setNumber(mSelectedImageList.size());
                            mImageUrls.get(position - 3).setSelect(false);
                        }
                    }
                });
                count = 0;
            }

            return convertView;
        }
    }

    /**
     * 获取相册观察者
     *
     * @return 选中数量的被观察者
     */
    public Observable getNumberObservable() {
        // The returned object passes the current selection count as an Integer to each registered
        // observer's update.
        return mNumberObservable;
    }

    /**
     * 图片及其覆盖层
     */
    class ImageHolder {
        ImageView ivImage;
        ImageView ivCover;
    }

    /**
     * Publishes the selection size; setChanged must come before notifyObservers because
     * java.util.Observable skips notification while its changed flag is clear.
     */
    class NumberObservable extends Observable {
        private int number;

        public void setNumber(int number) {
            this.number = number;
            notice();
        }

        private void notice() {
            setChanged();
            notifyObservers(number);
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so later taps keep changing what the
     * caller holds.
     */
    public ArrayList<String> getSelectedImageList() {
        return mSelectedImageList;
    }
}
