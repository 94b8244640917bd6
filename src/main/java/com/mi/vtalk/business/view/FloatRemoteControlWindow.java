/*
 * Manages two overlay windows added through the system WindowManager during remote control or
 * screen sharing. showFloatControlWindow adds a strip the height of the status bar, with an
 * animated icon and a hint that depends on whether sharing is active. When not sharing, it also
 * adds a full-screen DrawCircleView mask that lets touches through; updateDrawPoints redraws the
 * mask's points, and removeFloatControlView takes both windows down. Each window is created only
 * while its field is null, so repeated show calls add nothing twice, and removal resets the fields
 * for the next show. The strip also forwards volume keys to CallStateManager, reports orientation
 * to ScreenControlManager, and broadcasts POP_UP_ACTION when tapped while the call screen is not
 * in front.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.ScreenControlManager;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.log.VoipLog;

public class FloatRemoteControlWindow {

    public static final String POP_UP_ACTION = "pop_up_action";
    private static final String TAG = "FloatRemoteControlWindow";
    /**
     * An eager singleton created when the class loads; it works from the application context, so
     * it does not depend on any activity.
     */
    private static FloatRemoteControlWindow sInstance = new FloatRemoteControlWindow();
    private WindowManager mWindowManager;
    private LinearLayout mCallTipArea;
    private TextView mCallTipTv;
    private WindowManager.LayoutParams mViewLp;
    private DrawCircleView mMask;

    public static FloatRemoteControlWindow getInstance() {
        return sInstance;
    }

    private FloatRemoteControlWindow() {
        mWindowManager = (WindowManager) GlobalData.app().getSystemService(Context.WINDOW_SERVICE);
    }

    public void showFloatControlWindow() {

        if (mCallTipArea == null) {
            mCallTipArea = new LinearLayout(GlobalData.app()) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    VoipLog.d(TAG, "dispatchKeyEvent action=" + event.getAction());
                    // Key-down events go straight to onKeyDown so that volume keys reach
                    // CallStateManager; other actions use the default dispatch.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return onKeyDown(event.getKeyCode(), event);
                    } else {
                        return super.dispatchKeyEvent(event);
                    }

                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    boolean processed = false;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            // The call controller decides whether the volume key is consumed, and
                            // its result is returned unchanged.
                            processed = CallStateManager.getsInstance().dispatchOnVolumeKeyDown(keyCode, event);
                            break;
                        default:
                            processed = super.onKeyDown(keyCode, event);
                            break;
                    }
                    return processed;
                }

                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    // Any orientation other than landscape, including undefined, is recorded as
                    // portrait.
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ScreenControlManager.getsInstance().setIsLandscape(true);
                    } else {
                        ScreenControlManager.getsInstance().setIsLandscape(false);
                    }
                }

            };

            mCallTipArea.setGravity(Gravity.CENTER);

            // Built once and reused on every later show, because removal does not clear this
            // field.
            if (mViewLp == null) {
                mViewLp = new WindowManager.LayoutParams();
                mViewLp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                mViewLp.format = PixelFormat.RGBA_8888;
                mViewLp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                // The Gravity constants are distinct bits, so adding them equals OR-ing them: the
                // window is anchored top-left with x and y as offsets.
                mViewLp.gravity = Gravity.LEFT + Gravity.TOP;
                mViewLp.x = 0;
                mViewLp.y = 0;
                mViewLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                // Only as tall as the status bar, so the strip sits over it at the top of the
                // screen.
                mViewLp.height = FloatVideoView.getStatusBarHeight();
                mViewLp.token = mCallTipArea.getWindowToken();
            }

            mCallTipTv = new TextView(GlobalData.app());
            // The hint and background are fixed when the strip is created; a change in sharing
            // state shows only after the strip is removed and shown again.
            if (RemoteControlManager.getInstance().isRemoteSharing()) {
                mCallTipTv.setText(R.string.hint_sharing);
                mCallTipArea.setBackgroundResource(R.drawable.float_remote_control_sharing);
            } else {
                mCallTipTv.setText(R.string.hint_remote_control);
                mCallTipArea.setBackgroundResource(R.drawable.float_remote_control);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


            mCallTipTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call_time_animation, 0, 0, 0);
            mCallTipTv.setCompoundDrawablePadding(DisplayUtils.dip2px(5));
            // Index 0 is the left compound drawable set above. The cast requires
            // call_time_animation to be an animation drawable, and removeFloatControlView stops it
            // through the same index.
            AnimationDrawable ad = (AnimationDrawable) mCallTipTv.getCompoundDrawables()[0];
            ad.start();

            mCallTipTv.setTextColor(GlobalData.app().getResources().getColor(R.color.white));
            mCallTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalData.app().getResources()
                    .getDimension(R.dimen.float_status_text_size));
            mCallTipArea.addView(mCallTipTv, lp);


            mCallTipArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean f = CallStateManager.getsInstance().isForeground();
                    // Broadcasts only when the call screen is not already in the foreground.
                    if (!f) {
                        Intent intent = new Intent(POP_UP_ACTION);
                        GlobalData.app().sendBroadcast(intent);
                    }
                }
            });
            VoipLog.d(TAG, "showFloatRemoteControlWindow");
            mWindowManager.addView(mCallTipArea, mViewLp);
        }

        // The mask depends only on the sharing state at the time of this call, not on the strip,
        // so a later show call can add it once sharing has ended.
        if (mMask == null && !RemoteControlManager.getInstance().isRemoteSharing()) {

            WindowManager.LayoutParams mMaskLp = new WindowManager.LayoutParams();
            mMask = new DrawCircleView(GlobalData.app());
            mMaskLp.x = 0;
            mMaskLp.y = 0;
            // -1 is MATCH_PARENT, so the mask covers the whole screen, and FLAG_NOT_TOUCHABLE
            // below lets touches reach the windows underneath.
            mMaskLp.width = -1;
            mMaskLp.height = -1;
            mMaskLp.token = mMask.getWindowToken();
            mMaskLp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mMaskLp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            mMaskLp.gravity = Gravity.LEFT + Gravity.TOP;
            mMaskLp.format = PixelFormat.RGBA_8888;
            VoipLog.d(TAG, "showFloatRemoteControlWindowMask");
            mWindowManager.addView(mMask, mMaskLp);
        }
    }

    public void removeFloatControlView() {
        if (mCallTipArea != null) {
            VoipLog.d(TAG, "removeFloatRemoteControlWindow");
            ((AnimationDrawable) mCallTipTv.getCompoundDrawables()[0]).stop();
            mWindowManager.removeView(mCallTipArea);
            mCallTipArea = null;
        }
        if (mMask != null) {
            VoipLog.d(TAG, "removeFloatRemoteControlWindowMask");
            mWindowManager.removeView(mMask);
            mMask = null;
        }
    }

    public void updateDrawPoints(Point[] points) {

        // Does nothing without the mask, as when sharing; postInvalidate lets callers on any
        // thread trigger the redraw.
        if (mMask != null) {
            mMask.updateDrawPoints(points);
            mMask.postInvalidate();
        }
    }

}
