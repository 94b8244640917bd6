package com.mi.vtalk.controller;

/**
 *
 * 通话小状态
 */
public enum CallState {
    /**
     * 空闲状态
     */
    IDLE(0),
    /**
     * send invite to server and waiting a returning
     */
    SEND_INVITE(1),
    SEND_INVITE_TIMEOUT(2),
    /**
     * calling person is ringing
     */
    INVITING(3),
    /**
     * the call is timeout
     */
    CALL_TIMEOUT(4),

    /**
     * 来电显示界面
     */
    INVITING_RING(5),
    RINGING(6),
    /**
     * 正在说话
     */
    SPEAKING(7),

    INVITING_DENY(8),
    END_ON_ERROR(9),
    BUSY(10),
    LEAVING_ACTIVE(11),
    LEAVING_POSITIVE(12),


    OFFLINE(13),
    ENGINE_ERR(14),
    /**
     * SEND GROUP INVITE TO SERVER
     */
    SEND_GROUP_INVITE(15),
    /**
     *  SEND GROUP INVITE TIMEOUT
     */
    SEND_GROUP_INVITE_TIMEOUT(16),
    GROUP_RING(17),
    GROUP_INVITING(18),
    GROUP_SPEAKING(19),
    GROUP_LEAVE_ACTIVE(20),
    GROUP_LEAVE_POSITIVE(21),


    /**
     * The codes 0 to 21 run without gaps; UNKNOWN_ERR is far outside them. getState returns this
     * code, not ordinal(), so UNKNOWN_ERR gives 99999 while its ordinal is 22.
     */
    UNKNOWN_ERR(99999);

    private int state;

    CallState(int s) {
        state = s;
    }

    public int getState() {
        return state;
    }


}
