/*
 * Routes received MiLink packets to registered handlers on one dedicated handler thread. Handler
 * registration and incoming packet batches both become messages, so the handler list is only
 * touched on that thread. A handler added before a batch is queued sees that batch. Packets with
 * the data.extra command are consumed here to update the engine ratio and, when present, the
 * engine config. Every other packet goes to each handler whose isAcceptPacket returns true.
 */
package com.mi.vtalk.milinkclient;

import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.proto.DataExtraProto;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.xiaomi.conferencemanager.ConferenceManager;

import java.util.ArrayList;
import java.util.List;

/*
   分发收到的包，保证不同handler只能收取属于各自的包，不干扰

 */
public class VoipMnsPacketDispatcher extends CustomHandlerThread {


    private static final String TAG = VoipMnsPacketDispatcher.class.getSimpleName();
    private static VoipMnsPacketDispatcher sInstance = new VoipMnsPacketDispatcher();

    /**
     * If the handler thread has died, the old instance is destroyed and replaced; the new instance
     * starts with an empty handler list.
     */
    public static synchronized VoipMnsPacketDispatcher getInstance() {
        if (!sInstance.getHandlerThread().isAlive()) {
            sInstance.destroy();
            sInstance = new VoipMnsPacketDispatcher();
        }
        return sInstance;
    }

    private VoipMnsPacketDispatcher() {
        super(TAG, -19);
    }

    /**
     * Read and written only inside processMessage, on the dispatcher thread.
     */
    private ArrayList<PacketDataHandler> mPacketDataHandlerList = new ArrayList<>();

    /**
     * Null is ignored and duplicates are not checked, so a handler added twice processes each
     * packet twice.
     */
    public void addPacketDataHandler(PacketDataHandler packetDataHandler) {
        if (packetDataHandler != null) {
            Message msg = obtainMessage();
            msg.what = 0;
            msg.obj = packetDataHandler;
            sendMessage(msg);
        }
    }

    private void notifyAllPacketDataHandler(PacketData packetData) {
        // The return value of processPacketData is ignored, so later handlers still receive the
        // packet.
        for (PacketDataHandler handler : mPacketDataHandlerList) {
            if (handler.isAcceptPacket(packetData)) {
                handler.processPacketData(packetData);
            }
        }
    }

    @Override
    protected void processMessage(Message msg) {
        switch (msg.what) {
            case 0:
                mPacketDataHandlerList.add((PacketDataHandler) msg.obj);
                break;
            case 1:
                mPacketDataHandlerList.remove((PacketDataHandler) msg.obj);
                break;
            case 2:
                List<PacketData> dataList = (List<PacketData>) msg.obj;
                for (PacketData packetData : dataList) {
                    // data.extra packets are handled here and never reach the registered handlers.
                    if ("data.extra".equals(packetData.getCommand())) {
                        try {
                            DataExtraProto.DataExtra dataExtra = DataExtraProto.DataExtra.parseFrom(packetData.getData());
                            VoipLog.v(TAG + " heart beat set Engine Ratio " + dataExtra.getEngineratio());
                            EngineTypeUtils.getInstance().setEngineRatio(dataExtra.getEngineratio());

                            if (dataExtra.hasEngineConfigJson()) {
                                String configJson = dataExtra.getEngineConfigJson();
                                // The engine-config preference is set to true only when
                                // WriteSettings succeeds; a failure just logs and leaves the
                                // preference as it was.
                                if (ConferenceManager.WriteSettings(configJson, GlobalData.app())) {
                                    VoipLog.v(TAG, "set engine config success");
                                    VoipPreferenceUtils.setHasEngineConfig(true);
                                } else {
                                    VoipLog.v(TAG, "set engine config failed");
                                }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            VoipLog.e(e);
                        }

                    } else {
                        notifyAllPacketDataHandler(packetData);
                    }
                }
                break;
        }
    }

    /**
     * The list itself is placed in the message and read later on the handler thread, so callers
     * should not change it after this call.
     */
    public void processReceivePacket(List<PacketData> dataList) {
        if (dataList != null) {
            VoipLog.v(TAG + "  processReceivePacket dataList.size=" + dataList.size());
            Message msg = obtainMessage();
            msg.what = 2;
            msg.obj = dataList;
            sendMessage(msg);
        } else {
            VoipLog.v(TAG + " processReceivePacket dataList is null");
        }
    }


    public interface PacketDataHandler {

        boolean isAcceptPacket(PacketData packetData);

        boolean processPacketData(PacketData packetData);
    }
}
