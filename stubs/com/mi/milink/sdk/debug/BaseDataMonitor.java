// Stand-in for the MiLink SDK's monitor base and its traced item.
package com.mi.milink.sdk.debug;

public abstract class BaseDataMonitor {

    public static class MonitorItem {
        public String accType;
        public String serverIp;
        public int port;
        public String cmd;
        public int resultCode;
        public long reqTime;
        public long rspTime;
        public int reqSize;
        public int rspSize;
        public int seq;
        public String vuid;

        @Override
        public String toString() {
            return accType + " " + cmd + " code=" + resultCode + " cost=" + (rspTime - reqTime)
                    + "ms vuid=" + vuid;
        }
    }
}
