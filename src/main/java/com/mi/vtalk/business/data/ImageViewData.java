/*
 * Pairs an attachment with a message id for the picture viewer. The attachment is fixed at
 * construction, while the message id can be set later.
 */
package com.mi.vtalk.business.data;

import com.mi.vtalk.business.database.pojo.ChatMessage;

/**
 * One picture of the picture viewer: its attachment and, for a chat picture, its message's id.
 * Type 0 is a chat picture.
 */
public class ImageViewData {
    private final Attachment mAttachment;
    private long mMsgId;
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

    /** Nothing reads the message, so it is not kept. */
    public void setChatMessage(ChatMessage chatMessage) {
    }

    /**
     * There is no setter and the constructor leaves mType alone, so this is always 0.
     */
    public int getType() {
        return mType;
    }
}
