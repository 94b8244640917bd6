package com.mi.vtalk.business.data;

import com.mi.vtalk.business.database.pojo.ChatMessage;

/**
 * One picture of the picture viewer: its attachment and, for a chat picture, its message.
 * Type 0 is a chat picture.
 */
public class ImageViewData {
    private final Attachment mAttachment;
    private long mMsgId;
    private ChatMessage mChatMessage;
    private int mType;

    public ImageViewData(Attachment attachment) {
        mAttachment = attachment;
    }

    public Attachment getAttachment() {
        return mAttachment;
    }

    public long getMsgId() {
        return mMsgId;
    }

    public void setMsgId(long msgId) {
        mMsgId = msgId;
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        mChatMessage = chatMessage;
    }

    public int getType() {
        return mType;
    }
}
