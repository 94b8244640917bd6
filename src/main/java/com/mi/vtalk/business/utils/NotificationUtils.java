/*
 * Posts, updates and cancels this app's status-bar notifications: a generic ongoing notification,
 * per-target missed-call and message notifications, an unread-message notice, an update-download
 * notice, and the in-call notices built from CallStateManager state. Every builder goes through
 * the same steps: build a PendingIntent, configure a Notification.Builder, build with build() on
 * API 16+ or getNotification() below, and hand the result to NotificationManager.notify. Posting
 * again with the same id replaces the earlier notification, so the single and group call notices
 * rebuild their text and overwrite one shared INCALL_NOTIFICATON_ID entry. Missed-call and message
 * notifications are skipped for strangers when the stranger-call setting is on.
 */
package com.mi.vtalk.business.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.mi.vtalk.R;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.NotificationJumpActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.SettingsPreferenceUtils;

import java.lang.reflect.Field;
import java.util.Vector;

public class NotificationUtils {
	/**
	 * Fixed notification ids; reusing one of these replaces the notification already shown under
	 * it, while the missed-call and message methods derive their ids from the target instead.
	 */
	public static final int INCALL_NOTIFICATON_ID = 1001;
	public static final int UNREAD_CALL_NOTIFICATION_ID = 1002;
	public static final int UPDATE_DOWNLOADING = 1003;
    public static final int OMS_PUSH_NEW_CONTACT_NOTIFICATION_ID = 1004;
    public static final int OMS_PUSH_LOGOUT_NOTIFICATION_ID = 1005;
    public static final int NEW_MESSAGE_ID = 1006;

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@SuppressWarnings("deprecation")
    public static void showNotification(int notifyId, Context context, String title, String content, Intent intent) {
		// The request code equals notifyId, so each id gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT keeps an existing one for that id but swaps in the new intent's
		// extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// setOngoing(true) means the user cannot swipe this away; it stays until
		// removeNotification or removeAllNotification cancels it.
		Notification.Builder builder = new Notification.Builder(context)
    			.setSmallIcon(R.drawable.callerinfo_login)
				.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(pIntent)
				.setOngoing(true);
    	Notification notify;
		// Notification.Builder.build() exists only from API 16; older levels use the deprecated
		// getNotification().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notify = builder.build();
		} else {
			notify = builder.getNotification();
		}

        VoipLog.v("MIVTALK", "showNotification id=" + notifyId);
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notifyId, notify);
    }

    /**
     * Counts as a stranger only for a positive id whose user is missing from the in-memory cache
     * or has type 0 or 1024; an id of 0 or less is never a stranger.
     */
    private static boolean isSenderStranger(long senderUserId) {
        if (senderUserId > 0) {
            final User senderUser = UserCache.getInstance().getUserByVoipIdOnlyInCache(senderUserId);
            if (senderUser == null || senderUser.getType() == 0 || senderUser.getType() == 1024) {
                return true;
            }
        }
        return false;
    }

	@SuppressWarnings("deprecation")
    public static void showMissCallNotification(Context context, String title, String content, long targetId, long senderUserId, int missCallCount, int buddyType) {
        // Drops the notification entirely when the stranger-call setting is on and the sender is a
        // stranger.
        if (SettingsPreferenceUtils.getStateStrangerCall() && isSenderStranger(senderUserId)) {
            return;
        }
        Intent intent = new Intent(context, NotificationJumpActivity.class);
        intent.putExtra("destination", 0);
        intent.putExtra("buddyType", buddyType);
        intent.putExtra("targetId", targetId);

        // Missed-call notifications use the negated target id as both request code and notify id,
        // so target 42 gets -42 here and 42 for messages, and the two never replace each other;
        // the cast keeps only the low 32 bits of the long.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) -targetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.callerinfo_login)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pIntent);
        Notification notify;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notify = builder.build();
        } else {
            notify = builder.getNotification();
        }

        // for MIUI
        if (CommonUtils.isMIUI(context)) {
            try {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");

                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                field.set(miuiNotification, missCallCount);
                notify.getClass().getField("extraNotification").set(notify, miuiNotification);
            } catch (Exception e) {
                // ignore
            } catch (Error e) {
                // ignore
            }
        }

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify((int) -targetId, notify);
    }

    @SuppressWarnings("deprecation")
    public static void showMessageNotification(Context context, String title, String content, long targetId, long senderUserId, int messageCount, int buddyType, boolean vibrate, boolean ring) {
        if (SettingsPreferenceUtils.getStateStrangerCall() && isSenderStranger(senderUserId)) {
            return;
        }
        Intent intent = new Intent(context, NotificationJumpActivity.class);
        intent.putExtra("destination", 0);
        intent.putExtra("buddyType", buddyType);
        intent.putExtra("targetId", targetId);

        // Uses the positive target id, keeping one message notification per target and separate
        // from that target's missed-call entry.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) targetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.callerinfo_login)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pIntent);

        // Lights are always on; vibration and sound follow the flags, so vibrate=true, ring=false
        // gives DEFAULT_VIBRATE | DEFAULT_LIGHTS.
        int defaults = 0;
        if (vibrate) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (ring) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        defaults |= Notification.DEFAULT_LIGHTS;
        builder.setDefaults(defaults);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // for MIUI
        if (CommonUtils.isMIUI(context)) {
            try {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                field.set(miuiNotification, messageCount);
                notification.getClass().getField("extraNotification").set(notification, miuiNotification);
            } catch (Exception e) {
                // ignore
            } catch (Error e) {
                // ignore
            }
        }
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify((int) targetId, notification);
    }

	/**
	 * cancelAll removes every notification this app posted, the ongoing in-call one included.
	 */
	public static void removeAllNotification(Context context) {
		NotificationManager notificationManager = getNotificationManager(context);
		notificationManager.cancelAll();
	}

	public static void removeNotification(Context context, int id) {
        VoipLog.v("MIVTALK", "removeNotification id=" + id);
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(id);
    }

    /**
     * 显示未读私信消息
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showUnReadNotification(Context context, String text, String tickerText) {
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent that
        // opens the main activity.
        Intent notificationIntent = new Intent(context, MiVTalkMainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        int version = Build.VERSION.SDK_INT;
        // Only API 16 and above post anything here; on lower levels the method returns without a
        // notification.
        if (version >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder nb = new Notification.Builder(context);

            int defaults = Notification.DEFAULT_SOUND;
            defaults |= Notification.DEFAULT_VIBRATE;
            defaults |= Notification.DEFAULT_LIGHTS;
            nb.setDefaults(defaults);

            notification = nb.setSmallIcon(R.drawable.callerinfo_login)
                    .setContentTitle(text)
                    .setContentText(tickerText)
                    .setContentIntent(intent).setAutoCancel(true)
                    .build();
            // The fixed NEW_MESSAGE_ID makes each call replace the previous unread notice, and
            // setAutoCancel removes it once tapped.
            getNotificationManager(context).notify(NEW_MESSAGE_ID, notification);
        }
    }
	
	@SuppressWarnings("deprecation")
	public static void showDownloadNotification(String message) {
		// Takes its context from the application singleton, so it needs no Context argument and
		// has no content intent.
		NotificationManager mNotifyManager = (NotificationManager) VTalkApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb = new Notification.Builder(VTalkApplication.getInstance().getApplicationContext());
		nb.setContentText(message);
		nb.setContentTitle(VTalkApplication.getInstance().getApplicationContext().getString(R.string.update_download_apk_title));
		nb.setSmallIcon(R.drawable.tab_update_notification);
		nb.setAutoCancel(true);

		// Defaults of 0 mean no sound, vibration or lights for download updates.
		int defaults = 0;
		nb.setDefaults(defaults);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = nb.build();
		} else {
			notification = nb.getNotification();
		}

		// Reusing UPDATE_DOWNLOADING lets successive progress messages overwrite one notification.
		mNotifyManager.notify(UPDATE_DOWNLOADING, notification);

	}

    public static void showSingleCallNotify(Context context){

        Intent intent = new Intent(GlobalData.app(), NotificationJumpActivity.class);
        // Destination 1 is what the call notices pass to NotificationJumpActivity, where the
        // missed-call and message intents pass 0.
        intent.putExtra("destination", 1);
        final Vector<User> joinedUsers = CallStateManager.getsInstance().getJoinedUsers();
        // With no joined user there is no name to show, so no notification is posted.
        if (null == joinedUsers || joinedUsers.size() < 1) {
            // 防止空指针
            return;
        }

        final User user = joinedUsers.get(0);
        final String contactName = user.canUseName() ? user.getName() : VTPhoneNumUtils.formatPhoneNum(user.getPhoneNumber());
        String callState = "";

        // States are checked in order: speaking shows elapsed time, then a pending accept push
        // shows the conversation text, then ringing; any other state posts nothing and leaves any
        // existing notice unchanged.
        if (CallStateManager.getsInstance().getCallState() == CallState.SPEAKING) {
            // Elapsed whole seconds since speaking began; 75 seconds is formatted by
            // DateUtils.formatElapsedTime as "01:15".
            long time = (System.currentTimeMillis() - CallStateManager.getsInstance().getSpeakTime()) / 1000;
            String timeStr = DateUtils.formatElapsedTime(time);
            callState = String.format(context.getString(R.string.call_state_duration), timeStr);
        } else if (CallStateManager.getsInstance().canReceiveAcceptPush()) {
            callState = context.getString(R.string.conversation);
        } else if (CallStateManager.getsInstance().getCallState() == CallState.RINGING) {
            callState = context.getString(R.string.ring);
        } else {
            return;
        }

        showNotification(NotificationUtils.INCALL_NOTIFICATON_ID, context, contactName,
                callState, intent);
    }

    public static void showGroupCallNotify(final Context context){

        Intent intent = new Intent(GlobalData.app(), NotificationJumpActivity.class);
        intent.putExtra("destination", 1);
        // 初始化状态,拨打群语音 发送邀请 时
        if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_SPEAKING
                || CallStateManager.getsInstance().getCallState() == CallState.SEND_GROUP_INVITE
                ||CallStateManager.getsInstance().getCallState() == CallState.GROUP_INVITING){
            // The group is looked up by the current room id; if it is not found nothing is posted.
            final Group group = GroupDao.getInstance().getGroupByGroupId(CallStateManager.getsInstance().getRoomId());
            if (null != group) {
                String contactName;
                String callState;
                // An empty group name falls back to the group's default name.
                if(!TextUtils.isEmpty(group.getName())){
                    contactName = group.getName();
                }else{
                    contactName = group.getDefaultGroupName();
                }
                if (CallStateManager.getsInstance().getCallState() == CallState.GROUP_SPEAKING) {
                    long time = (System.currentTimeMillis() - CallStateManager.getsInstance().getSpeakTime()) / 1000;
                    String timeStr = DateUtils.formatElapsedTime(time);
                    callState = String.format(context.getString(R.string.call_state_duration), timeStr);
                }else{
                    callState = context.getString(R.string.conversation);
                }
                showNotification(NotificationUtils.INCALL_NOTIFICATON_ID, context, contactName,
                        callState, intent);
            }

            // 被邀请中
        }else if(CallStateManager.getsInstance().getCallState() == CallState.GROUP_RING){

            // In the invited state a notice is posted only when the sender id is positive; states
            // other than these four post nothing.
            long senderVuid = CallStateManager.getsInstance().getSenderVuid();
            if (senderVuid > 0) {
                // The sender lookup and the notify call run on a ThreadPool thread, so the
                // notification appears after this method has returned.
                ThreadPool.runOnPool(new Runnable() {
                    @Override
                    public void run() {
                        User senderUser = UserCache.getInstance().getUserByVoipIdAndNew(senderVuid, null);
                        String contactName = senderUser.canUseName() ? senderUser.getName() : VTPhoneNumUtils.formatPhoneNum(senderUser.getPhoneNumber());
                        String callState;
                        callState = context.getString(R.string.single_call_invite);
                        showNotification(NotificationUtils.INCALL_NOTIFICATON_ID, context, contactName,
                                callState, intent);
                    }
                });
            }
        }
    }
}
