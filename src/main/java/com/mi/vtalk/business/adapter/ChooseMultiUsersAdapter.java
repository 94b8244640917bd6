/*
 * Backs a list where the user picks several contacts, up to a maximum, while members already in
 * the group are shown fixed and cannot be toggled. getView binds each row and draws one of four
 * selection states. Taps arrive through onItemClick on the row or through the per-row icon
 * listener, and both end in changeSeletedState. That method changes mSelectedUsers, tells the
 * optional OnChooseItemListener and redraws every row, because the limit-reached icon on
 * unselected rows depends on the total count. setMaxChoosed, setImageWorker and
 * setOriginGroupMembers should be called before the list is shown.
 */
package com.mi.vtalk.business.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.List;

public class ChooseMultiUsersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

  private static String TAG = "ChooseMultiUsersAdapter";
  /**
   * Fixed threshold compared against the size of the existing group in changeSeletedState,
   * separate from the per-call maximum in mMaxChoosedUsers.
   */
  private static final int DEFAULT_MAX_CHOOSED_USERS = 3;
  private ImageWorker mImageWorker;
  private AvatarBmpCache mAvatarBmpCache;
  private Activity mActivity;
  private LayoutInflater mInflater;
  private ArrayList<User> mUserList;
  private CharSequence[] mSearchKeyAry;
  private String mSearchKey;
  /**
   * Holds picked users in pick order; contains and remove rely on User.equals.
   */
  private ArrayList<User> mSelectedUsers = new ArrayList<User>();
  /**
   * VoIP IDs of users already in the group; their rows show a fixed icon and ignore taps.
   */
  private ArrayList<Long> mOriginGroupMembers = new ArrayList<Long>();
  /**
   * Starts at 0 until setMaxChoosed runs; at 0 every unselected row draws the limit-reached icon
   * and no user can be added.
   */
  private int mMaxChoosedUsers;

  /**
   * Called after a user is added (onChooseItem) or removed (onAntiChooseItem), before the list is
   * redrawn.
   */
  public interface OnChooseItemListener {

    void onChooseItem(User user);

    void onAntiChooseItem(User user);
  }

  public ChooseMultiUsersAdapter(Activity activity) {
    mActivity = activity;
    mInflater = LayoutInflater.from(activity);
  }

  public void setOriginGroupMembers(ArrayList<Long> originGroupMembers) {
    mOriginGroupMembers = originGroupMembers;
  }

  public void setSearchKey(String key) {
    mSearchKey = key;
    mSearchKeyAry = CommonUtils.getCharSequenceArray(mSearchKey);
  }

  public void setImageWorker(ImageWorker imageWorker, AvatarBmpCache avatarBmpCache) {
    mImageWorker = imageWorker;
    mAvatarBmpCache = avatarBmpCache;
  }

  public void setMaxChoosed(int max) {
    mMaxChoosedUsers = max;
  }

  public void setUserList(ArrayList<User> userList) {
    mUserList = userList;
    notifyDataSetChanged();
  }

  private OnChooseItemListener mOnChooseItemListener = null;

  public void setOnChooseItemListener(OnChooseItemListener onChooseItemListener) {
    mOnChooseItemListener = onChooseItemListener;
  }

  public List<User> getUserList() {
    return mUserList;
  }

  /**
   * Returns the adapter's own list, so changes the caller makes alter the selection without a
   * redraw.
   */
  public ArrayList<User> getSelectedUsers() {
    return mSelectedUsers;
  }

  @Override
  public int getCount() {
    return mUserList == null ? 0 : mUserList.size();
  }

  private float TEXT_SIZE_C1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1",
      "font_proposal_type_c1", TextSizeUtils.getFontSize());
  private float LIST_ITEM_HEIGHT_C1 = FontSizeUtils.getSize("list_height",
      "font_proposal_type_c1", TextSizeUtils.getFontSize());

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Only a freshly inflated row gets its height forced and a holder built; recycled rows keep
    // both.
    if (convertView == null) {
      convertView = mInflater.inflate(2130903074, null);
      AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
      if (layoutParams != null) {
        layoutParams.height = (int) LIST_ITEM_HEIGHT_C1;
      } else {
        layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            (int) LIST_ITEM_HEIGHT_C1);
      }
      convertView.setLayoutParams(layoutParams);
      ViewHolder holder = new ViewHolder();
      holder.avatar = (ImageView) convertView.findViewById(2131165245);
      holder.name = (TextView) convertView.findViewById(2131165220);
      holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_C1_LEVEL1);
      holder.selected = (ImageView) convertView.findViewById(2131165360);

      // The holder is stored under a resource-id key, leaving the plain tag free for the bound
      // User that onItemClick reads.
      convertView.setTag(2130903074, holder);
    }

    final ViewHolder holder = (ViewHolder) convertView
        .getTag(2130903074);
    // Clearing first keeps a recycled row from showing the previous user's name, avatar or icon
    // when this item is null.
    resetViewHolder(holder);

    final User user = (User) getItem(position);
    convertView.setTag(user);
    if (user != null) {
      // With no search key the raw name is shown after phone-number formatting; with a key, the
      // display name is shown with the matching parts highlighted.
      if (TextUtils.isEmpty(mSearchKey)) {
        holder.name.setText(VTPhoneNumUtils.formatPhoneNum(user.getName()));
      } else {
        CommonUtils
            .highlightKeyword(holder.name, user.getDisplayName(), mSearchKeyAry,
                mActivity.getResources().getColor(2131427471), true, true);
      }
      // Cancelling the pending load stops an earlier user's avatar from landing in this recycled
      // ImageView.
      mImageWorker.cancel(holder.avatar);
      UserAvatarImage avatarImage = new UserAvatarImage(user);
      avatarImage.filter = new RoundAvatarFilter();
      avatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
      mImageWorker.loadImage(avatarImage, holder.avatar);

      // An existing member gets a fixed icon and its click is cleared, because a recycled view may
      // still carry an old listener. Example: with max 3 and 3 picked, every other row that is not
      // a member shows the limit-reached icon.
      if (mOriginGroupMembers != null && mOriginGroupMembers.contains(user.getVoipID())) {
        holder.selected.setImageResource(2130837764);
        holder.selected.setOnClickListener(null);
      } else if (!mSelectedUsers.contains(user)) {
        if (mSelectedUsers.size() >= mMaxChoosedUsers) {
          holder.selected.setImageResource(2130837760);
        } else {
          holder.selected.setImageResource(2130837761);
        }
      } else {
        holder.selected.setImageResource(2130837763);
      }

      // Uses the same membership test, so the icon listener is attached only to rows that can be
      // toggled.
      if (mOriginGroupMembers == null || !mOriginGroupMembers.contains(user.getVoipID())) {
        holder.selected.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            changeSeletedState(user);
          }
        });
      }

    }
    return convertView;
  }

  @Override
  public Object getItem(int position) {
    return mUserList == null ? null : mUserList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  private void resetViewHolder(ViewHolder viewHolder) {
    viewHolder.avatar.setImageDrawable(null);
    viewHolder.name.setText("");
    viewHolder.selected.setImageResource(2130837762);
  }

  private static class ViewHolder {

    ImageView avatar;
    TextView name;
    ImageView selected;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The row tag set in getView identifies the user; existing group members are ignored here as
    // well.
    final User user = (User) v.getTag();
    if (user != null && (mOriginGroupMembers == null || !mOriginGroupMembers
        .contains(user.getVoipID()))) {
      changeSeletedState(user);
    }
  }

  /**
   * Removal is always allowed. Adding is refused with a toast when the existing group has more
   * than DEFAULT_MAX_CHOOSED_USERS members, or when mMaxChoosedUsers users are already picked; the
   * second toast puts the limit, e.g. 3, into its message. mOriginGroupMembers must be non-null
   * when adding.
   */
  public void changeSeletedState(User user) {
    if (mSelectedUsers.contains(user)) {
      mSelectedUsers.remove(user);
      if (mOnChooseItemListener != null) {
        mOnChooseItemListener.onAntiChooseItem(user);
      }
      // Redraws all rows so the limit-reached icons clear once a slot frees up.
      notifyDataSetChanged();
    } else {
      VoipLog.d(TAG, "mSelectedUsers.size()=" + mSelectedUsers.size()
          + ", DEFAULT_MAX_CHOOSED_USERS=" + DEFAULT_MAX_CHOOSED_USERS);
      if (mOriginGroupMembers.size() > DEFAULT_MAX_CHOOSED_USERS) {
        ToastUtils.showToast(GlobalData.app().getApplicationContext(),
            2131296587);
      } else if (mSelectedUsers.size() >= mMaxChoosedUsers) {
        ToastUtils
            .showToast(GlobalData.app().getApplicationContext(),
                String.format(GlobalData.app().getResources().getString(
                    2131296921), mMaxChoosedUsers));
      } else {
        VoipLog.d(TAG, "mSelectedUsers.add(user)");
        mSelectedUsers.add(user);
        if (mOnChooseItemListener != null) {
          mOnChooseItemListener.onChooseItem(user);
        }
        notifyDataSetChanged();
      }

    }
  }
}
