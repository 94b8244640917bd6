/*
 * Holds the upload state of one chat photo message: its message id, upload percent, status,
 * attachments and a progress listener. PhotoViewHolder looks these items up by message id to
 * choose between a percent label, no label, or a failure view.
 */
package com.mi.vtalk.business.model;

import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.view.ArcProgressView;

import java.util.List;

public class PhotoUploadItem {

    private long msgId;

    private int mUploadPercent;

    private UpdatePhotoStatus status;

    private List<Attachment> attachments;

    /**
     * PhotoViewHolder shows the percent only while the status is process, hides the label on
     * success, and shows the failure view on failture.
     */
    public enum UpdatePhotoStatus{
        failture(-1), process(0), success(1);

        private int value;

        private UpdatePhotoStatus(int value){
            this.value = value;
        }
    }

    private ArcProgressView.UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener;

    public PhotoUploadItem(long msgId, int percent, UpdatePhotoStatus status, List<Attachment> attachments){
        this.msgId = msgId;
        mUploadPercent = percent;
        this.attachments = attachments;
        this.status = status;
    }

    public void setUploadPercent(int mUploadPercent) {
        this.mUploadPercent = mUploadPercent;
    }

    public int getUploadPercent() {
        return mUploadPercent;
    }

    public void setStatus(UpdatePhotoStatus status) {
        this.status = status;
    }

    public UpdatePhotoStatus getStatus() {
        return status;
    }

    public void setUpdatePhotoUploadProcessListener(ArcProgressView.UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener) {
        this.updatePhotoUploadProcessListener = updatePhotoUploadProcessListener;
    }

    /**
     * Returns the listener stored by setUpdatePhotoUploadProcessListener, or null if it was never
     * set.
     */
    public ArcProgressView.UpdatePhotoUploadProcessListener getUpdateChatViewDataChangeListener(){
        return updatePhotoUploadProcessListener;
    }
}
