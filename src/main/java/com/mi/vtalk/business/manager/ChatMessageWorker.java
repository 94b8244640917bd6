/*
 * Turns batches of per-conversation unread counts into system notifications, one method for new
 * messages and one for missed calls. Each method checks the main activity's state on the calling
 * thread, then hands the whole batch to the thread pool. There each entry is filtered and turned
 * into a title and a content line before NotificationUtils shows it. Single chats are titled with
 * the sender's name; group chats use the cached group's name and put the sender's name in the
 * content.
 */
package com.mi.vtalk.business.manager;

import android.text.TextUtils;

import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StringUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @ClassName ChatMessageWorker
 * @Description 负责新信息处理
 */
public class ChatMessageWorker {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ChatMessageWorker instance = new ChatMessageWorker();

    private Map<String, ArrayList<Object>> taskQueue = new ConcurrentHashMap<String, ArrayList<Object>>();

    private ChatMessageWorker() {
    }

    public static ChatMessageWorker getInstance() {
        return instance;
    }

    /**
     * 批量转发消息通知
     */
    public synchronized void notificationMessage(final ArrayList<ChatMessageDao.MessageInfo> messageInfos) {
            // Notifications go out when the main activity does not exist or reports that they are
            // needed; otherwise the batch is dropped without scheduling anything.
            if (MiVTalkMainActivity.getsInstance() == null || MiVTalkMainActivity.getsInstance().needShowNotification()) {
                // The loop runs later on a pool thread, so synchronized covers only the check and
                // the scheduling; the list must not be changed after the call.
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        for (ChatMessageDao.MessageInfo messageInfo : messageInfos) {
                            i++;
                            // Counts every entry, including ones filtered out below; for a list of
                            // three only the third gets true, and if the third is skipped no shown
                            // notification gets true.
                            boolean isLastPiece = (i == messageInfos.size()) ? true : false;
                            // Skips the user's own id, a conversation open on screen, entries with
                            // no unread messages and entries without a positive sender id.
                            if (messageInfo.targetId != VTAccountManager.getInstance().getVoipIdAsLong()
                                && !GlobalData.isMsgBelongCurrentChatPage(messageInfo.buddyTypeId, messageInfo.targetId)
                                && messageInfo.unReadMessageNum > 0
                                && messageInfo.senderId > 0) {

                                User sender = UserCache.getInstance().getUserByVoipIdAndNew(messageInfo.senderId, null);
                                // buddy type 0: single chat
                                if (messageInfo.buddyTypeId == 0){
                                    // Unlike the missed-call path, the title here goes through
                                    // phone-number formatting.
                                    String title = VTPhoneNumUtils.formatPhoneNum(sender.getDisplayName());
                                    // The string resource is used as a format pattern with the
                                    // unread count as its one argument.
                                    String content = String.format(StringUtils
                                                    .getString(2131296700),
                                            messageInfo.unReadMessageNum);

                                    // isLastPiece fills both trailing flags, so they are set
                                    // together only on the batch's final entry.
                                    NotificationUtils.showMessageNotification(GlobalData.app(), title, content,
                                            messageInfo.targetId, messageInfo.senderId,
                                            messageInfo.unReadMessageNum, messageInfo.buddyTypeId,
                                            isLastPiece, isLastPiece);

                                // buddy type 1: group chat
                                } else if (messageInfo.buddyTypeId == 1) {
                                    // Looks only in the cache, so a group not yet cached gets no
                                    // notification from this batch.
                                    Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(messageInfo.targetId);
                                    if (group != null) {
                                        String title;
                                        // Falls back to the default group name when the name is
                                        // null or empty.
                                        if (!TextUtils.isEmpty(group.getName())) {
                                            title = group.getName();
                                        }else{
                                            title = group.getDefaultGroupName();
                                        }

                                        // Content is the formatted sender name, a space, then the
                                        // count text.
                                        String content = VTPhoneNumUtils.formatPhoneNum(sender.getDisplayName()) + " " + String.format(StringUtils
                                                        .getString(2131296700),
                                                messageInfo.unReadMessageNum);

                                        NotificationUtils.showMessageNotification(GlobalData.app(), title, content,
                                                messageInfo.targetId, messageInfo.senderId,
                                                messageInfo.unReadMessageNum, messageInfo.buddyTypeId,
                                                isLastPiece, isLastPiece);
                                    }
                                }
                            }
                        }

                    }
                });
            }
    }

    /**
     * 批量转发未接来电通知
     */
    public synchronized void notificationMissCall(final ArrayList<ChatMessageDao.MessageInfo> messageInfos) {
            // Same gate as notificationMessage; the loop below mirrors it but counts missed calls
            // and passes no last-piece flags.
            if (MiVTalkMainActivity.getsInstance() == null || MiVTalkMainActivity.getsInstance().needShowNotification()) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            // Shared across iterations; each branch that shows a notification
                            // assigns both before use.
                            String title, content;
                            for (ChatMessageDao.MessageInfo messageInfo : messageInfos) {
                                // Same filters as for messages, but the count tested is
                                // unReadMissCallNum.
                                if (messageInfo.targetId != VTAccountManager.getInstance().getVoipIdAsLong()
                                        && !GlobalData.isMsgBelongCurrentChatPage(messageInfo.buddyTypeId, messageInfo.targetId)
                                        && messageInfo.senderId > 0
                                        && messageInfo.unReadMissCallNum > 0) {

                                    User sender = UserCache.getInstance().getUserByVoipIdAndNew(messageInfo.senderId, null);

                                    // buddy type 0: single chat
                                    if (messageInfo.buddyTypeId == 0){
                                        // The raw display name is used, with no phone-number
                                        // formatting.
                                        title = sender.getDisplayName();
                                        content = String.format(StringUtils
                                                        .getString(2131296699),
                                                messageInfo.unReadMissCallNum);

                                        NotificationUtils.showMissCallNotification(GlobalData.app(), title, content,
                                                messageInfo.targetId, messageInfo.senderId,
                                                messageInfo.unReadMissCallNum, messageInfo.buddyTypeId);

                                    // buddy type 1: group chat
                                    } else if (messageInfo.buddyTypeId == 1) {
                                        // Cache-only lookup, so missed calls in an uncached group
                                        // are not announced.
                                        Group group = GroupCache.getInstance().getGroupByVoipIdOnlyInCache(messageInfo.targetId);
                                        if (group != null) {
                                            if (!TextUtils.isEmpty(group.getName())) {
                                                title = group.getName();
                                            } else {
                                                title = group.getDefaultGroupName();
                                            }
                                            content = sender.getDisplayName() + " " + String.format(StringUtils
                                                            .getString(2131296699),
                                                    messageInfo.unReadMissCallNum);

                                            NotificationUtils.showMissCallNotification(GlobalData.app(), title, content,
                                                    messageInfo.targetId, messageInfo.senderId,
                                                    messageInfo.unReadMissCallNum, messageInfo.buddyTypeId);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
    }

}
