/*
 * Shows a small floating video window near the top-right corner while a call continues outside the
 * call screen, and keeps the rendered stream in step with engine and call events.
 * showFloatVideoWindow adds a FloatVideoView through the WindowManager, moves the engine's render
 * onto it, registers with EventBus and starts an orientation detector; removeFloatVideoView undoes
 * each of these. bindRender chooses what to draw, a pending remote user's video or else the local
 * camera, and mShowingId records that choice. The EventBus handlers rebind the render when streams
 * change, apply pass-through remote-control and network info, and stop or restart video when the
 * screen state changes.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.MyOrientationDetector;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatVideoWindow  {
    private static final String TAG = "FloatVideoWindow";
    /**
     * The one shared instance; the view, its params and the orientation detector are held here
     * between a show and a remove.
     */
    private final static FloatVideoWindow sInstance = new FloatVideoWindow();

    private WindowManager mWindowManager;

    private FloatVideoView mFloatVideoView;

    private WindowManager.LayoutParams mViewLp;

    /**
     * Created anew on each show and disabled on remove; it receives the orientation values
     * reported by the floating view.
     */
    private MyOrientationDetector mMyOrientationDetector;

    /**
     * Holds the uid being rendered, "localView" for the local camera, or empty after removeRender.
     */
    private String mShowingId = "";

    private FloatVideoWindow() {
        mWindowManager = (WindowManager) GlobalData.app()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    public static FloatVideoWindow getInstance(){
        return  sInstance;
    }

    /**
     * Does nothing while a view is already showing, so the window, EventBus registration and
     * detector are set up once per show.
     */
    public void showFloatVideoWindow() {
        if(mFloatVideoView == null) {
            mFloatVideoView = new FloatVideoView(GlobalData.app()) {
                // Volume key-downs are passed to onKeyDown, but the default dispatch still runs
                // and its result is what gets returned.
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_VOLUME_UP:
                            case KeyEvent.KEYCODE_VOLUME_DOWN:
                                onKeyDown(event.getKeyCode(), event);
                                break;
                            default:
                                break;
                        }
                    }
                    return super.dispatchKeyEvent(event);
                }

                // Volume keys go to CallStateManager for the call's volume handling. Its result is
                // ignored, and the default handling always supplies the return value.
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            CallStateManager.getsInstance().dispatchOnVolumeKeyDown(keyCode, event);
                            break;
                        default:
                            break;
                    }
                    return super.onKeyDown(keyCode, event);
                }

            };

            // mViewLp is cleared on remove, so the params are rebuilt on every show from the
            // view's current size.
            if (mViewLp == null) {
                mViewLp = new WindowManager.LayoutParams();
                // A phone-type overlay that is not focusable and may extend past the screen
                // limits, so it floats above other apps without taking key focus.
                mViewLp.type = WindowManager.LayoutParams.TYPE_PHONE;
                mViewLp.format = PixelFormat.RGBA_8888;
                mViewLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                mViewLp.gravity = Gravity.LEFT | Gravity.TOP;
                mViewLp.width = mFloatVideoView.viewWidth;
                mViewLp.height = mFloatVideoView.viewHeight;
                // The right edge sits 10dp in from the screen edge. For example, with a screen
                // width of 1080, dip2px(10) returning 30 and a view width of 300, x is 1080 - 30 -
                // 300 = 750. The top is 58.33dp down from the screen top.
                mViewLp.x = GlobalData.screenWidth - DisplayUtils.dip2px(10) - mViewLp.width;
                mViewLp.y = DisplayUtils.dip2px(58.33f);
                mViewLp.token = mFloatVideoView.getWindowToken();
            }

            // The view receives the same params object that is passed to addView.
            mFloatVideoView.setParams(mViewLp);

            mWindowManager.addView(mFloatVideoView,mViewLp);
            // Every render is unbound before binding, so the engine stops drawing into any view it
            // was using before it starts drawing into this window.
            if (CallStateManager.getsInstance().getEngineAdapter() != null) {
                CallStateManager.getsInstance().getEngineAdapter().unBindAllRender();
            }
            bindRender(false);
            EventBus.getDefault().register(this);

            // The listener is set before the detector is enabled, so every orientation change the
            // view reports while the window shows goes to the detector.
            mMyOrientationDetector = new MyOrientationDetector(GlobalData.app(), SensorManager.SENSOR_DELAY_UI);
            mFloatVideoView.setOnOrientationChangedListener(new FloatVideoView.OnOrientationChangedListener() {
                @Override
                public void onOrientationChanged(int orientation) {
                    mMyOrientationDetector.setOrientation(orientation);
                }
            });
            mMyOrientationDetector.enable();
        }
    }

    /**
     * Does its work through ThreadPool.runOnUi, and checks inside for a null view, since removal
     * clears it. Nothing is bound unless the call is video or remote control is in controller
     * mode.
     */
    private void bindRender(final boolean isForce){
        ThreadPool.runOnUi(new Runnable() {
            @Override
            public void run() {
                if(CallStateManager.getsInstance().isVideo() || RemoteControlManager.getInstance().isInControllerMode()){
                    MiEngineAdapter engineAdapter = CallStateManager.getsInstance().getEngineAdapter();
                    if(engineAdapter != null && mFloatVideoView != null){
                        String uid = engineAdapter.getPendingRemoteUid();
                        // A pending remote uid is shown unless the screen is marked off. Otherwise
                        // the local camera is shown, with an empty uid, if the local stream
                        // exists. If neither applies, nothing is bound and mShowingId keeps its
                        // old value.
                        if(!TextUtils.isEmpty(uid) && !CallStateManager.getsInstance().isScreenOff()) {
                            VoipLog.i(TAG, "bindRender, RemoteUid=" + uid);
                            // isForce is passed to the engine unchanged.
                            CallStateManager.getsInstance().getEngineAdapter().showVideoOfUid(mFloatVideoView.getViewContainer(),
                                    uid, mFloatVideoView.renderWidth, mFloatVideoView.renderHeight, true, isForce);
                            mShowingId = uid;
                        } else {
                            if(engineAdapter.isLocalCreated()) {
                                VoipLog.i(TAG, "bindRender myself");
                                CallStateManager.getsInstance().getEngineAdapter().showVideoOfUid(mFloatVideoView.getViewContainer(),
                                        "", mFloatVideoView.renderWidth, mFloatVideoView.renderHeight, true, isForce);
                                mShowingId = "localView";
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Leaves the window in place; callers that want a stream shown bind again afterwards.
     */
    public void removeRender() {
        if(CallStateManager.getsInstance().getEngineAdapter() != null) {
            CallStateManager.getsInstance().getEngineAdapter().unBindAllRender();
        }
        mShowingId = "";
    }

    /**
     * Returns true only when a view was showing. The render is unbound before the view leaves the
     * window, and mViewLp is reset so the next show recomputes size and position.
     */
    public boolean removeFloatVideoView(){
        boolean removeRes = false;
        if(mFloatVideoView != null){
            removeRender();
            mWindowManager.removeView(mFloatVideoView);
            mFloatVideoView = null;
            mViewLp = null;
            removeRes = true;
            EventBus.getDefault().unregister(this);
            mMyOrientationDetector.disable();
        }

        return removeRes;
    }

    /**
     * Types 5, 7, 10 and 11 rebind without force, and 13 and 14 rebind with force. The rebind
     * happens only while remote control is idle, so a remote-control session keeps its render.
     * Only 5 and 14 mark the remote side as sending video, and only in one-to-one calls.
     */
    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event){
        if(event != null) {
            VoipLog.i(TAG,"onEventMainThread ConferenceCallBackEvent type="+event.type);
            switch (event.type){
                case 5 :
                case 7 :
                case 10 :
                case 11 :
                    if(RemoteControlManager.getInstance().isIdle()) {
                        removeRender();
                        bindRender(false);
                    }
                    if(!CallStateManager.getsInstance().isGroupTalk() && event.type == 5) {
                        CallStateManager.getsInstance().setIsRemoteVideo(true);
                    }
                    break;
                case 13 :
                case 14 :
                    VoipLog.d(TAG,"TYPE_ON_STREAM_REMOVED_ALL TYPE_ON_REMOTE_STREAM_CREATED_FORCE");
                    if(RemoteControlManager.getInstance().isIdle()) {
                        removeRender();
                        bindRender(true);
                    }
                    if(!CallStateManager.getsInstance().isGroupTalk() && event.type == 14)
                        CallStateManager.getsInstance().setIsRemoteVideo(true);

            }
        }
    }

    /**
     * Action 125 hangs up in window mode. Action 126 handles pass-through info the same way as the
     * speaking window, and also adjusts the display when a remote-control cancel arrives.
     */
    public void onEventMainThread(CallActionController.CallActionEvent event){
        if(event != null){
            VoipLog.i(TAG,"onEventMainThread CallActionEvent action="+event.action);
            if (event.action == 125) {
                VoipLog.w(TAG, "cancel for phone state is off hook");
                CallStateManager.getsInstance().hangupCallInWindowMode();
            } else if (event.action == 126) {
                if (!TextUtils.isEmpty(event.passInfo)) {
                    try {
                        JSONObject passInfoObject = new JSONObject(event.passInfo);
                        MiEngineAdapter engineAdapter = CallStateManager.getsInstance().getEngineAdapter();
                        // A remote_network key takes precedence over remote-control and call-log
                        // handling; the extra info defaults to an empty string.
                        if (passInfoObject.has("remote_network")) {
                            VoipLog.d(TAG, "TYPE_PASS_NETWORK_TYPE : " + passInfoObject.getString("remote_network"));
                            if (engineAdapter != null) {
                                engineAdapter.updateRemoteNetworkInfo(GlobalData.app(),
                                        passInfoObject.getString("remote_network"),
                                        passInfoObject.optString("remote_network_extra_info", ""));
                            }
                        } else {
                            if (passInfoObject.has("remote_control")) {
                                String remoteControl = passInfoObject.getString("remote_control");
                                if (remoteControl != null){
                                    switch (remoteControl){
                                        case "invite" :
                                            if(RemoteControlManager.getInstance().isIdle()){
                                                VoipLog.v(TAG, "rec invite");
                                                RemoteControlManager.getInstance().setControlState(RemoteControlManager.INVITING);
                                            }
                                            break;
                                        case "controller_invite" :
                                            if(RemoteControlManager.getInstance().isIdle()){
                                                VoipLog.v(TAG, "rec controller invite");
                                                RemoteControlManager.getInstance().setControlState(RemoteControlManager.CONTROLLER_INVITING);
                                            }
                                            break;
                                        case "cancel" :
                                            VoipLog.v(TAG, "rec cancel");
                                            if(RemoteControlManager.getInstance().isInBeingInvitedMode()) {
                                                RemoteControlManager.getInstance().setControlState(RemoteControlManager.IDLE);
                                            }

                                            // After a cancel, a video call has its render rebound,
                                            // with force set to the result of EngineTypeUtils
                                            // isAgora(""). A speaking call instead swaps this
                                            // window for the speaking strip; removing this window
                                            // also unregisters it from EventBus.
                                            if(CallStateManager.getsInstance().isVideo()){
                                                bindRender(EngineTypeUtils.getInstance().isAgora(""));
                                            }else if(CallStateManager.getsInstance().isSpeaking()){
                                                FloatVideoWindow.getInstance().removeFloatVideoView();
                                                FloatSpeakingWindow.getInstance().showFloatSpeakingWindow();
                                            }

                                            break;
                                        case "support_info":
                                            RemoteControlManager.parseSupportInfo(passInfoObject);
                                            break;
                                    }
                                }
                            }
                            // Runs for every pass-info object without a remote_network key.
                            CallLog.updateRemoteBasicsThroughPassInfo(passInfoObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With empty pass info, the remote-video flag is cleared only for a non-video
                    // event.
                    if(!event.isVideo){
                        CallStateManager.getsInstance().setIsRemoteVideo(false);
                    }
                }
            }
        }
    }

    /**
     * The first joined user, or null when the list is empty, is the target for remote signals
     * below.
     */
    public void onEventMainThread(VtalkEvent.ScreenStateEvent event){
        if(event != null){
            VoipLog.i(TAG,"onEventMainThread ScreenStateEvent screenState="+event.screenState);
            User callToUser = null;
            if(CallStateManager.getsInstance().getJoinedUsers().size() > 0){
                callToUser = CallStateManager.getsInstance().getJoinedUsers().get(0);
            }
            // States 1 and 2 mirror each other. In controllee mode the change is sent to the peer
            // as screen_lock or screen_on, but only when a joined user exists; otherwise local
            // video is stopped or restarted. Other states are ignored.
            switch (event.screenState){
                case 1 :
                    if(RemoteControlManager.getInstance().isInControlleeMode()){
                        if(callToUser != null){
                            RemoteControlManager.getInstance().sendRemoteSignal(callToUser, "screen_lock");
                        }
                    }else {
                        // The screen-off flag check means a repeated state 1 does not stop video
                        // twice. While the flag is set, bindRender also skips the remote stream.
                        if ((CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking())
                                && CallStateManager.getsInstance().getEngineAdapter() != null
                                && CallStateManager.getsInstance().isVideo() && !CallStateManager.getsInstance().isScreenOff()) {
                            CallStateManager.getsInstance().setIsScreenOff(true);
                            CallStateManager.getsInstance().getEngineAdapter().stopVideo();
                        }
                    }
                    break;
                case 2 :
                    if(RemoteControlManager.getInstance().isInControlleeMode()){
                        if(callToUser != null){
                            RemoteControlManager.getInstance().sendRemoteSignal(callToUser, "screen_on");
                        }
                    }else {
                        if ((CallStateManager.getsInstance().isSpeaking() || CallStateManager.getsInstance().isGroupSpeaking())
                                && CallStateManager.getsInstance().getEngineAdapter() != null
                                && CallStateManager.getsInstance().isVideo() && CallStateManager.getsInstance().isScreenOff()) {
                            // The flag is cleared first, so later binds may show the remote stream
                            // again, and the camera is started before video.
                            CallStateManager.getsInstance().setIsScreenOff(false);
                            CallStateManager.getsInstance().getEngineAdapter().startCamera();
                            CallStateManager.getsInstance().getEngineAdapter().startVideo();
                        }
                    }
                    break;
            }
        }
    }

}
