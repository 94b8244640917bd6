/*
 * Wraps the static MiLinkClient API in a lazily created singleton and connects the SDK's callbacks
 * to the app. Construction registers MLinkStatusObserver for state changes, an event listener for
 * kick-off, token and update events, and a packet listener that hands received batches to
 * VoipMnsPacketDispatcher. It also registers a MiPush listener whose payloads are Base64-decoded
 * into SignalPush messages. The constructor then registers five packet handlers with the
 * dispatcher and subscribes the adapter to the EventBus. Client initialisation reads the voip id,
 * service token and security from VTAccountManager on the thread pool, and it is skipped when
 * either credential is empty.
 */
package com.mi.vtalk.milinkclient;

import android.content.Context;
import android.text.TextUtils;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.IEventListener;
import com.mi.milink.sdk.client.IPacketListener;
import com.mi.milink.sdk.client.ipc.MiLinkClient;
import com.mi.milink.sdk.mipush.MiPushMessageListener;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.event.CheckUpdateEvent;
import com.mi.vtalk.business.event.UserLogOffEvent;
import com.mi.vtalk.business.manager.UserLoginManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.Base64;
import com.mi.vtalk.business.utils.NotificationUtils;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.contacts.ContactsManager;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.group.GroupHandler;
import com.mi.vtalk.log.LogHandler;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.proto.SignalProto;
import com.mi.vtalk.signal.SignalHandler;
import com.mi.vtalk.signal.SignalSenderWorker;
import com.xiaomi.mipush.sdk.MiPushMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class MiLinkClientAdapter {

    private static MiLinkClientAdapter sInstance;

    /**
     * Synchronized so that concurrent first calls cannot build two adapters, which would register
     * the SDK listeners and EventBus subscriptions twice.
     */
    public static synchronized MiLinkClientAdapter getsInstance() {
        if (sInstance == null) {
            sInstance = new MiLinkClientAdapter();
        }
        return sInstance;
    }

    /**
     * Only forwards the batch; the dispatcher re-posts it to its own handler thread for
     * processing.
     */
    private  final IPacketListener mPacketListener = new IPacketListener() {
        @Override
        public void onReceive(ArrayList<PacketData> packetDatas) {

            VoipLog.v("PacketProcessService onReceive packetDatas.size=" + packetDatas.size());
            VoipMnsPacketDispatcher.getInstance().processReceivePacket(packetDatas);
        }
    };

    /**
     * Reacts to SDK lifecycle events; a kick-off, or a token expiry with no pass token, ends in a
     * local logoff.
     */
    private  final IEventListener mEventListener = new IEventListener() {
        @Override
        public void onEventKickedByServer(int type, long time, String msg) {
            VoipLog.v("VoipLogOff", "MsgReceiver onReceive kick off, start logoff type=" + type + " time=" + time + " msg=" + msg);

            // Account data is cleared and recorded before MiLinkClient.logoff, then notifications
            // are removed, and only then is UserLogOffEvent posted with code 2, so subscribers see
            // an account that is already cleared.
            VTAccountManager.getInstance().clearAccount();
            VTAccountManager.getInstance().recordMyAccount();
            MiLinkClient.logoff();
            NotificationUtils.removeAllNotification(GlobalData.app());

            VoipLog.v("VoipLogOff", "logoff success, received iEvent kick off");
            EventBus.getDefault().post(new UserLogOffEvent(" IEvent callback for kick off", 2));
        }

        @Override
        public void onEventGetServiceToken() {
            // A fresh service token triggers init with false as the last argument.
            initCallBack();
        }

        @Override
        public void onEventServiceTokenExpired() {
            // With no stored pass token the session cannot be renewed, so the same logoff sequence
            // as a kick runs, posting code 3; otherwise only the service token is cleared and a
            // re-login with the pass token starts.
            if(TextUtils.isEmpty(VTAccountManager.getInstance().getPassToken())){
                VoipLog.v("onEventServiceTokenExpired  service token expired, start logoff");
                VoipLog.v("VoipLogOff", "MsgReceiver onReceive service token expired, start logoff");
                VTAccountManager.getInstance().clearAccount();
                VTAccountManager.getInstance().recordMyAccount();
                MiLinkClient.logoff();
                NotificationUtils.removeAllNotification(GlobalData.app());

                VoipLog.v("VoipLogOff", "logoff success, received iEvent");
                EventBus.getDefault().post(new UserLogOffEvent(" IEvent callback for service token expired",
                        3));
            }else{
                VoipLog.v("onEventServiceTokenExpired  service token expired, start re-login with pass token");
                //re-login 之前先清楚通知栏的提醒
                NotificationUtils.removeAllNotification(GlobalData.app());
                VTAccountManager.getInstance().clearAccountServiceToken();

                StatisticUtils.recordCountEvent(null, "service_token_expired_call_back");
                UserLoginManager.reloginWithPassToken();
            }

        }

        @Override
        public void onEventShouldCheckUpdate() {
            VoipLog.v("CheckUpdate", "receive check update iEvent");
            EventBus.getDefault().post(new CheckUpdateEvent());
        }

        @Override
        public void onEventInvalidPacket() {
            VoipLog.v("onEventInvalidPacket invalid packet");
            // The event carries the time at which the SDK reported the invalid packet.
            EventBus.getDefault().post(new VtalkEvent.InvalidPacketEvent(System.currentTimeMillis()));
        }


    };

    private MiLinkClientAdapter() {
        // Reached only through getsInstance, so these SDK registrations happen once per adapter
        // instance.
        MiLinkClient.setMilinkStateObserver(MLinkStatusObserver.getInstance());
        MiLinkClient.setEventListener(mEventListener);
        MiLinkClient.setPacketListener(mPacketListener);
        MiLinkClient.setMiPushMessageListener(new MiPushMessageListener() {
            @Override
            public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
                VoipLog.v("MiLinkClientAdapter", "onReceivePassThroughMessage is called. " + miPushMessage.toString());
                StatisticUtils.recordCountEvent(null, "mipush_onreceive_pass_through");
                //清除可能已显示的通知
                MiLinkClient.clearNotification(-1);
                String content = miPushMessage.getContent();
                // The push content is Base64 text holding a serialized SignalPush; a parse failure
                // is swallowed inside processSignalPush.
                byte[] data = Base64.base64Decode(content);
                processSignalPush(data, false);
            }

            @Override
            public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
                VoipLog.v("MiLinkClientAdapter", "onNotificationMessageClicked is called. " + miPushMessage.toString());
                StatisticUtils.recordCountEvent(null, "mipush_onnotification_clicked");
                MiLinkClient.clearNotification(-1);
                String content = miPushMessage.getContent();
                byte[] data = Base64.base64Decode(content);
                // A clicked notification is handled like a pass-through message, without the
                // bad-connection check.
                processSignalPush(data, false);
            }

            @Override
            public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
                VoipLog.v("MiLinkClientAdapter", "onNotificationMessageArrived is called. " + miPushMessage.toString());
                StatisticUtils.recordCountEvent(null, "mipush_onnotification_arrived");
                MiLinkClient.clearNotification(-1);
                String content = miPushMessage.getContent();
                byte[] data = Base64.base64Decode(content);
                // Only this path passes true, which makes processSignalPush call
                // suspectBadConnection.
                processSignalPush(data, true);
            }
        });

        // Handlers are queued to the dispatcher thread in this order, and each received packet is
        // offered to them in the same order; a packet reaches every handler that accepts it.
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(new SignalHandler());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(new GroupHandler());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(ContactsManager.getInstance());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(ChatManager.getInstance());
        VoipMnsPacketDispatcher.getInstance().addPacketDataHandler(new LogHandler());

        // Subscribes onEventMainThread to the account-change events.
        EventBus.getDefault().register(this);
    }

    /**
     * Used when the SDK reports a new service token. It matches initCallBackFirst except that the
     * last init argument is false and the voip id is logged only when both credentials are
     * present.
     */
    public void initCallBack() {
        VoipLog.v("MiLinkClientAdapter initCallBack");

        // Credentials are read when the pooled task runs, so it uses whatever account is stored at
        // that moment, not at the time of the call.
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {

                String voipIDStr = VTAccountManager.getInstance().getVoipId();
                String mServiceTokenB64 = VTAccountManager.getInstance().getServiceToken();
                String mSecurityB64 = VTAccountManager.getInstance().getSecurity();

                // If either credential is missing the call does nothing; the voip id itself is not
                // checked.
                if (TextUtils.isEmpty(mServiceTokenB64) || TextUtils.isEmpty(mSecurityB64)) {
                    return;
                }

                VoipLog.w("milinkclient init voipId=" + voipIDStr);

                MiLinkClient.init(voipIDStr, mServiceTokenB64, mSecurityB64, null, false);
            }
        });

    }

    /**
     * Called on the account-change event; passes true as the last init argument.
     */
    public void initCallBackFirst() {
        VoipLog.v("MiLinkClientAdapter initCallBackFirst");
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {

                String voipIDStr = VTAccountManager.getInstance().getVoipId();
                String mServiceTokenB64 = VTAccountManager.getInstance().getServiceToken();
                String mSecurityB64 = VTAccountManager.getInstance().getSecurity();

                VoipLog.w("milinkclient initUseLoginByAppLogin voipId=" + voipIDStr);

                if (TextUtils.isEmpty(mServiceTokenB64) || TextUtils.isEmpty(mSecurityB64)) {
                    return;
                }

                MiLinkClient.init(voipIDStr, mServiceTokenB64, mSecurityB64, null, true);
            }
        });

    }
    public void onEventMainThread(final VtalkEvent.VoipAccountChangeEvent changeEvent) {
        if (changeEvent == null) {
            return;
        }

        // Only event type 8 is acted on; all other types are ignored.
        switch (changeEvent.getEventType()) {

            case 8:
                //进行账号切换
                VoipLog.v("EVENT_TYPE_CHANGED");
                initCallBackFirst();
                break;
            default:
                break;
        }
    }

    public  void forceReconnet() {
        MiLinkClient.forceReconnet();

    }

    public int getMiLinkConnectState() {
        return MiLinkClient.getMiLinkConnectState();
    }

    public boolean isMiLinkLogined() {
        return MiLinkClient.isMiLinkLogined();
    }

    public void setTimeoutMultiply(float timeoutMultiply) {
        MiLinkClient.setTimeoutMultiply(timeoutMultiply);
    }

    public void enableConnectModeManual(boolean isEnableConnectModeManual) {
        MiLinkClient.enableConnectModeManual(isEnableConnectModeManual);
    }

    public void setIpAndPortInManualMode(String ip, int port) {
        MiLinkClient.setIpAndPortInManualMode(ip, port);
    }

    public PacketData sendSync(PacketData data, int waitTimeoutMillisecond) {
        return MiLinkClient.sendSync(data, waitTimeoutMillisecond);
    }

    public void logoff() {
        MiLinkClient.logoff();

    }

    public static void sendAsync(PacketData data) {
        MiLinkClient.sendAsync(data);
    }

    public void sendAsync(PacketData data, int timeout) {
        MiLinkClient.sendAsync(data, timeout);
    }

    /**
     * Parses the push and hands it to SignalHandler on the SignalSenderWorker handler. A positive
     * groupId takes the group path; for example, groupId 0 goes to onSignalPushEvent. Any
     * exception, including a parse failure, is caught and dropped without logging.
     */
    private void processSignalPush(final byte[] data, final boolean fromNotificationArrived) {
        try {
            final SignalProto.SignalPush response = SignalProto.SignalPush.parseFrom(data);
            VoipLog.v("MiLinkClientAdapter", "response =" + response);
            if (response != null) {
                //只在在线消息到达的时候才进行可疑连接的判断
                if (fromNotificationArrived) {
                    MiLinkClient.suspectBadConnection();
                }
                if (response.getGroupId() > 0) {
                    SignalSenderWorker.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            SignalHandler.onGroupSignalPushEvent(response);
                        }
                    });
                } else {
                    SignalSenderWorker.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            SignalHandler.onSignalPushEvent(response);
                        }
                    });

                }

            }
        } catch (Exception e) {
        }
    }
}
