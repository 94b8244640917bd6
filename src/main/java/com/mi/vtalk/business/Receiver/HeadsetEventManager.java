/*
 * Collects wired-headset, Bluetooth-headset, SCO-audio and media-key broadcasts and relays each
 * one as an integer what to every registered Handler. The constructor both registers this receiver
 * on the application context and requests the Bluetooth headset profile proxy, so destroy must be
 * called to undo both. Observers live in mHandlers. Handlers added through addObserverWithNotify
 * while no headset is known to be connected also wait in mReceiverHandlers until the proxy
 * connects. A Bluetooth connection is reported as 210 five seconds after the broadcast, and a
 * disconnect cancels any 210 still pending.
 */
package com.mi.vtalk.business.Receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.util.LinkedList;
import java.util.List;

public class HeadsetEventManager extends BroadcastReceiver {
    /**
     * Null until the profile proxy connects and null again after it disconnects;
     * isBluetoothHeadsetConnected answers false in both windows.
     */
    private BluetoothHeadset mBluetoothHeadset;
    private List<Handler> mHandlers = new LinkedList<Handler>();
    /**
     * Handlers waiting for a one-time 210 when the proxy connects; the list is emptied after that
     * delivery or by removeAllObservers.
     */
    private List<Handler> mReceiverHandlers = new LinkedList<Handler>();
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                VoipLog.d("HeadsetEventManager", "updateAudioDevice onServiceConnected");
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                // If the proxy connects while no device is connected, the waiting handlers stay
                // queued and receive nothing here.
                if (isBluetoothHeadsetConnected()) {
                    synchronized (mReceiverHandlers) {
                        for (Handler handler : mReceiverHandlers) {
                            // bluetooth headset connected
                            handler.sendEmptyMessage(210);
                        }
                        mReceiverHandlers.clear();
                    }
                }
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                VoipLog.d("HeadsetEventManager", "updateAudioDevice onServiceDisconnected");
                mBluetoothHeadset = null;
            }
        }
    };

    public HeadsetEventManager() {
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(GlobalData.app(), mProfileListener, BluetoothProfile.HEADSET);
        IntentFilter eventFilter = new IntentFilter("action_media_keyevent_headsethoot_recevier");
        eventFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        eventFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        eventFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Priority 1000 places this receiver early among receivers of ordered broadcasts for these
        // actions.
        eventFilter.setPriority(1000);
        GlobalData.app().registerReceiver(this, eventFilter);
    }

    public void addObserver(Handler handler) {
        if (handler != null) {
            synchronized (mHandlers) {
                if (!mHandlers.contains(handler)) {
                    mHandlers.add(handler);
                }
            }
        }
    }

    /**
     * Works like addObserver, and the handler also learns the current Bluetooth state: it gets 210
     * at once if a headset is connected, or else once from the proxy callback.
     */
    public void addObserverWithNotify(Handler handler) {
        if (handler != null) {
            synchronized (mHandlers) {
                if (!mHandlers.contains(handler)) {
                    mHandlers.add(handler);
                }
            }
            if (isBluetoothHeadsetConnected()) {
                handler.sendEmptyMessage(210);
            } else {
                // notified once the headset profile proxy reports a connected device
                synchronized (mReceiverHandlers) {
                    if (!mReceiverHandlers.contains(handler)) {
                        mReceiverHandlers.add(handler);
                    }
                }
            }

        }
    }


    public void removeObserver(Handler handler) {
        synchronized (mHandlers) {
            mHandlers.remove(handler);
        }
        // Cancels a delayed 210 already queued for this handler, so it is not delivered after
        // removal.
        handler.removeMessages(210);
    }

    public void removeAllObservers() {
        synchronized (mHandlers) {
            // Pending 210s are cancelled before the list is emptied, because afterwards those
            // handlers can no longer be reached. The nested lock on mHandlers is reentrant.
            removePendingConnected();
            mHandlers.clear();
        }
        synchronized (mReceiverHandlers) {
            mReceiverHandlers.clear();
        }
    }

    /** A 210 still waiting for a headset that has gone, or for a removed observer, is not reported. */
    private void removePendingConnected() {
        synchronized (mHandlers) {
            for (Handler handler : mHandlers) {
                handler.removeMessages(210);
            }
        }
    }

    public void destroy() {
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        GlobalData.app().unregisterReceiver(this);
        removeAllObservers();
    }

    public boolean isBluetoothHeadsetConnected() {
        if (mBluetoothHeadset != null) {
            // Any one device in STATE_CONNECTED makes this true; an empty list yields false.
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                if (mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends 214 to every observer except the one passed, so the caller's own handler is skipped;
     * passing null reaches all of them.
     */
    public void sendUpdateUIMessage(Handler handler) {
        synchronized (mHandlers) {
            for (Handler h : mHandlers) {
                if (h != handler) {
                    // update audio device UI
                    h.sendEmptyMessage(214);
                }
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays -1 when no branch or state matches, and the loop at the end still sends it to
        // every observer.
        int msgType = -1;
        String action = intent.getAction();
        VoipLog.d("HeadsetEventManager", "onReceive action = " + action);
        if (action.equals("action_media_keyevent_headsethoot_recevier")) {
            msgType = 202;
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Plug state 1 becomes 200 and 0 becomes 201; any other value leaves -1.
            int plugState = intent.getIntExtra("state", 0);
            switch (plugState) {
                case 0:
                    msgType = 201;
                    break;
                case 1:
                    msgType = 200;
                    break;
                default:
                    break;
            }
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 10);
            switch (state) {
                case BluetoothHeadset.STATE_CONNECTED:
                    // 210 is reported to every observer five seconds later.
                    synchronized (mHandlers) {
                        for (Handler handler : mHandlers) {
                            handler.sendEmptyMessageDelayed(210, 5000);
                        }
                    }
                    // Returns early so the immediate send below is skipped; only the delayed 210
                    // goes out.
                    return;
                case BluetoothHeadset.STATE_DISCONNECTED:
                    // A disconnect within the five-second delay cancels the pending 210, so
                    // observers get 211 without a stale 210 arriving after it.
                    removePendingConnected();
                    msgType = 211;
                    break;
                default:
                    break;
            }
        } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            // SCO connected becomes 212 and disconnected becomes 213; intermediate states such as
            // connecting leave -1.
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            switch (state) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    msgType = 212;
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                    msgType = 213;
                    break;
                default:
                    break;
            }
        }
        synchronized (mHandlers) {
            for (Handler handler : mHandlers) {
                handler.sendEmptyMessage(msgType);
            }
        }
    }

}
