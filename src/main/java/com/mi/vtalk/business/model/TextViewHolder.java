/*
 * Fills a row for a text chat message. It hides the image, progress and failure views, shows the
 * first attachment's text at the user's chosen font size, and loads the sender's avatar as
 * PhotoViewHolder does. A long press opens a popup above the text with copy and delete entries.
 * Copy puts the text on the clipboard, and both entries close the popup. Upload listeners and
 * progress maps are ignored.
 */
package com.mi.vtalk.business.model;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.RoundAvatarWithPaddingFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.view.ChatListView;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextViewHolder extends TalkInfoBaseItem{

    private String TAG = "TextViewHolder";

    @Override
    public void processView(final Context context, ChatMessage chatMessage, Map<String,User> groupMemberHashMap, ArrayList<ChatMessage> msgList, ImageWorker imageWorker, int position) {
        VoipLog.d(TAG, "TextViewHolder processView");

        // Visibility is changed only after this guard, so an early return leaves the views as they
        // already were.
        if(chatMessage == null || imageWorker == null || context == null || msgList == null){
            return;
        }

        mImgMsgView.setVisibility(View.GONE);
        mProgressTv.setVisibility(View.GONE);
        mFailureTv.setVisibility(View.GONE);
        mTxtMsgView.setVisibility(View.VISIBLE);
        // getFirstContent() must not be null.
        mTxtMsgView.setText(chatMessage.getFirstContent().text);
        mTxtMsgView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                VoipLog.d(TAG,"mTxtMsgView onLongClick");
                showPopupWindow(context, view);
                // Returning true consumes the long press.
                return true;
            }
        });

        // Only the three known settings change the size; any other value keeps whatever size the
        // view already has.
        switch (TextSizeUtils.getFontSize()){
            case TextSizeUtils.fontSizeBig:
                mTxtMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources().getDimensionPixelSize(2131362151));
                break;

            case TextSizeUtils.fontSizeMiddle:
                mTxtMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources().getDimensionPixelSize(2131362144));
                break;

            case TextSizeUtils.fontSizeStandard:
                mTxtMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources().getDimensionPixelSize(2131362138));
                break;

            default:
                break;
        }


            // The avatar is skipped when there is no group map. Otherwise own messages use the
            // local user, and others come from the group map, then the user cache.
            if (groupMemberHashMap != null) {
            User user;
            if(VTAccountManager.getInstance().getVoipIdAsLong() != chatMessage.getSender()){
                user =groupMemberHashMap.get(String.valueOf(chatMessage.getSender()));
                if(user == null){
                    user = UserCache.getInstance().getUserByVoipIdOnlyInCache(chatMessage.getSender());
                }
            }else{
                user = VTAccountManager.getInstance().getMyInfoAsUser();
            }
            UserAvatarImage userAvatarImage = new UserAvatarImage(user);
            userAvatarImage.filter = new RoundAvatarWithPaddingFilter();
            userAvatarImage.loadingBitmap = imageWorker.avatarBmpCache.getDefaultLoadingBmp();
            imageWorker.loadImage(userAvatarImage, mAvatarIv);
        }
    }

    private void showPopupWindow(final Context context, final View anchorView){
        if(context == null || anchorView == null){
            return;
        }
        // The same height is used for the popup and for its upward offset below.
        int height = (int) context.getResources().getDimension(2131361812);
        View parent = LayoutInflater.from(context).inflate(2130903163,
                null, false);
        // The last argument makes the popup focusable.
        final PopupWindow popupWindow = new PopupWindow(parent, WindowManager.LayoutParams.WRAP_CONTENT, height,
                true);
        popupWindow.setTouchable(true);
        // Returning false leaves every touch to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The background is fully transparent, so only the inflated layout shows.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.del_msg:
                        popupWindow.dismiss();
                        break;
                    case R.id.copy_msg:
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            try {
                                // anchorView must be a TextView; a failed cast or clipboard call
                                // is caught and logged, and the popup still closes.
                                ClipData clip = ClipData.newPlainText(null, ((TextView) anchorView).getText());
                                clipboard.setPrimaryClip(clip);
                            } catch (Exception e) {
                                VoipLog.e(TAG, "setPrimaryClip failed, exception=" + e);
                            }
                        }
                        popupWindow.dismiss();
                        break;
                }
            }
        };
        parent.findViewById(R.id.copy_msg).setOnClickListener(listener);
        parent.findViewById(R.id.del_msg).setOnClickListener(listener);

        // The offset of -(height + anchor height) moves the popup from below the anchor to just
        // above it; for example, a 40 px popup on a 60 px text gets -100.
        popupWindow.showAsDropDown(anchorView, 0, -height-anchorView.getHeight());
    }

    /**
     * Text rows keep no upload listeners.
     */
    @Override
    public void setDataChangeListener(List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListeners) {
    }

    /**
     * Text rows have no upload progress.
     */
    @Override
    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> uploadPhotoPercentMap) {
    }

}
