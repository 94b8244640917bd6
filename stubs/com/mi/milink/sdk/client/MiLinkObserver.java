// Stand-in for the MiLink SDK's state observer: MiLinkClient reports connection and login state here.
package com.mi.milink.sdk.client;

public abstract class MiLinkObserver {

    public abstract void onSuicideTime(int time);

    public abstract void onInternalError(int errorCode, String msg);

    public abstract void onServiceConnected(long timePoint);

    /** States: 0 disconnected, 1 connecting, 2 connected and logged in. */
    public abstract void onServerStateUpdate(int oldState, int newState);

    /** 2 logged in, 0 not. */
    public abstract void onLoginStateUpdate(int state);
}
