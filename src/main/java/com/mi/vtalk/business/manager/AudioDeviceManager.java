/*
 * Chooses and applies the call's audio route (handset, speaker, wired headset or bluetooth
 * headset) in response to headset events and the user's speaker toggle. A Handler receives headset
 * messages from a HeadsetEventManager, updates the bluetooth and force-to-speaker flags, and calls
 * updateAudioDevice. That method ranks the possible routes and switches the AudioManager only when
 * the chosen route or the audio mode differs from the last one applied, then reports the new route
 * to CallStateManager. destroy must be the last call, since it drops the event manager that the UI
 * observer methods and the speaker toggle use.
 */
package com.mi.vtalk.business.manager;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.mi.vtalk.business.Receiver.HeadsetEventManager;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.log.VoipLog;

public class AudioDeviceManager
{
    /**
     * Last route applied, as a 0–3 code; -1 means nothing has been applied yet, so the first
     * updateAudioDevice call always applies a route.
     */
    private int mCurrAudioDeviceMode = -1;

    /**
     * AudioManager mode seen at the last applied change, so a mode change alone, with the same
     * device, still re-applies the route.
     */
    private int mCurrAudioMode = -1;

    /**
     * Set only once SCO audio is connected, not when the headset itself connects, so bluetooth is
     * chosen only when its audio link is up.
     */
    private boolean mIsBluetoothHeadsetAvailable = false;

    /**
     * The user's speaker choice; it outranks every headset, but only for non-video calls while
     * remote control is idle.
     */
    private boolean mIsForceToSpeaker = false;

    /**
     * Created with no Looper, so messages are handled on the looper of the thread that built this
     * manager.
     */
    private Handler mHeadsetEventHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // bluetooth headset connected
                case 210:
                    VoipLog.d("AudioDeviceManager", "updateAudioDevice mHeadsetEventHandler: MSG_BLUETOOTH_HEADSET_CONNECTED");
                    // Only asks for an SCO link; the route moves to bluetooth only when message
                    // 212 arrives.
                    VoipMediaUtils.getInstance().getAudioManager().startBluetoothSco();
                    break;

                // bluetooth headset disconnected
                case 211:
                    VoipLog.d("AudioDeviceManager", "updateAudioDevice mHeadsetEventHandler: MSG_BLUETOOTH_HEADSET_DISCONNECTED");
                    VoipMediaUtils.getInstance().getAudioManager().stopBluetoothSco();
                    break;

                // SCO audio connected
                case 212:
                    VoipLog.d("AudioDeviceManager", "updateAudioDevice mHeadsetEventHandler: MSG_SCO_AUDIO_STATE_CONNECTED");
                    // Clears the speaker choice, which would otherwise outrank the headset and
                    // keep audio on the speaker.
                    setFreeBtnStatus(false);
                    mIsBluetoothHeadsetAvailable = true;
                    updateAudioDevice(true);
                    break;

                // SCO audio disconnected
                case 213:
                    VoipLog.d("AudioDeviceManager", "updateAudioDevice mHeadsetEventHandler: MSG_SCO_AUDIO_STATE_DISCONNECTED");
                    mIsBluetoothHeadsetAvailable = false;
                    updateAudioDevice(true);
                    break;

                // wired earphone plugged
                case 200:
                    VoipLog.d("AudioDeviceManager", "updateAudioDevice mHeadsetEventHandler: MSG_EARPHONE_PLUGGED");
                    setFreeBtnStatus(false);
                    updateAudioDevice(true);
                    break;

                // wired earphone unplugged
                case 201:
                    VoipLog.d("AudioDeviceManager", "updateAudioDevice mHeadsetEventHandler: MSG_EARPHONE_UNPLUGGED");
                    // Unlike plug-in, the speaker choice is not touched here, so the route is
                    // recomputed from the remaining flags.
                    updateAudioDevice(true);
                    break;

                    default:
                        break;
            }
        };
    };

    private HeadsetEventManager mHeadsetEventManager = new HeadsetEventManager();

    public AudioDeviceManager(CallStateManager callStateManager) {
        // Registers the handler so headset events reach the switch above.
        mHeadsetEventManager.addObserverWithNotify(mHeadsetEventHandler);
    }

    public void destroy ()
    {
       // After this the field is null, so setFreeBtnStatus and the UI observer methods must not be
       // called again.
       mHeadsetEventManager.destroy();
       mHeadsetEventManager = null;
    }

    /**
     * Picks the audio device (0 handset, 1 speaker, 2 wired headset, 3 bluetooth headset)
     * and applies it when the device or the audio mode has changed.
     * @param forceUpdate whether a video or remote control call defaults to the speaker
     */
    public void updateAudioDevice(boolean forceUpdate)
    {
        AudioManager am = VoipMediaUtils.getInstance().getAudioManager();
        int targetAudioMode = am.getMode();
        CallStateManager callStateManager = CallStateManager.getsInstance();

        // Priority runs top to bottom: a video call with no headset and forceUpdate true falls to
        // the last branch and gets 1, the speaker, while a ringing voice call with no headset gets
        // 1 from the fourth branch and 0 once it stops ringing.
        int targetAudioMyCallDeviceMode;
        if (!callStateManager.isVideo() && RemoteControlManager.getInstance().isIdle() &&
                mIsForceToSpeaker)
        {
            targetAudioMyCallDeviceMode = 1;
        }
        else if (mIsBluetoothHeadsetAvailable)
        {
            targetAudioMyCallDeviceMode = 3;
        }
        else if (am.isWiredHeadsetOn())
        {
            targetAudioMyCallDeviceMode = 2;
        }
        else if (!callStateManager.isVideo() &&
            RemoteControlManager.getInstance().isIdle())
        {
            targetAudioMyCallDeviceMode = (callStateManager.isRinging() || callStateManager.isGroupRinging()) ?
                    1 : 0;
        }
        else
        {
            targetAudioMyCallDeviceMode = forceUpdate ? 1 : 0;
        }

        // Skips the AudioManager calls and the CallStateManager notice when neither the route nor
        // the mode has changed.
        if(mCurrAudioDeviceMode != targetAudioMyCallDeviceMode || mCurrAudioMode != targetAudioMode)
        {
            VoipLog.d("AudioDeviceManager", "updateAudioDevice video call: " + callStateManager.isVideo()
                    + ", remote control: "+ !RemoteControlManager.getInstance().isIdle()
                    + ", current=" + getAudioDeviceNameForLog(mCurrAudioDeviceMode) + ", target=" + getAudioDeviceNameForLog(targetAudioMyCallDeviceMode));
            switch (targetAudioMyCallDeviceMode)
            {
                case 0:
                    am.setSpeakerphoneOn(false);
                    break;

                case 2:
                    am.setSpeakerphoneOn(false);
                    break;

                case 3:
                    // Only turns SCO routing on; the speakerphone setting is left as it was.
                    am.setBluetoothScoOn(true);
                    break;

                case 1:
                    am.setSpeakerphoneOn(true);
                    break;

                default:
                    break;
            }

            mCurrAudioDeviceMode = targetAudioMyCallDeviceMode;
            mCurrAudioMode = targetAudioMode;
            // Listeners hear of the route only when it is actually applied.
            callStateManager.notifyAudioDeviceUpdate(mCurrAudioDeviceMode);
        }
    }

    public void setFreeBtnStatus(boolean status)
    {
        // Passing the current value does nothing and sends no message.
        if (mIsForceToSpeaker != status)
        {
            //The Free Button Status is changed
            mIsForceToSpeaker = status;

            if (!CallStateManager.getsInstance().isVideo())
            {
                // For video calls no message is sent, so the flag changes without a route refresh
                // from here.
                mHeadsetEventManager.sendUpdateUIMessage(mHeadsetEventHandler);
            }
        }
    }
    public boolean getFreeBtnStatus()
    {
        return mIsForceToSpeaker;
    }

    public void addObserverForUpdateUI(Handler handler)
    {
        mHeadsetEventManager.addObserver(handler);
    }

    public void removeObserverForUpdateUI(Handler handler)
    {
        mHeadsetEventManager.removeObserver(handler);
    }

    /**
     * Fixed English names for log lines; any code outside 0–3, including the initial -1, gives an
     * empty string.
     */
    private static String getAudioDeviceNameForLog(int audioDeviceMode)
    {
        String name = "";

        switch (audioDeviceMode)
        {
            case 0:
                name = "handset";
                break;

            case 2:
                name = "wired_headset";
                break;

            case 3:
                name = "bluetooth_headset";
                break;

            case 1:
                name = "speaker";
                break;

            default:
                break;
        }
        return name;
    }

    /**
     * Same mapping as the log names but read from app string resources for display; unknown codes
     * give an empty string.
     */
    public static String getAudioDeviceName(int audioDeviceMode)
    {
        String name = "";

        switch (audioDeviceMode)
        {
            case 0:
                name = GlobalData.app().getString(2131296316);
                break;

            case 2:
                name = GlobalData.app().getString(2131296318);
                break;

            case 3:
                name = GlobalData.app().getString(2131296315);
                break;

            case 1:
                name = GlobalData.app().getString(2131296317);
                break;

            default:
                break;
        }
        return name;
    }
}
