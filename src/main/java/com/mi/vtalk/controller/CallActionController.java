/*
 * Turns call-layer requests into EventBus events. Most methods post a CallActionEvent with a
 * numeric action code, while end of sharing and in-call blacklist interception use their own event
 * classes. Opening a call screen posts action 96 as a sticky event, which EventBus retains for
 * subscribers that register later. The single-call variant runs on SignalSenderWorker and removes
 * that sticky event again when no screen was opened, and cancelCallInfoEvent removes a leftover
 * one.
 */
package com.mi.vtalk.controller;

import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.signal.SignalSenderWorker;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 通话层的操作Controller<br/>
 * <p/>
 * <p/>
 * 所有需要通知到通话层做操作的调用入口都转到这里
 *
 * @module com.mi.vtalk
 * @package com.mi.vtalk.controller
 */
public class CallActionController {

    /**
     * Passes the hang-up decision and the list of blocked ids through as given.
     */
    public static final class BlackListActionEvent {
        public boolean needHangUp;
        public List<Long> blackList;

        public BlackListActionEvent(boolean needH, List<Long> black) {
            needHangUp = needH;
            blackList = black;
        }
    }

    /**
     * A single event type serves every action, and the fields set depend on the action: 96 fills
     * the call fields, 126 adds passInfo, and 128 sets only uuid and isVideo.
     */
    public static final class CallActionEvent {
        public int action;
        public long uuid; // 呼叫和接听情况下有效
        public boolean isOut; // 呼叫和接听情况下有效
        public boolean isVideo; // 呼叫和接听情况下有效
        public boolean isGroup; // 呼叫和接听情况下有效
        public Object groupExtraData; // 呼叫和接听情况下有效
        public int groupInviteType; // 呼叫和接听情况下有效
        public String passInfo;

        public CallActionEvent(int ac) {
            action = ac;
        }
    }

    public static final class EndSharingEvent {
        public boolean isHelper;

        public EndSharingEvent(boolean b) {
            isHelper = b;
        }
    }

    public static final class UpdateTimeEvent {
        public String time;

        public UpdateTimeEvent(String t) {
            time = t;
        }
    }

    /**
     * 对方屏幕结束录制
     */
    public static void onActionEndSharing(boolean isHelper) {
        EndSharingEvent evt = new EndSharingEvent(isHelper);
        EventBus.getDefault().post(evt);
    }

    /**
     * 有通话结束
     */
    public static void onActionCallEnded() {
        // Posted non-sticky, like the other plain action posts, so only subscribers registered at
        // this moment receive it.
        CallActionEvent evt = new CallActionEvent(100);
        EventBus.getDefault().post(evt);
    }

    /**
     * 系统电话摘机
     */
    public static void onActionPhoneStateOffhook() {
        CallActionEvent evt = new CallActionEvent(125);
        EventBus.getDefault().post(evt);
    }

    /**
     * 通话最小化
     */
    public static void onActionCallMinimise() {
        CallActionEvent evt = new CallActionEvent(97);
        EventBus.getDefault().post(evt);
    }

    /**
     * 单人通话转为组通话
     */
    public static void onActionSingleToGroup() {
        CallActionEvent evt = new CallActionEvent(123);
        EventBus.getDefault().post(evt);
    }

    /**
     * 通话中黑名单拦截通知
     */
    public static void onActionBlackListIntercept(boolean needHangUp, List<Long> blacks) {
        BlackListActionEvent evt = new BlackListActionEvent(needHangUp, blacks);
        EventBus.getDefault().post(evt);
    }

    /**
     * 组电话切换引擎
     */
    public static void onActionGroupChangeEngine() {
        CallActionEvent evt = new CallActionEvent(127);
        EventBus.getDefault().post(evt);
    }

    /**
     * 通话中重启引擎
     */
    public static void onActionResetEngine() {
        CallActionEvent evt = new CallActionEvent(136);
        EventBus.getDefault().post(evt);
    }

    /**
     * 开启个人的呼叫/接听界面
     * 打开失败时移除sticky 呼叫/接听 事件
     */
    public static void openSingleCallPanel(final long uuid, final boolean isOut, final boolean isVideo, final User u) {
        // The sticky event is posted before the activity is opened, so it is already retained when
        // the activity's subscribers register.
        SignalSenderWorker.getInstance().post(new Runnable() {
            @Override
            public void run() {
                boolean bret = false;
                CallActionEvent evt = new CallActionEvent(96);
                evt.uuid = uuid;
                evt.isOut = isOut;
                evt.isVideo = isVideo;
                evt.isGroup = false;
                EventBus.getDefault().postSticky(evt);
                // With a null user no activity is opened and bret stays false, so the sticky event
                // is removed immediately.
                if (u != null) {
                    bret = MakeCallController.openCallActivity(u, isOut);
                }
                if (!bret) {
                    EventBus.getDefault().removeStickyEvent(evt);
                }
            }
        });
    }

    /**
     * 开启组呼叫/接听界面
     * 发送sticky 呼叫/接听 事件后打开呼叫/接听界面
     */
    public static void openGroupCallPanel(final long uuid, final boolean isOut, final int groupInviteType, final Object extraData, final boolean isVideo) {
        // Unlike the single-call path, this runs on the caller's thread and never removes the
        // sticky event itself. cancelCallInfoEvent is the way to drop it.
        CallActionEvent evt = new CallActionEvent(96);
        evt.uuid = uuid;
        evt.isOut = isOut;
        evt.isVideo = isVideo;
        evt.isGroup = true;
        evt.groupInviteType = groupInviteType;
        evt.groupExtraData = extraData;
        EventBus.getDefault().postSticky(evt);
        MakeCallController.openCallActivity();
    }

    /**
     * 取消sticky 呼叫/接听事件
     */
    public static void cancelCallInfoEvent() {
        // EventBus keeps one sticky event per class, so only the latest CallActionEvent is
        // checked. It is removed only when its action is 96, and a sticky event with another
        // action is left in place.
        CallActionEvent evt = EventBus.getDefault().getStickyEvent(CallActionEvent.class);
        if (evt != null && evt.action == 96) {
            EventBus.getDefault().removeStickyEvent(evt);
        }
    }

    public static void onActionAddUser() {
    }

    /**
     * 发送传递信息事件
     *
     * @param isVideo
     * @param uuid
     * @param passInfo
     */
    public static void onActionPassInfo(boolean isVideo, long uuid, String passInfo) {
        // The uuid and isVideo fields go with the call, and passInfo is carried unchanged to
        // subscribers.
        CallActionEvent evt = new CallActionEvent(126);
        evt.uuid = uuid;
        evt.isVideo = isVideo;
        evt.passInfo = passInfo;
        EventBus.getDefault().post(evt);
    }

    /**
     * 发送接听信息事件
     *
     * @param isVideo
     * @param uuid
     */
    public static void onActionAcceptInfo(boolean isVideo, long uuid) {
        // Only uuid and isVideo are set, so the group fields and passInfo keep their defaults.
        CallActionEvent evt = new CallActionEvent(128);
        evt.uuid = uuid;
        evt.isVideo = isVideo;
        EventBus.getDefault().post(evt);
    }

}
