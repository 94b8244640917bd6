// Stand-in for the MiLink SDK's event callbacks (kick-off, service token events).
package com.mi.milink.sdk.client;

public interface IEventListener {

    void onEventKickedByServer(int type, long time, String msg);

    void onEventGetServiceToken();

    void onEventServiceTokenExpired();

    void onEventShouldCheckUpdate();

    void onEventInvalidPacket();
}
