/*
 * Base for chat row holders. initHolder finds the avatar, image, text, progress and failure views
 * in a row layout and stores them in protected fields, which subclasses fill for one message in
 * processView. The default processView, setDataChangeListener and setUploadPhotoPercentMap do
 * nothing, so subclasses override only what they use.
 */
package com.mi.vtalk.business.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.view.ChatListView;
import com.mi.vtalk.business.view.ImageWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkInfoBaseItem {

    protected ImageView mAvatarIv, mImgMsgView;

    protected TextView mProgressTv;

    protected TextView mTxtMsgView;

    protected TextView mFailureTv;

    /**
     * Must run before processView, because subclasses use these fields directly.
     */
    public void initHolder(View parentView) {
        mAvatarIv = (ImageView) parentView.findViewById(R.id.avatar_iv);
        mImgMsgView = (ImageView) parentView.findViewById(R.id.img_msg_view);
        mTxtMsgView = (TextView) parentView.findViewById(R.id.txt_msg_view);
        mProgressTv = (TextView) parentView.findViewById(R.id.upload_progress_tv);
        mFailureTv = (TextView) parentView.findViewById(R.id.failure_tv);
    }

    public void processView(Context context, ChatMessage chatMessage, Map<String,User> groupMemberHashMap, ArrayList<ChatMessage> _msgList, ImageWorker imageWorker, int position) {
    }

    public void setDataChangeListener(List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListeners) {

    }

    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> uploadPhotoPercentMap){

    }

}
