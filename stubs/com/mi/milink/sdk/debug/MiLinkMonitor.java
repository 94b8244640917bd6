// Stand-in for the MiLink SDK's monitor: writes each traced result to the log.
package com.mi.milink.sdk.debug;

import com.mi.milink.sdk.client.ipc.ClientLog;

public class MiLinkMonitor extends BaseDataMonitor {

    private static final MiLinkMonitor sInstance = new MiLinkMonitor();

    public static MiLinkMonitor getInstance() {
        return sInstance;
    }

    public void trace(String accType, String serverIp, int port, String cmd, int resultCode,
            long reqTime, long rspTime, int reqSize, int rspSize, int seq, String vuid) {
        MonitorItem item = new MonitorItem();
        item.accType = accType;
        item.serverIp = serverIp;
        item.port = port;
        item.cmd = cmd;
        item.resultCode = resultCode;
        item.reqTime = reqTime;
        item.rspTime = rspTime;
        item.reqSize = reqSize;
        item.rspSize = rspSize;
        item.seq = seq;
        item.vuid = vuid;
        ClientLog.i("MiLinkMonitor", item.toString());
    }
}
