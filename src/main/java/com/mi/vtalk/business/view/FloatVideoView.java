/*
 * A window-level FrameLayout for the shrunken call video. Its container holds the video render. A
 * drag moves the window by rewriting the WindowManager.LayoutParams handed in through setParams. A
 * touch that stays within the touch slop counts as a tap: it removes the floating window and
 * resumes the call screen. Orientation changes are passed to a listener as MyOrientationDetector
 * directions.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.MyOrientationDetector;
import com.mi.vtalk.controller.MakeCallController;

/**
 * The small video window a call shrinks to: it can be dragged round the screen, and a tap
 * takes the user back to the call.
 */
public class FloatVideoView extends FrameLayout {

    /**
     * -1 means the height has not been looked up yet, and the value is then kept for the life of
     * the process.
     */
    private static int sStatusBarHeight = -1;

    /** Size of the window. */
    public int viewWidth = DisplayUtils.dip2px(90f);
    public int viewHeight = DisplayUtils.dip2px(160f);
    /** Size the video is rendered at. */
    public int renderWidth = viewWidth;
    public int renderHeight = viewHeight;

    private final RelativeLayout mViewContainer;
    private final WindowManager mWindowManager;
    private final int mTouchSlop;
    private WindowManager.LayoutParams mParams;
    private OnOrientationChangedListener mOrientationListener;
    private float mDownRawX, mDownRawY;
    private int mDownX, mDownY;
    private boolean mMoved;

    /** Told the screen orientation (a MyOrientationDetector direction) when it changes. */
    public interface OnOrientationChangedListener {
        void onOrientationChanged(int orientation);
    }

    public FloatVideoView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(Color.BLACK);
        mViewContainer = new RelativeLayout(context);
        addView(mViewContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Height of the system status bar in pixels. */
    public static int getStatusBarHeight() {
        if (sStatusBarHeight < 0) {
            Resources res = GlobalData.app().getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            // When the platform has no status_bar_height resource, 25dp is used instead.
            sStatusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : DisplayUtils.dip2px(25f);
        }
        return sStatusBarHeight;
    }

    /** The window params the view moves with when dragged. */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /** Where the video render goes. */
    public RelativeLayout getViewContainer() {
        return mViewContainer;
    }

    public void setOnOrientationChangedListener(OnOrientationChangedListener l) {
        mOrientationListener = l;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mOrientationListener != null) {
            // Landscape maps to ORIENTATION_LEFT, and every other value, including undefined, maps
            // to ORIENTATION_DOWN.
            mOrientationListener.onOrientationChanged(
                    newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ? MyOrientationDetector.ORIENTATION_LEFT : MyOrientationDetector.ORIENTATION_DOWN);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every touch here means the video render inside never receives one, so the whole
        // window drags.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so events from a second finger go to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the window itself moves under the
                // finger, which would shift view-relative coordinates.
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                // Before setParams is called, the start position is 0,0 and no move is applied.
                mDownX = mParams != null ? mParams.x : 0;
                mDownY = mParams != null ? mParams.y : 0;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // Until the finger leaves the slop square on either axis, the gesture may still be
                // a tap. Once mMoved is set, it stays set for the rest of the gesture.
                if (!mMoved && Math.abs(dx) < mTouchSlop && Math.abs(dy) < mTouchSlop) {
                    return true;
                }
                mMoved = true;
                // The window manager's layout is updated only while the view is attached and has
                // params.
                if (mParams != null && getParent() != null) {
                    // The window is kept on screen. For example, a screen width of 1080 and a view
                    // width of 270 limit x to 0 through 810.
                    mParams.x = Math.max(0, Math.min(GlobalData.screenWidth - getWidth(), mDownX + (int) dx));
                    mParams.y = Math.max(0, Math.min(GlobalData.screenHeight - getHeight(), mDownY + (int) dy));
                    mWindowManager.updateViewLayout(this, mParams);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    // a tap: back to the call screen
                    FloatVideoWindow.getInstance().removeFloatVideoView();
                    MakeCallController.resumeCallFragment();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
