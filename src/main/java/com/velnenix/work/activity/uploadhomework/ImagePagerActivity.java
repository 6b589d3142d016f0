/*
 * Full-screen pager over the TotalImage list passed in the "image_list" extra, starting at
 * "image_position". The title shows the 1-based page and the total and is rebuilt on each page
 * change. Tapping any image toggles the shared title bar. Only the current page index is saved
 * across recreation; the adapter saves nothing.
 */
package com.velnenix.work.activity.uploadhomework;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velnenix.work.R;
import com.velnenix.work.activity.BaseActivity;
import com.velnenix.work.model.TotalImage;
import com.velnenix.work.view.ViewPagerFixed;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片预览相关的页面
 */
public class ImagePagerActivity extends BaseActivity {

  private static final String STATE_POSITION = "STATE_POSITION";
  private ViewPagerFixed pager;
  private int pagerPosition;
  /**
   * options is assigned after initViews sets the adapter and is used only for type 1 pages.
   */
  private ImageLoader imageLoader = ImageLoader.getInstance();
  private DisplayImageOptions options;
  private ArrayList<TotalImage> imageUrlList;
  /**
   * Shared by all pages, so a tap on any page flips the same title bar state.
   */
  private boolean titleVisible = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
    if (savedInstanceState != null) {
      pagerPosition = savedInstanceState.getInt(STATE_POSITION);
      // Runs after initViews has already moved to the intent's position, so a saved position takes
      // precedence.
      pager.setCurrentItem(pagerPosition);
    }
    options =
        new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
            .showImageOnFail(R.drawable.ic_launcher).resetViewBeforeLoading(true).cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new FadeInBitmapDisplayer(300)).build();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(STATE_POSITION, pager.getCurrentItem());
  }

  @Override
  public void initViews() {
    Bundle bundle = getIntent().getExtras();
    imageUrlList = bundle.getParcelableArrayList("image_list");
    pagerPosition = bundle.getInt("image_position", 0);
    pager = (ViewPagerFixed) findViewById(R.id.pager);
    pager.setAdapter(new ImagePagerAdapter(imageUrlList));
    pager.setCurrentItem(pagerPosition);
    setTitle("预览", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    }, pagerPosition + 1 + "/" + imageUrlList.size(), null, null);
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int pos) {
        setTitle("预览", new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        }, pos + 1 + "/" + imageUrlList.size(), null, null);
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageScrollStateChanged(int arg0) {
      }

    });

  }

  @Override
  public int getMainContentLayout() {
    return R.layout.activity_image_pager;
  }

  private class ImagePagerAdapter extends PagerAdapter {

    private ArrayList<TotalImage> mList;
    private LayoutInflater inflater;

    ImagePagerAdapter(ArrayList<TotalImage> images) {
      this.mList = images;
      inflater = getLayoutInflater();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public void finishUpdate(View container) {}

    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
      View imageLayout = inflater.inflate(R.layout.item_viewpager_image, view, false);
      PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
      final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
      // Type 0 items are local files, loaded from the thumbnail URL with the loader's default
      // options and no spinner. Other types load the big URL with options and a listener that
      // drives the spinner.
      if (mList.get(position).getType() == 0) {
        ImageLoader.getInstance().displayImage(mList.get(position).getThumbnailUrl(), imageView);
      } else {
        imageLoader.displayImage(mList.get(position).getBigUrl(), imageView, options,
            new SimpleImageLoadingListener() {
              @Override
              public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
              }

              @Override
              public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // A failed load shows a toast, and the options put the ic_launcher drawable in the
                // view.
                Toast.makeText(ImagePagerActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
                spinner.setVisibility(View.GONE);
              }

              @Override
              public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);
              }
            });
      }

      imageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

        @Override
        public void onViewTap(View view, float x, float y) {
          if (titleVisible) {
            rl_titleBar.setVisibility(View.GONE);
            titleVisible = false;
          } else {
            rl_titleBar.setVisibility(View.VISIBLE);
            titleVisible = true;
          }
        }
      });
      // The inflated layout is both added to the container and returned as the page key, which is
      // why isViewFromObject can compare by equality and destroyItem can remove it directly.
      view.addView(imageLayout, 0);
      return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
      // Returning null leaves state saving to the activity, which keeps only the current index
      // under STATE_POSITION.
      return null;
    }

    @Override
    public void startUpdate(View container) {}

  }

}
