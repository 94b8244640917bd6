/*
 * Shows contacts with avatars in two modes, chosen by whether a search key is set. With no key,
 * each bound row records the uppercased first letter of the display name in mIndex. With a key,
 * the matching parts of the name are highlighted and a separator marks where the list moves from
 * one user type to another. Rows are recycled through a holder kept in a keyed view tag. Avatars
 * load asynchronously through the ImageWorker passed to setImageWorker, which must be set before
 * rows are drawn.
 */
package com.mi.vtalk.business.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.pinyin.PinyinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter {

  private Activity mActivity;
  private LayoutInflater mInflater;
  private ImageWorker mImageWorker;
  private AvatarBmpCache mAvatarBmpCache;
  private ArrayList<User> mUserList;
  private CharSequence[] mSearchKeyAry;
  private String mSearchKey;
  /**
   * Maps row position to its uppercase index letter; filled only when no search key is set.
   */
  private Map<Integer, String> mIndex = new HashMap<Integer, String>();

  public ContactListAdapter(Activity activity) {
    mActivity = activity;
    mInflater = LayoutInflater.from(activity);
  }

  /**
   * Replaces the list and redraws; setUserList below replaces it without redrawing, so its caller
   * must notify.
   */
  public void setResultList(ArrayList<User> userList) {
    mUserList = userList;
    notifyDataSetChanged();
  }

  public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache) {
    mImageWorker = imageWorker;
    mAvatarBmpCache = avatarBmpCache;
  }

  public void setSearchKey(String key) {
    mSearchKey = key;
    mSearchKeyAry = CommonUtils.getCharSequenceArray(mSearchKey);
  }

  public void setUserList(ArrayList<User> userList) {
    mUserList = userList;
  }

  public ArrayList<User> getUserList() {
    return mUserList;
  }

  @Override
  public int getCount() {
    return mUserList == null ? 0 : mUserList.size();
  }

  @Override
  public Object getItem(int position) {
    return mUserList == null ? null : mUserList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Read once per adapter instance from the b1 size proposal for the current font setting.
   */
  private float TEXT_SIZE_B1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1",
      "font_proposal_type_b1", TextSizeUtils.getFontSize());
  private float LIST_ITEM_HEIGHT_B1 = FontSizeUtils.getSize("list_height",
      "font_proposal_type_b1", TextSizeUtils.getFontSize());

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Positions at or past the count skip binding and return convertView as given.
    if (position < getCount()) {
      mIndex.clear();
      if (convertView == null) {
        convertView = mInflater
            .inflate(2130903089, null);
        // The fixed height goes on an inner view inside a RelativeLayout, not on the row root.
        View tempView = convertView.findViewById(2131165431);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tempView
            .getLayoutParams();
        if (layoutParams != null) {
          layoutParams.height = (int) LIST_ITEM_HEIGHT_B1;
        } else {
          layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
              (int) LIST_ITEM_HEIGHT_B1);
        }
        tempView.setLayoutParams(layoutParams);
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) convertView.findViewById(2131165245);
        holder.name = (TextView) convertView.findViewById(2131165220);
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_B1_LEVEL1);
        holder.separateView = convertView.findViewById(2131165430);

        // The keyed tag holds the holder, so the plain tag can carry the bound User.
        convertView.setTag(2130903089, holder);
      }

      final ViewHolder holder = (ViewHolder) convertView
          .getTag(2130903089);
      // Resets the separator to GONE, so it appears only where the rules below turn it on for this
      // bind.
      resetViewHolder(holder);

      User user = (User) getItem(position);
      convertView.setTag(user);
      if (user != null) {

        if (TextUtils.isEmpty(mSearchKey)) {
          char ch = PinyinUtils.getFirstLetterByName(user.getDisplayName());
          mIndex.put(position, String.valueOf(ch).toUpperCase());
          holder.name.setText(user.getDisplayName());
        } else {
          // In search results the first row gets the separator when its type is 1. A later row
          // gets it when the row above has type 2 and a different type. Example: types 2, 2, 1 put
          // it above the third row only.
          if (position == 0) {
            if (user.getType() == 1) {
              holder.separateView.setVisibility(View.VISIBLE);
            }
          } else {//查看前一个用户是注册用户，还是非注册用户
            User tempUser = (User) getItem(position - 1);
            if (tempUser != null && tempUser.getType() != user.getType() &&
                tempUser.getType() == 2) {
              holder.separateView.setVisibility(View.VISIBLE);
            }
          }

          CommonUtils
              .highlightKeyword(holder.name, user.getDisplayName(), mSearchKeyAry,
                  mActivity.getResources().getColor(2131427471), true, true);
        }
        // Cancelling first stops a slow load for the previous user from overwriting this avatar.
        mImageWorker.cancel(holder.avatar);
        UserAvatarImage avatarImage = new UserAvatarImage(user);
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
    public View separateView;
  }


  static void resetViewHolder(ViewHolder viewHolder) {
    viewHolder.name.setText("");
    viewHolder.avatar.setImageDrawable(null);
    viewHolder.separateView.setVisibility(View.GONE);
  }

}
