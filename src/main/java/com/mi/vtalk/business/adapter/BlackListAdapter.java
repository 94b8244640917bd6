/*
 * Shows a list of users, each row holding a formatted name and a round avatar that ImageWorker
 * loads asynchronously. The user list and the image worker are set after construction.
 * setImageWorker must be called before any row with a user is drawn, because getView calls
 * mImageWorker directly. The row's text size and height are read from FontSizeUtils at the current
 * font setting, once for each adapter.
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

import com.mi.vtalk.business.cache.AvatarBmpCache;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;

import java.util.ArrayList;

public class BlackListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<User> mUserList;
    private ImageWorker mImageWorker;
    private AvatarBmpCache mAvatarBmpCache;
    
    /**
     * These are computed when the adapter is created, so a later font-size change only affects
     * adapters created after it.
     */
    private float TEXT_SIZE_B1_LEVEL1 = FontSizeUtils.getSize("font_size_level_1", "font_proposal_type_b1", TextSizeUtils.getFontSize());
    private float LIST_ITEM_HEIGHT_B1 = FontSizeUtils.getSize("list_height", "font_proposal_type_b1", TextSizeUtils.getFontSize());
    
    public BlackListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }
    
    public void setImageWorker(ImageWorker isWorker, AvatarBmpCache cache) {
        mImageWorker = isWorker;
        mAvatarBmpCache = cache;
    }
    
    /**
     * Keeps the caller's list itself rather than a copy. No refresh is triggered here, so the
     * caller has to call notifyDataSetChanged.
     */
    public void setUserList(ArrayList<User> userList) {
        mUserList = userList;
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemCount = getCount();
        // Positions at or past getCount() skip all setup and binding, and convertView is returned
        // as it came in.
        if(position < itemCount) {
            //初始化View
            if(convertView == null) {
                //布局填充
                convertView = mInflater.inflate(2130903123, null);
                
                //设置控件大小
                AbsListView.LayoutParams tmpLayoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
                // A view inflated with a null parent may carry no layout params. In that case new
                // params are made with full width and the configured row height.
                if (tmpLayoutParams != null) {
                    tmpLayoutParams.height = (int) LIST_ITEM_HEIGHT_B1;
                    
                } else {
                    tmpLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) LIST_ITEM_HEIGHT_B1);
                }                    
                convertView.setLayoutParams(tmpLayoutParams);
                
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView) convertView.findViewById(2131165245);
                viewHolder.name = (TextView) convertView.findViewById(2131165220);
                viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX,TEXT_SIZE_B1_LEVEL1);
                // The holder goes under a keyed tag because the plain tag is used for the User set
                // below.
                convertView.setTag(2130903123, viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag(2130903123);
            // Clearing the name and image first stops a recycled row from still showing the
            // previous user when this position holds null.
            resetViewHolder(viewHolder);
            
            User user = (User) getItem(position);
            convertView.setTag(user);
            if(user != null) {
                viewHolder.name.setText(VTPhoneNumUtils.formatPhoneNum(user.getName()));
                // Any load still pending for this ImageView is cancelled, so an older request
                // can't finish later and overwrite the new avatar.
                mImageWorker.cancel(viewHolder.avatar);
                
                UserAvatarImage userAvatarImage = new UserAvatarImage(user);
                userAvatarImage.filter = new RoundAvatarFilter();
                // The placeholder comes from the worker's own avatarBmpCache, not from
                // mAvatarBmpCache.
                userAvatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(userAvatarImage, viewHolder.avatar);
            }
        }
        return convertView;
    }
    
    static void resetViewHolder(ViewHolder viewHolder) {
        viewHolder.name.setText("");
        viewHolder.avatar.setImageDrawable(null);
    }
    
    static class ViewHolder {
        public TextView name;
        public ImageView avatar;
    }
}
