package com.mi.vtalk.agora;

import com.mi.vtalk.business.Receiver.BatteryReceiver;

public class AgoraVideoBitrateUtils {

    /**
     * Both sides start as "2G", so the limit stays 100*1000 until each is set to exactly "WIFI"
     * (case-sensitive).
     */
    private String mLocalNetworkType = "2G";
    private String mRemoteNetworkType = "2G";

    private AgoraVideoBitrateUtils(){}

    private static AgoraVideoBitrateUtils instance;

    public static AgoraVideoBitrateUtils getInstance(){
        if (instance == null){
            synchronized (AgoraVideoBitrateUtils.class){
                if (instance == null){
                    instance = new AgoraVideoBitrateUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Both types must be non-null, since getVideoBitrateLimit calls equals on them.
     */
    public void setLocalNetworkType(String type){
        mLocalNetworkType = type;
    }

    public void setRemoteNetworkType(String type){
        mRemoteNetworkType = type;
    }

    public int getVideoBitrateLimit(){
        /**
         * 1、本地wifi网络，远端wifi网络，弱电量（50以下）：码率600
         * 2、本地wifi网络，远端wifi网络，强电量（50以上）：码率1200
         * 3、其他情况：码率100
         *
         * + 电量的值大小，范围是0～100
         */
        int BitrateLimit = 100000;

        if (mLocalNetworkType.equals("WIFI") && mRemoteNetworkType.equals("WIFI")){
            // A power value outside 0 to 100 falls through to the lowest limit.
            if (BatteryReceiver.sCurrentPower < 50 && BatteryReceiver.sCurrentPower >= 0){
                BitrateLimit = 600*1000;
            } else if (BatteryReceiver.sCurrentPower >= 50 && BatteryReceiver.sCurrentPower <= 100){
                BitrateLimit = 1200*1000;
            } else {
                BitrateLimit = 100*1000;
            }
        } else {
            BitrateLimit = 100*1000;
        }

        return BitrateLimit;
    }
}
