/*
 * Shows a thin strip across the top of the screen, as tall as the status bar, that shows the
 * back-to-call text and brings the call screen back when tapped. The strip belongs to one
 * process-wide instance. showFloatSpeakingWindow adds it to the WindowManager and registers for
 * EventBus events, and removeFloatSpeakingView removes it and unregisters, so the handlers below
 * run only while the strip is showing. While shown, it sends volume keys to CallStateManager and
 * reacts to engine callbacks and call actions, mostly by updating CallStateManager and
 * RemoteControlManager state.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.controller.CallActionController;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatSpeakingWindow{
    private static final String TAG = "FloatSpeakingWindow";

    /**
     * Created eagerly when the class loads; the private constructor makes every caller share this
     * one instance and its window state.
     */
    private static FloatSpeakingWindow sInstance = new FloatSpeakingWindow();

    /**
     * Obtained once from the application context in the constructor, so the instance can add and
     * remove its overlay without an Activity.
     */
    private WindowManager mWindowManager;

    private TextView mCallTipTv;

    private WindowManager.LayoutParams mViewLp;

    /**
     * Both the overlay's root and the showing flag: it is non-null exactly between a show and the
     * following remove.
     */
    private LinearLayout mCallTipArea;

    public static FloatSpeakingWindow getInstance(){
        return sInstance;
    }

    private FloatSpeakingWindow() {
        mWindowManager = (WindowManager) GlobalData.app()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing while the strip is already showing, so the strip is never added twice and
     * EventBus registration never happens twice. Builds the view, then its layout params (first
     * call only), then the text, and only then adds the window and registers for events.
     */
    public void showFloatSpeakingWindow() {
        if(mCallTipArea == null) {
            mCallTipArea = new LinearLayout(GlobalData.app()) {
                // Key-down events go straight to onKeyDown, so volume presses reach the call's
                // volume handling even though the window is not focusable; other actions use the
                // default dispatch.
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    VoipLog.d(TAG, "dispatchKeyEvent action=" + event.getAction());
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return onKeyDown(event.getKeyCode(), event);
                    }
                    return super.dispatchKeyEvent(event);
                }

                // For volume up and down, CallStateManager's return value is returned, so it
                // decides whether the key is consumed; other keys fall back to the default
                // handling.
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            return CallStateManager.getsInstance().dispatchOnVolumeKeyDown(keyCode, event);
                        default:
                            return super.onKeyDown(keyCode, event);
                    }
                }
            };

            // The params are built once and kept for later shows, because removal clears only the
            // view.
            if(mViewLp == null) {
                mViewLp = new WindowManager.LayoutParams();
                // A system-level overlay type, so the strip can sit above other apps' windows
                // while the call continues in the background.
                mViewLp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                mViewLp.format = PixelFormat.RGBA_8888;
                // Not focusable, so key focus and outside touches stay with whatever is
                // underneath; the flags also keep the screen on and let the window lay out over
                // the status bar area.
                mViewLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                mViewLp.gravity = Gravity.LEFT | Gravity.TOP;
                mViewLp.x = 0;
                mViewLp.y = 0;
                // -1 is MATCH_PARENT, so the strip spans the full screen width; its height is the
                // status bar height reported by FloatVideoView.
                mViewLp.width = -1;
                mViewLp.height = FloatVideoView.getStatusBarHeight();
                mViewLp.token = mCallTipArea.getWindowToken();
            }

            mCallTipTv = new TextView(GlobalData.app());
            mCallTipTv.setText(R.string.back_to_call);
            // The text view fills the strip in both directions, so it covers the whole tappable
            // area.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);

            mCallTipTv.setGravity(Gravity.CENTER);
            mCallTipTv.setBackgroundResource(R.color.green);
            mCallTipTv.setTextColor(GlobalData.app().getResources().getColor(R.color.white));
            // The size comes from a dimension resource already converted to pixels, so
            // COMPLEX_UNIT_PX is used rather than the default sp unit.
            mCallTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (GlobalData.app().getResources().getDimension(R.dimen.cover_text_size)));
            mCallTipArea.addView(mCallTipTv, lp);

            // A tap first removes the strip, which also unregisters from EventBus, and then brings
            // the call fragment back to the front.
            mCallTipArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getInstance().removeFloatSpeakingView();
                    MakeCallController.resumeCallFragment();
                }
            });
            VoipLog.i(TAG,"showFloatSpeakingWindow");
            // EventBus registration comes after the add, mirroring removeFloatSpeakingView, which
            // unregisters only when a view was present.
            mWindowManager.addView(mCallTipArea,mViewLp);
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Returns true only when a strip was showing and has now been removed; a second call returns
     * false and leaves EventBus registration alone. Clearing mCallTipArea lets a later show build
     * a new view.
     */
    public boolean removeFloatSpeakingView() {
        boolean removeRes = false;
        if (mCallTipArea != null) {
            VoipLog.i(TAG,"removeFloatSpeakingView");
            mWindowManager.removeView(mCallTipArea);
            mCallTipArea = null;
            removeRes = true;
            EventBus.getDefault().unregister(this);
        }
        return removeRes;
    }

    /**
     * EventBus delivers this on the main thread because of the method name. Types 5 and 14 both
     * mark the remote side as sending video, but only in one-to-one calls; every other type is
     * ignored here.
     */
    public void onEventMainThread(MiEngineAdapter.ConferenceCallBackEvent event){
        if(event != null) {
            VoipLog.i(TAG,"onEventMainThread ConferenceCallBackEvent type="+event.type);
            switch (event.type){
                case 5 :
                    if(!CallStateManager.getsInstance().isGroupTalk()) {
                        CallStateManager.getsInstance().setIsRemoteVideo(true);
                    }
                    break;
                case 14 :
                    VoipLog.d(TAG,"TYPE_ON_STREAM_REMOVED_ALL TYPE_ON_REMOTE_STREAM_CREATED_FORCE");
                    if(!CallStateManager.getsInstance().isGroupTalk())
                        CallStateManager.getsInstance().setIsRemoteVideo(true);

                    break;
            }
        }
    }

    /**
     * Action 125 hangs up the call in window mode. Action 126 carries pass-through info: if that
     * text is empty, a non-video event clears the remote-video flag; otherwise the text is parsed
     * as JSON.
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
                        // A remote_network key takes precedence. It updates the engine's network
                        // info, with the extra info defaulting to an empty string, and skips the
                        // remote-control and call-log handling below.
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
                                    // invite and controller_invite change the remote-control state
                                    // only when it is idle, so a repeated invite during a session
                                    // is ignored. cancel returns to idle only from being-invited
                                    // mode. Unknown values do nothing.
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
                                            break;
                                        case "support_info":
                                            RemoteControlManager.parseSupportInfo(passInfoObject);
                                            break;
                                    }
                                }
                            }
                            // Runs for every pass-info object without a remote_network key,
                            // whether or not it had a remote_control key.
                            CallLog.updateRemoteBasicsThroughPassInfo(passInfoObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if(!event.isVideo){
                        CallStateManager.getsInstance().setIsRemoteVideo(false);
                    }
                }
            }
        }
    }

}
