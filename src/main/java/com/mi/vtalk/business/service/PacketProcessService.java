/*
 * Long-running started service that receives network packets from callers and hands them to the
 * packet dispatcher. onCreate prepares audio resources and the client adapter and installs a
 * process-wide crash handler. Each start command re-registers the adapter callbacks before it
 * dispatches any packets carried in the intent.
 */
package com.mi.vtalk.business.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.base.os.LevelPromote;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.utils.VoipExceptionHandler;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.milinkclient.VoipMnsPacketDispatcher;

import java.util.ArrayList;

/**
 * Process the network packet.
 */
public class PacketProcessService extends Service {

    /**
     * Start the service.
     *
     * @param context   The context.
     * @param forceInit If force init.
     * @param dataList  The network packet.
     */
    public static void startPacketProcessService(Context context, boolean forceInit, ArrayList<PacketData> dataList) {
        Intent i = new Intent(context, PacketProcessService.class);
        i.putExtra("force_init", forceInit);

        // Packets travel as a parcelable list extra. When dataList is null the service is still
        // started, and the start command then only re-registers callbacks.
        if (dataList != null) {
            i.putParcelableArrayListExtra("extra_msg_ary", dataList);
        }

        context.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LevelPromote.promoteApplicationLevelInMIUI();
        initVoipResource();

        // Set application CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new VoipExceptionHandler());

        VoipLog.v("PacketProcessService onCreate end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VoipLog.v("PacketProcessService onStartCommand");

        MiLinkClientAdapter.getsInstance().initCallBack();
        // START_STICKY lets the system restart the service with a null intent, hence this check.
        // Empty or missing packet lists are skipped.
        if (intent != null) {
            final ArrayList<PacketData> packets = intent.getParcelableArrayListExtra("extra_msg_ary");
            if (null != packets && packets.size() > 0) {
                VoipMnsPacketDispatcher.getInstance().processReceivePacket(packets);
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * getsInstance is called for its side effect of creating the client adapter early. The
     * returned instance is not kept.
     */
    public void initVoipResource() {
        VoipLog.w("PacketProcessService initVoipResource");
        initAudioResources();

        // 初始化milink client sdk
        MiLinkClientAdapter.getsInstance();
    }


    private static void initAudioResources() {
        VoipMediaUtils.getInstance().init(VTalkApplication.getInstance());
        VoipLog.w("initAudioResources");
    }


}
