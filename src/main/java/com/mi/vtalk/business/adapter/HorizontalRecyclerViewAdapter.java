/*
 * Feeds a horizontal strip of thumbnails from image file paths and tracks which paths are picked,
 * up to mMaxSelectedCount. onBindViewHolder sizes each cell, draws the picked or unpicked icon and
 * mask, and starts an async thumbnail load. Item taps are only reported to the listener, which is
 * expected to call selectPhoto to toggle a path. selectPhoto and clearSelectedSet change
 * selectedSet and redraw all cells, while setDataSet and setSelectedSet swap lists without a
 * redraw.
 */
package com.mi.vtalk.business.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.ImageUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.ThumbnailImage;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.util.ArrayList;

/**
 * 水平Recycler view adapter
 */

public class HorizontalRecyclerViewAdapter extends
    RecyclerView.Adapter<HorizontalRecyclerViewAdapter.ViewHolder> {

  private Activity mContext;
  private LayoutInflater mInflater;

  private ImageWorker mImageWorker;
  private ArrayList<String> mAllImagePath;
  private int mImageSize;
  /**
   * Picked paths in pick order; a path counts as picked by string equality.
   */
  private ArrayList<String> selectedSet = new ArrayList<String>();
  private OnRecyclerViewItemClickListener mOnItemClickListener = null;
  private int mMaxSelectedCount;
  private boolean gifSizeLimit;

  public HorizontalRecyclerViewAdapter(Activity context, ImageWorker imageWorker) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mImageWorker = imageWorker;
    // Square cell edge in pixels, from 143.33 dp, also used as the thumbnail decode size.
    mImageSize = DisplayUtils.dip2px(143.33f);
    // Cap on picked paths; gifSizeLimit switches on the GIF size check in selectPhoto.
    mMaxSelectedCount = 6;
    gifSizeLimit = false;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    public ImageView picture;
    public ImageView chooseBtn;
    public View maskCover;

    public ViewHolder(View view) {
      super(view);
      picture = (ImageView) view.findViewById(2131165549);
      maskCover = view.findViewById(2131165239);
      chooseBtn = (ImageView) view.findViewById(2131165550);
    }
  }

  public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
    mOnItemClickListener = listener;
  }

  public void setDataSet(ArrayList<String> allImageData) {
    mAllImagePath = allImageData;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = mInflater.inflate(2130903121, null);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
    // 设置图片宽高
    ViewGroup.LayoutParams para = viewHolder.picture.getLayoutParams();
    // Picture and mask share one params object, so the mask covers exactly the square thumbnail.
    para.height = mImageSize;
    para.width = mImageSize;
    viewHolder.picture.setLayoutParams(para);
    viewHolder.maskCover.setLayoutParams(para);

    final String path = mAllImagePath.get(position);

    VoipLog.d("HorizontalRecyclerViewAdapter", "onBindViewHolder path = " + path
        + " position = " + position);
    // The listener captures this bind's position and path, and it is replaced each time the holder
    // is reused.
    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mOnItemClickListener != null) {
          mOnItemClickListener.onItemClick(v, position, path);
        }
      }
    });

    if (selectedSet.contains(path)) {
      viewHolder.chooseBtn
          .setImageDrawable(mContext.getResources().getDrawable(2130837763));
      viewHolder.maskCover.setVisibility(View.VISIBLE);
    } else {
      viewHolder.chooseBtn
          .setImageDrawable(mContext.getResources().getDrawable(2130837765));
      viewHolder.maskCover.setVisibility(View.GONE);
    }

    final ThumbnailImage thumbnailImage = new ThumbnailImage(path, mImageSize, mImageSize);
    thumbnailImage.setCompletedListener(new ThumbnailImage.CompletedListener() {
      @Override
      public void onComplete(ImageView view, Bitmap bmp) {
        // CENTER_CROP is applied only once the bitmap arrives, so the loading image keeps its own
        // scaling.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
    });

    // Cancels any pending load for this recycled ImageView before starting the new one.
    mImageWorker.cancel(viewHolder.picture);
    // 加上loading图片
    thumbnailImage.loadingImage = ((BitmapDrawable) GlobalData.app().getResources().
        getDrawable(2130837757)).getBitmap();

    mImageWorker.loadImage(thumbnailImage, viewHolder.picture);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getItemCount() {
    return mAllImagePath == null ? 0 : mAllImagePath.size();
  }

  /**
   * Toggles a path. Unpicking always works. Picking is refused with a dialog once
   * mMaxSelectedCount paths are held (6 from the constructor, shown in the message). It is also
   * refused with a toast when the GIF check is on and the file exceeds the size limit.
   */
  public void selectPhoto(String path) {
    VoipLog.d("HorizontalRecyclerViewAdapter", "selectPhoto path = " + path);
    if (selectedSet.contains(path)) {
      selectedSet.remove(path);
    } else {
      if (selectedSet.size() >= mMaxSelectedCount) {
        DialogUtils.showNormalDialog(mContext, "",
            mContext.getString(2131296774, mMaxSelectedCount),
            2131296508, 0, null, null);
        return;
      }

      if (gifSizeLimit && ImageUtils.isGIFSizeExceed(mContext, Uri.fromFile(new File(path)))) {
        ToastUtils.showToast(mContext, mContext.getString(2131296538, 8));
        return;
      }

      selectedSet.add(path);
    }
    notifyDataSetChanged();
  }

  public void clearSelectedSet() {
    selectedSet.clear();
    notifyDataSetChanged();
  }

  public ArrayList<String> getSelectedSet() {
    return selectedSet;
  }

  /**
   * Adopts the caller's list as the live selection and does not redraw; callers must notify.
   */
  public void setSelectedSet(ArrayList<String> selectedPaths) {
    selectedSet = selectedPaths;
  }

  public interface OnRecyclerViewItemClickListener {

    void onItemClick(View view, int position, String path);
  }
}
