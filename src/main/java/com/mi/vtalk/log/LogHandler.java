/*
 * Answers the milink.push.uploadlog push by starting an UpLoadLogTask asynchronously;
 * processPacketData always returns false.
 */
package com.mi.vtalk.log;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.task.UpLoadLogTask;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.milinkclient.VoipMnsPacketDispatcher;

public class LogHandler implements VoipMnsPacketDispatcher.PacketDataHandler{

    /**
     * Caps uploads at 50 per handler instance; the counter is never reset, so any later pushes are
     * ignored.
     */
    private int mUploadTimes = 0;

    @Override
    public boolean processPacketData(PacketData packet) {
        if(mUploadTimes < 50){
            ++mUploadTimes; 
            UpLoadLogTask upLoadLogTask = new UpLoadLogTask(false,null);
            AsyncTaskUtils.exe(upLoadLogTask, new Void[0]);
        }
        return false;
    }

    @Override
    public boolean isAcceptPacket(PacketData packet) {
        if(packet != null && packet.getCommand().equals("milink.push.uploadlog")){
            return true;
        }
        return false;
    }
}
