/*
 * Lists InterceptThread records; each row shows the target user's formatted name, a formatted time
 * and a round avatar. Rows are recycled through a holder in a keyed view tag, and the divider is
 * hidden under the last row only. setInterceptThreadList swaps the data without redrawing, and
 * setImageWorker must be called before rows are drawn.
 */
package com.mi.vtalk.business.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.database.pojo.InterceptThread;
import com.mi.vtalk.business.utils.DateTimeUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;

import java.util.ArrayList;

public class InterceptListAdapter extends BaseAdapter {

  private LayoutInflater mInflater;
  private ImageWorker mImageWorker;
  private AvatarBmpCache mAvatarBmpCache;
  private ArrayList<InterceptThread> mInterceptThreadList;

  public InterceptListAdapter(Context context) {
    mInflater = LayoutInflater.from(context);
  }

  public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache) {
    mImageWorker = imageWorker;
    mAvatarBmpCache = avatarBmpCache;
  }

  public void setInterceptThreadList(ArrayList<InterceptThread> interceptThreadList) {
    mInterceptThreadList = interceptThreadList;
  }

  @Override
  public int getCount() {
    return mInterceptThreadList == null ? 0 : mInterceptThreadList.size();
  }

  @Override
  public Object getItem(int position) {
    return mInterceptThreadList == null ? null : mInterceptThreadList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Name and time both use this b1 level-1 size; it and the row height are read once per adapter
   * instance.
   */
  private float TEXT_SIZE_B1 = FontSizeUtils.getSize("font_size_level_1",
      "font_proposal_type_b1", TextSizeUtils.getFontSize());
  private float LIST_ITEM_HEIGHT_B1 = FontSizeUtils.getSize("list_height",
      "font_proposal_type_b1", TextSizeUtils.getFontSize());

  @Override
  public View getView(int position, View convertView, ViewGroup viewGroup) {
    // Positions past the count return convertView without binding.
    if (position < getCount()) {
      if (convertView == null) {
        convertView = mInflater.inflate(2130903123,
            null);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) convertView.findViewById(2131165245);
        holder.time = (TextView) convertView.findViewById(2131165560);
        holder.name = (TextView) convertView.findViewById(2131165220);
        holder.line = convertView.findViewById(2131165355);
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        holder.time.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1);

        // The height is forced only when the row is first inflated; recycled rows keep it.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
        if (layoutParams != null) {
          layoutParams.height = (int) LIST_ITEM_HEIGHT_B1;
        } else {
          layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
              (int) LIST_ITEM_HEIGHT_B1);
        }

        convertView.setLayoutParams(layoutParams);
        // The keyed tag holds the holder, and the plain tag carries the bound InterceptThread.
        convertView.setTag(2130903123, holder);
      }

      final ViewHolder holder = (ViewHolder) convertView
          .getTag(2130903123);

      // Resets the divider to VISIBLE, which is needed because a view recycled from the last row
      // had it hidden.
      resetViewHolder(holder);

      InterceptThread interceptThread = (InterceptThread) getItem(position);
      convertView.setTag(interceptThread);
      if (interceptThread != null) {
        // Only the last row hides its divider; with 5 threads, that is position 4.
        if (position == getCount() - 1) {
          holder.line.setVisibility(View.GONE);
        }
        // getTargetUser must be non-null here, since both the name and the avatar come from it.
        holder.name.setText(VTPhoneNumUtils.formatPhoneNum(interceptThread.getTargetUser()
            .getName()));

        holder.time.setText(DateTimeUtils.formatTimeString(GlobalData.app(),
            interceptThread.getTime()));

        // Cancelling the pending load stops a previous thread's avatar from landing in this
        // recycled view.
        mImageWorker.cancel(holder.avatar);
        UserAvatarImage avatarImage = new UserAvatarImage(interceptThread.getTargetUser());
        avatarImage.filter = new RoundAvatarFilter();
        avatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
        mImageWorker.loadImage(avatarImage, holder.avatar);
      }
    }

    return convertView;
  }


  static class ViewHolder {

    public ImageView avatar;
    public TextView name;
    public TextView time;
    public View line;
  }


  static void resetViewHolder(ViewHolder viewHolder) {
    viewHolder.name.setText("");
    viewHolder.time.setText("");
    viewHolder.avatar.setImageDrawable(null);
    viewHolder.line.setVisibility(View.VISIBLE);
  }
}
