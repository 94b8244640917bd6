/*
 * Maps a signal action and a group flag to the command string for the packet. Group CHECK and RING
 * return an empty string, and EVENT_NOTIFY ignores the flag. A null or unlisted action yields the
 * generic "voip.signal".
 */
package com.mi.vtalk.milinkclient;

import com.mi.vtalk.proto.SignalProto;

/**
 * 各种包命令生成器
 *
 */
public class MnsCommand {
    public static String generateCommandByAction(SignalProto.SignalAction action, boolean group) {
        if (action != null) {
            switch (action) {
                case INVITE:
                    return group ? "voip.signal.group_invite" : "voip.signal.invite";
                case ACCEPT:
                    return group ? "voip.signal.group_accept" : "voip.signal.accept";
                case BUSY:
                    return group ? "voip.signal.group_busy" : "voip.signal.busy";
                case CANCEL:
                    return group ? "voip.signal.group_cancel" : "voip.signal.cancel";
                case CHECK:
                    // Callers receive an empty command for group CHECK and RING, so they have to
                    // handle that case.
                    return group ? "" : "voip.signal.check";//群并不支持Check 兼容性处理
                case RING:
                    return group ? "" : "voip.signal.ring";//群并不支持Ring 兼容性处理
                case EVENT_NOTIFY:
                    return "voip.signal.event_notify";//群和单人的推送命令是一致的
                case PUSHACK:
                    return group ? "voip.signal.group_push_ack" : "voip.signal.push_ack";
                default:
                    return "voip.signal";
            }
        }
        return "voip.signal";
    }

}
