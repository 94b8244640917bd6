/*
 * Dispatches the messaging SDK's broadcasts by action. Incoming packets and service-token requests
 * start PacketProcessService, and token expiry either logs the user off or retries login. Update
 * checks and invalid packets are reposted on EventBus. Intents with an empty action are dropped.
 */
package com.mi.vtalk.business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.event.CheckUpdateEvent;
import com.mi.vtalk.business.event.UserLogOffEvent;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.service.PacketProcessService;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MsgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if ("com.mi.milink.ACTION_MSG".equals(action))
        {
            ArrayList<PacketData> packetDatas = null;

            // A failure to read the parcelable list is only logged, which leaves packetDatas null.
            try {
                packetDatas = intent.getParcelableArrayListExtra("extra_msg_ary");
            } catch (Exception e) {
                VoipLog.w("MsgReceiver onReceive getParcelableArrayListExtra throws " + e.getMessage());
            }

            if (packetDatas == null) {
                VoipLog.w("MsgReceiver onReceive packetDatas is null!");
            } else {
                VoipLog.w("MsgReceiver onReceive packetDatas.size=" + packetDatas.size() + ", time="
                        + intent.getLongExtra("extra_act_time", -1));
            }

            // Reached whether or not packetDatas is null, just like the explicit null passed by
            // the get-token branch below.
            PacketProcessService.startPacketProcessService(context, true, packetDatas);
        } else if ("com.mi.milink.ACTION_GET_ST".equals(action)) {
            VoipLog.v("MsgReceiver onReceive get service token");
            PacketProcessService.startPacketProcessService(context, true, null);
        } else if ("com.mi.milink.ACTION_ST_EXPIRED".equals(action)) {
            VoipLog.v("MsgReceiver onReceive service token expired");

            VoipLog.v("VoipLogOff", "MsgReceiver onReceive service token expired, log off");
            // Without a pass token the user is fully logged off: the stored account, the
            // connection and all notifications are cleared before UserLogOffEvent is posted. With
            // a pass token, only the service token is cleared, the expiry is counted in
            // statistics, and login is retried with the pass token.
            if (TextUtils.isEmpty(VTAccountManager.getInstance().getPassToken())) {
                VTAccountManager.getInstance().clearAccount();
                VTAccountManager.getInstance().recordMyAccount();
                MiLinkClientAdapter.getsInstance().logoff();
                NotificationUtils.removeAllNotification(GlobalData.app());
                VoipLog.v("VoipLogOff", "log off success, serviceToken empty = " + TextUtils.isEmpty(VTAccountManager.getInstance().getServiceToken())
                        + " security empty = " + TextUtils.isEmpty(VTAccountManager.getInstance().getSecurity()));
                // Posted after the local account and the connection have been cleared.
                EventBus.getDefault().post(new UserLogOffEvent(" Msg receiver for service token expired", 3));
            } else {
                VoipLog.v("MsgReceiver onReceive service token expired, start re-login with pass token");
                NotificationUtils.removeAllNotification(GlobalData.app());
                VTAccountManager.getInstance().clearAccountServiceToken();

                StatisticUtils.recordCountEvent(null, "service_token_expired_call_back");
                UserLoginManager.reloginWithPassToken();
            }
        } else if ("com.mi.milink.ACTION_CHECK_UPDATE".equals(action)) {
            VoipLog.v("CheckUpdate", "receive check update MsgReceiver");
            // 收到检查有无升级的广播，触发检查流程
            EventBus.getDefault().post(new CheckUpdateEvent());
        } else if ("com.mi.milink.ACTION_INVALID_PACKET".equals(action)) {
            VoipLog.v("MsgReceiver onReceive invalid packet");
            // The action time defaults to 0 here, whereas the packet log above uses -1.
            EventBus.getDefault().post(new VtalkEvent.InvalidPacketEvent(intent.getLongExtra("extra_act_time", 0)));
        }
    }
}
