/*
 * Feeds a list view with chat messages kept in ascending sent-time order, drawing each row as a
 * MessageListItem. setMsgList replaces the whole list, sorts it with mComparator and refreshes the
 * view. For each row, getView decides whether a timestamp shows and records the row/message
 * pairing in the two maps shared through AttachmentUtils. It then binds the row and sends avatar
 * clicks to the listener given to setClickAvatarListener. The host fragment, image worker and
 * blank-area click listener come from the constructor and are handed to every row it draws.
 */
package com.mi.vtalk.business.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.chat.MessageViewCache;
import com.mi.vtalk.controller.CallStateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaseMessageListAdapter extends BaseAdapter {

    private ImageWorker mImgWorker;
    private Activity mAct;

    private LayoutInflater mInflater;
    //数据：当前所有的聊天消息
    private List<ChatMessage> mMsgList = new ArrayList<ChatMessage>();
    //当前所有的照片消息
    private List<ChatMessage> mPhotoList = new ArrayList<ChatMessage>();

    private MessageViewCache mMessageViewCache;

    private Fragment hostFragment;
    private View.OnClickListener blankAreaOnClickListener;
    //点击头像的回调
    private clickAvatarListener mClickAvatarListener;

    public BaseMessageListAdapter(
            ImageWorker imgWorker,
            Activity act,
            Fragment fg,
            View.OnClickListener onClickListener) {
        initBaseMessageListAdapter(imgWorker, act, fg);
        blankAreaOnClickListener = onClickListener;
    }

    /**
     * The inflater is built from the application context returned by GlobalData, not from act.
     */
    private void initBaseMessageListAdapter(ImageWorker imgWorker, Activity act, Fragment fg) {
        mMessageViewCache = new MessageViewCache();
        mImgWorker = imgWorker;
        mInflater = LayoutInflater.from(GlobalData.app());
        mAct = act;
        hostFragment = fg;
    }

    public void setClickAvatarListener(clickAvatarListener listener) {
        mClickAvatarListener = listener;
    }

    public interface clickAvatarListener {
        void clickAvatar(Long contractUid, int buddyType);
    }

    /**
     * A null collection is ignored and leaves the list and the view as they were. Otherwise the
     * elements are copied into the adapter's own list, so later changes to the caller's collection
     * show up only after the next call.
     */
    public void setMsgList(Collection<ChatMessage> list) {
        if (list != null) {
            mMsgList.clear();
            mMsgList.addAll(list);
            Collections.sort(mMsgList, mComparator);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip both sorting and
     * notifyDataSetChanged.
     */
    public List<ChatMessage> getMsgList() {
        return mMsgList;
    }

    public MessageViewCache getMessageViewCache() { return mMessageViewCache; }

    /**
     * Sorts by sent time, oldest first, so times 2000 and 1000 become 1000, 2000. Equal times
     * compare as 0, and because Collections.sort is stable such messages keep their input order.
     */
    private Comparator<ChatMessage> mComparator = new Comparator<ChatMessage>() {
        public int compare(ChatMessage object1, ChatMessage object2) {
            return object1.getSentTime() > object2.getSentTime() ? 1 :
                    (object1.getSentTime() < object2.getSentTime()) ? -1 :
                            0;
        }
    };

    public int getCount() {
        return mMsgList != null ? mMsgList.size() : 0;
    }

    public Object getItem(int position) {
        return mMsgList != null ? mMsgList.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled convertView is reused as is; whatever is inflated or recycled must be a
        // MessageListItem, or the cast below throws.
        View v = (convertView == null) ?
                mInflater.inflate(2130903149, null) : convertView;

        ChatMessage msg = mMsgList.get(position);
        final MessageListItem baseMessageListItem =
                ((MessageListItem) v);

        baseMessageListItem.setOnClickListener(blankAreaOnClickListener);
        baseMessageListItem.setHostFragment(hostFragment);

        // A type-6 message in the last row hides its timestamp while CallStateManager reports an
        // invitation in progress, or a single or group speaking session with the message's target.
        // Apart from that case, the first row always shows a timestamp. Any other row compares its
        // sent time with the previous row: a gap of 200000 ms hides the timestamp, while 300000 ms
        // or more shows it.
        if (msg.getMsgType() == 6 && (position == this.getCount() - 1)
                && (CallStateManager.getsInstance().isInvitingProcess() ||
                CallStateManager.getsInstance().isSpeaking(msg.getTarget()) ||
                CallStateManager.getsInstance().isGroupSpeaking(msg.getTarget()))) {
            msg.isShowTimeStamp = false;
        } else if (position == 0) {
            msg.isShowTimeStamp = true;
        } else {
            ChatMessage preMsg = mMsgList.get(position - 1);
            // 与上一条消息间隔小于5分钟时不显示时间戳
            if (msg.getSentTime() - preMsg.getSentTime() < 300000L) {
                msg.isShowTimeStamp = false;
            } else {
                msg.isShowTimeStamp = true;
            }
        }

        baseMessageListItem.setAdapterAndInflater(this, mInflater);

        // 第一次：无需删除对列中已有的对应
        // 第n次：通过某种方式找到列表中上次的对应项，删除。重新填写对应项
        if (AttachmentUtils.item2Message.containsKey(baseMessageListItem)) {
            ChatMessage delMsg = AttachmentUtils.item2Message.get(baseMessageListItem);
            if (delMsg != null && AttachmentUtils.message2Item.containsKey(delMsg)) {
                AttachmentUtils.message2Item.remove(delMsg);
            }
        }
        // 添加对应项
        AttachmentUtils.message2Item.put(msg, baseMessageListItem);
        AttachmentUtils.item2Message.put(baseMessageListItem, msg);

        baseMessageListItem.bindView(mMsgList, msg, mImgWorker);

        // 类型为6的消息不设置头像点击
        if (msg.getMsgType() != 6) {
            ImageView avatarIv = baseMessageListItem.getAvatarIv();
            avatarIv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The click goes through only for inbound messages and not during a fast
                    // double click. It uses the msg of this getView call, because each bind of a
                    // recycled row replaces the listener.
                    if (!CommonUtils.isFastDoubleClick() && msg.isInbound()) {
                        mClickAvatarListener.clickAvatar(msg.getSender(), msg.getBuddyType());
                    }
                }
            });
        }
        return v;
    }

}
