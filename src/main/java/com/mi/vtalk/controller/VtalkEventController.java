/*
 * Wraps each kind of app notification, such as battery, permission, send-message hint, screen and
 * remote-control state, in a VtalkEvent object and posts it on the default greenrobot EventBus.
 * Callers only pass the values, and delivery to subscribers is left to the bus.
 */
package com.mi.vtalk.controller;

import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.eventbus.VtalkEvent;

import de.greenrobot.event.EventBus;

public class VtalkEventController {
    public static void onActionBatteryState(int percent, boolean isCharge) {
        VtalkEvent.BatteryStateEvent event = new VtalkEvent.BatteryStateEvent(percent, isCharge);
        EventBus.getDefault().post(event);
    }

    public static void onActionPermissionState(PermissionManager.PermissionType type){
        VtalkEvent.PermissionDialogEvent event = new VtalkEvent.PermissionDialogEvent(type);
        EventBus.getDefault().post(event);
    }

    public static void onActionSendMsgState(int state, String hint) {
        VtalkEvent.SendMsgDialogEvent event = new VtalkEvent.SendMsgDialogEvent(state, hint);
        EventBus.getDefault().post(event);
    }

    public static void onActionScreenState(int state) {
        VtalkEvent.ScreenStateEvent event = new VtalkEvent.ScreenStateEvent(state);
        EventBus.getDefault().post(event);
    }

    /**
     * RemoteControlManager calls this when the peer's remote support code changes.
     */
    public static void onActionRemoteState(int state) {
        VtalkEvent.RemoteStateEvent event = new VtalkEvent.RemoteStateEvent(state);
        EventBus.getDefault().post(event);
    }
}
