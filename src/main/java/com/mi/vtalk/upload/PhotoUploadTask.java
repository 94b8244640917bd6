/*
 * Drives the upload of one chat message's image attachments and reports per-message progress to
 * one UI listener. startUploadTask hands each attachment to UploadFileLoader with a callback.
 * Progress and failures are written into the shared photoUploadPercent map, keyed by message id,
 * and pushed to the listener through updateChatViewData. Each success removes its attachment from
 * a pending map owned by that call. checkIsUploaded then runs on the thread pool and, once nothing
 * is pending, sendUrlInfo stores the uploaded attachments as the message content, saves the
 * message and sends it.
 */
package com.mi.vtalk.upload;

import com.ksyun.ks3.exception.Ks3Error;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.model.PhotoUploadItem;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VoipSDKkit;
import com.mi.vtalk.business.view.ArcProgressView;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MLinkStatusObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

/**
 * 图片上传类任务
 */
public class PhotoUploadTask {

    private String TAG = "PhotoUploadTask";

    /**
     * Shared by the upload callbacks, the pool thread and the UI. It maps a message id to its
     * PhotoUploadItem while progress or a failure is being shown. The listener and
     * getPhotoUploadPercent both hand out this same live map.
     */
    private ConcurrentHashMap<Long, PhotoUploadItem> photoUploadPercent;

    private static PhotoUploadTask photoUploadTask = null;

    /**
     * Holds the last whole-number progress. Each startUploadTask call resets it to 0, and that
     * value becomes the starting percent of a newly created item.
     */
    private int foratedPercent = 0;

    /**
     * Only one listener is held at a time.
     */
    private UpdateChatViewDataChangeListener mUpdateChatViewDataChangeListener;

    private PhotoUploadTask() {
        photoUploadPercent = new ConcurrentHashMap<>();
    }

    /**
     * Creates the single instance on first use. The null check is repeated inside the class lock
     * so that two threads racing on the first call cannot each build an instance.
     */
    public static PhotoUploadTask getInstance() {
        if (photoUploadTask == null) {
            synchronized (PhotoUploadTask.class) {
                if (photoUploadTask == null) {
                    photoUploadTask = new PhotoUploadTask();
                }
            }
        }
        return photoUploadTask;
    }

    /**
     * 注册监听器，告知UI层面进度修改
     */
    public void addUploadPhotoDataListener(UpdateChatViewDataChangeListener updateChatViewDataChangeListener) {
        // Registering a listener replaces whichever one was registered before.
        this.mUpdateChatViewDataChangeListener = updateChatViewDataChangeListener;
    }

    /**
     * 移除监听器
     */
    public void removeUploadPhotoDataListener(UpdateChatViewDataChangeListener updateChatViewDataChangeListener) {
        // The comparison is by identity, so a listener that was already replaced cannot unregister
        // the newer one.
        if (updateChatViewDataChangeListener == this.mUpdateChatViewDataChangeListener) {
            this.mUpdateChatViewDataChangeListener = null;
        }
    }

    /**
     * @param chatMessage 需要上传的图片消息
     * @param attachments 需要上传的图片消息附件
     */
    public void startUploadTask(final ChatMessage chatMessage, final List<Attachment> attachments) {

        foratedPercent = 0;
        final PhotoUploadItem photoUploadItem;

        // An item already tracked for this message, such as one left from a failed attempt, is
        // reused so the UI keeps the same object. A new item starts at percent 0 in process state
        // and gets updatePhotoUploadProcessListener, but it enters the map only on the first
        // progress or failure.
        if (photoUploadPercent.get(chatMessage.getMsgId()) == null) {
            photoUploadItem = new PhotoUploadItem(chatMessage.getMsgId(), foratedPercent, PhotoUploadItem.UpdatePhotoStatus.process, attachments);
            photoUploadItem.setUpdatePhotoUploadProcessListener(updatePhotoUploadProcessListener);
        } else {
            photoUploadItem = photoUploadPercent.get(chatMessage.getMsgId());
        }

        //上传成功的结果集
        final List<Attachment> tempList = new ArrayList<>();
        //需要上传的附件
        final List<Attachment> needUploadAttachments =  new ArrayList<>();
        //正在上传的附件
        final Map<Long, Boolean> uploadingAttMap = new HashMap<>();

        // Every attachment is marked pending before any upload starts, so an early success cannot
        // empty the map while others remain. For example, with attachments A and B the map is {A,
        // B}; A's success leaves {B}, and nothing is sent until B also succeeds.
        needUploadAttachments.addAll(attachments);
        for (Attachment att : needUploadAttachments) {
            uploadingAttMap.put(att.attId, true);
        }

        for (final Attachment attachment : needUploadAttachments) {

            // Connectivity is checked before each attachment. When either check fails, the item is
            // shown as failed with percent -1 and that upload is never started. Its id stays in
            // uploadingAttMap, so this call never sends the message.
            if (!VoipSDKkit.checkNet(GlobalData.app()) || !MLinkStatusObserver.getInstance().isConnected()) {
                ToastUtils.showToast(GlobalData.app(), 2131296258);
                photoUploadItem.setUploadPercent(-1);
                photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.failture);
                photoUploadPercent.put(chatMessage.getMsgId(), photoUploadItem);
                updateChatViewData();
                continue;
            }

            // The callback captures this call's tempList and uploadingAttMap, so separate calls
            // keep separate pending sets. All calls still share foratedPercent and
            // photoUploadPercent.
            UploadCallBack uploadCallBack = new UploadCallBack(attachment) {
                @Override
                public void onTaskFailure(final int statusCode, final Ks3Error ks3Error, final Header[] headers, final String s, final Throwable throwable) {

                    if (photoUploadItem != null) {
                        VoipLog.d(TAG, "upload photo failed, imagePath=" + attachment.localPath);
                        // 上传失败
                        photoUploadItem.setUploadPercent(-1);
                        photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.failture);
                        photoUploadPercent.put(chatMessage.getMsgId(), photoUploadItem);
                        updateChatViewData();
                    }

                }

                @Override
                public void onTaskSuccess(final int statusCode, final Header[] headers) {
                    VoipLog.d(TAG, "upload photo success, imagePath=" + attachment.localPath);
                    // tempList collects the attachments in the order their uploads finish, and
                    // sendUrlInfo later stores that list as the message content.
                    tempList.add(attachment);
                    uploadingAttMap.remove(attachment.attId);
                    // The message entry leaves the shared map on each success. It comes back on a
                    // later progress or failure callback.
                    photoUploadPercent.remove(chatMessage.getMsgId());
                    // The completeness check and the send run on the thread pool, not on the
                    // thread that delivered the callback.
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            checkIsUploaded(chatMessage, uploadingAttMap, photoUploadItem, attachments, tempList);
                        }
                    });


                }

                @Override
                public void onTaskProgress(double percent) {
                    if (percent > 0) {
                        VoipLog.d(TAG, "upload photo percent :" + percent);
                        // The integer part is taken by cutting the decimal text at the dot. For
                        // example, 42.7 prints as "42.7", which becomes "42" and then 42.
                        foratedPercent = Integer.valueOf(Double.toString(percent).substring(0, Double.toString(percent).indexOf(".")));
                        photoUploadItem.setUploadPercent(foratedPercent);
                        photoUploadPercent.put(chatMessage.getMsgId(), photoUploadItem);
                        updateChatViewData();
                    }
                }
            };
            // A false return means no upload began, so no callback will come. The item is marked
            // failed at once.
            if (!UploadFileLoader.getInstance().startUploadFile(attachment, uploadCallBack, 0)) {
                photoUploadItem.setUploadPercent(-1);
                photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.failture);
                photoUploadPercent.put(chatMessage.getMsgId(), photoUploadItem);
                updateChatViewData();
            }
        }
    }

    /**
     * 检查是否上传
     */
    private void checkIsUploaded(ChatMessage chatMessage, Map<Long, Boolean> uploadAttMap, PhotoUploadItem photoUploadItem, List<Attachment> attachments, List<Attachment> tempList) {
        // An empty map means every attachment this call started has reported success.
        if (uploadAttMap.size() == 0) {
            photoUploadItem.setStatus(PhotoUploadItem.UpdatePhotoStatus.success);
            sendUrlInfo(chatMessage, photoUploadItem, tempList);
        }
    }

    /**
     * 图片上传完成的回调
     */
    public ArcProgressView.UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener = new ArcProgressView.UpdatePhotoUploadProcessListener() {
        @Override
        public void updatePhotoSuccess(ChatMessage chatMessage) {
            // The message is saved and sent only while it is still tracked in the map. The entry
            // is then removed in every case and the UI refreshed.
            if (photoUploadPercent.get(chatMessage.getMsgId()) != null) {
                ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                ChatManager.getInstance().sendChatMessage(chatMessage);
            }

            photoUploadPercent.remove(chatMessage.getMsgId());
            updateChatViewData();
        }
    };

    private void sendUrlInfo(ChatMessage chatMessage, PhotoUploadItem photoUploadItem, List<Attachment> attachments) {

        // The uploaded attachments become the message content before the UI refresh, the save and
        // the send. They carry the url and objectKey that UploadFileLoader set on them.
        chatMessage.setContent(attachments);

        updateChatViewData();
        //更新本地数据库
        ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
        ChatManager.getInstance().sendChatMessage(chatMessage);
    }

    private void updateChatViewData() {
        // Nothing is reported while no listener is registered.
        if (mUpdateChatViewDataChangeListener != null) {
            mUpdateChatViewDataChangeListener.chatViewDataChange(photoUploadPercent);
        }
    }

    public interface UpdateChatViewDataChangeListener {
        void chatViewDataChange(ConcurrentHashMap<Long, PhotoUploadItem> photoUploadItemConcurrentHashMap);
    }

    public ConcurrentHashMap<Long, PhotoUploadItem> getPhotoUploadPercent() {
        return photoUploadPercent;
    }
}
