/*
 * Lets a layout be dragged by hand or shrunk with a tap. Unless setTouchDispatch(true) is called,
 * every touch is intercepted and handled by onTouchEvent. Touch-down records the finger's
 * position, and a MOVE more than 500 ms after touch-down switches to drag mode, in which each MOVE
 * shifts the layout by the finger's travel through updateViewPosition. A release while still in
 * click mode calls startScaleAnimation, which shrinks the layout to 30% and reports start and end
 * to an OnScaleAnimationListener. The position fields carry data from one event to the next, and
 * screen y values have the status-bar height from getStatusBarHeight taken off.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;

import java.lang.reflect.Field;

/**
 * A Layout that provide scaleAnimation. and can config the animation param and provide move event
 */
public class SelfScaleLayout extends RelativeLayout {

    /**
     * Stays in click mode until a MOVE arrives more than 500 ms after touch-down. Each
     * touch-down sets it back to click.
     */
    private static final int TOUCH_MODEL_CLICKED = 0x01; // 点击

    /**
     * In drag mode each MOVE repositions the layout, and the release starts no animation.
     */
    private static final int TOUCH_MODEL_TOUCH = 0x02; // 触摸

    private float xInView; // 当前的坐标 x View在View的左上角

    private float yInView; // 当前的坐标 y

    private float xInScreen; // 当前的坐标 x View在屏幕上的左上角

    private float yInScreen; // 当前的坐标 y

    private float xDownInScreen; // 当前的按下坐标 x View在屏幕上的左上角

    private float yDownInScreen; // 当前的按下坐标 y

    private int mTouchMode = TOUCH_MODEL_CLICKED; // 当前触摸模式

    private static final int DEFAULT_DURING = 200; // 默认的时间

    /**
     * Cached status-bar height in pixels; 0 means not yet read, so getStatusBarHeight tries again
     * on each call until a lookup succeeds.
     */
    private static int statusBarHeight; // 系统状态栏高度

    private AnimationSet mAnimation = null; // 需要执行的animation

    private AnimationSet mAnimationSet; // 需要执行的animation

    private int mScaleDuringTime = DEFAULT_DURING; // 缩放的时间

    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator(); // 插值器

    private OnScaleAnimationListener mOnScaleAnimationListener; // 动画的监听接口

    private boolean mCanTouchDispatch = false; // 是否可以转发事件

    /**
     * Wall-clock time of the last touch-down, compared against 500 ms on each MOVE to leave click
     * mode.
     */
    private long mTouckStartTimestamp = 0;

    /**
     * 构建一个新的SelfScaleLayout
     * 
     * @param context
     */
    public SelfScaleLayout(Context context) {
        super(context);
    }

    public SelfScaleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 构建一个新的SelfScaleLayout
     * 
     * @param context
     * @param attrs
     */
    public SelfScaleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 
     * 设置当前的动画执行时间
     * 
     * @param during ms
     * @return
     */
    public SelfScaleLayout setScaleDuringTime(int during) {
        this.mScaleDuringTime = during;

        return this;
    }

    /**
     * 
     * 设置当前的动画插值器
     * 
     * @param interpolator
     * @return
     */
    public SelfScaleLayout setInterpolator(Interpolator interpolator) {
        this.mInterpolator = interpolator;
        return this;
    }

    public SelfScaleLayout setFillAfter(boolean flag) {
        if (mAnimationSet != null) {
            mAnimationSet.setFillAfter(flag);
        }
        return this;
    }

    public SelfScaleLayout setFillBefore(boolean flag) {
        if (mAnimationSet != null) {
            mAnimationSet.setFillBefore(flag);
        }
        return this;
    }

    /**
     * When false, the default, onInterceptTouchEvent takes every touch from the children; when
     * true, the RelativeLayout default applies and children can receive touches.
     */
    public SelfScaleLayout setTouchDispatch(boolean canDispatch) {
        this.mCanTouchDispatch = canDispatch;
        return this;
    }

    public void setOnScaleAnimationListener(
            OnScaleAnimationListener scaleAnimationListener) {
        this.mOnScaleAnimationListener = scaleAnimationListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mCanTouchDispatch) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() is not masked, so actions of extra fingers never equal these constants and
        // fall to default.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            VoipLog.v("FloatVideoView ACTION_DOWN");
            mTouckStartTimestamp = System.currentTimeMillis();
            mTouchMode = TOUCH_MODEL_CLICKED;
            // 手指按下时记录必要数据,纵坐标的值都需要减去状态栏高度
            xInView = event.getX();
            yInView = event.getY();
            xDownInScreen = event.getRawX();
            yDownInScreen = event.getRawY() - SelfScaleLayout.getStatusBarHeight();
            xInScreen = event.getRawX();
            yInScreen = event.getRawY() - SelfScaleLayout.getStatusBarHeight();
            break;
        case MotionEvent.ACTION_MOVE:
            VoipLog.v("FloatVideoView ACTION_MOVE");
            long curTimestamp = System.currentTimeMillis();
            // Once switched, the mode stays TOUCH until the next touch-down; a finger held still
            // without any MOVE stays in click mode, so its release still starts the animation.
            if (curTimestamp - mTouckStartTimestamp > 500) {
                mTouchMode = TOUCH_MODEL_TOUCH;
            }
            if (mTouchMode == TOUCH_MODEL_TOUCH) {
                // 手指移动时，更新小悬浮窗的位置
                xInView = event.getX();
                yInView = event.getY();

                // The down position becomes the new top-left corner in parent coordinates: the
                // current corner moved by the finger's travel since the last event.
                xDownInScreen = getLeft() + event.getRawX() - xInScreen;
                yDownInScreen = getTop() + event.getRawY() - SelfScaleLayout.getStatusBarHeight()
                        - yInScreen;
                // Storing the current raw position makes the next MOVE add only its own travel.
                // For example, left 100 and a finger going from raw x 300 to 320 gives a new left
                // of 120; for y, top 200, previous y 440 and raw y 530 with a 60-pixel status bar
                // gives 200 + 530 - 60 - 440 = 230.
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - SelfScaleLayout.getStatusBarHeight();

                VoipLog.d("xInView == " + xInView + " yInView == " + yInView);
                VoipLog.d("xInScreen == " + xInScreen + " yInScreen == " + yInScreen);
                VoipLog.d("xDownInScreen == " + xDownInScreen + "yDownInScreen == "
                        + yDownInScreen);
                updateViewPosition();
            }
            break;
        case MotionEvent.ACTION_UP:
            VoipLog.v("FloatVideoView ACTION_UP");
            // A release in click mode shrinks the layout; in drag mode the release only ends the
            // drag.
            if (mTouchMode == TOUCH_MODEL_CLICKED) {
                startScaleAnimation();
                mTouckStartTimestamp = 0;
            }

            break;
        default:
            break;
        }
        return true; // 自己处理事件
    }

    // 在移动开始后，通过调用updateViewPosition方法来更新视频通话小悬浮窗的位置
    private void updateViewPosition() {
        // Rounds the computed corner and lays the view out there with its measured size, so it
        // moves without changing size.
        int left = Math.round(xDownInScreen); // 距离左边的距离
        int top = Math.round(yDownInScreen); // 距离顶边的距离

        VoipLog.d("this.getMeasuredWidth() == " + this.getMeasuredWidth()
                + " this.getMeasuredHeight() == " + this.getMeasuredHeight());
        int width = left + this.getMeasuredWidth(); // 右边的距离
        int height = top + this.getMeasuredHeight(); // 底部的距离

        VoipLog.d("updateViewPosition : left == " + left + " top == " + top + " width == " + width
                + " height == " + height);
        // 更新悬浮窗的位置
        layout(left, top, width, height);
    }

    /**
     * 
     * 开始缩放动画
     */

    public void startScaleAnimation() {
        // scaleX and scaleY go from 1.0 to 0.3 together over 1000 ms with accelerate-decelerate
        // easing.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this, "scaleX", 1.0f, 0.3f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this, "scaleY", 1.0f, 0.3f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(anim1, anim2);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                int width = SelfScaleLayout.this.getMeasuredWidth();
                int height = SelfScaleLayout.this.getMeasuredHeight();
                VoipLog.d("onAnimationStart :: width == " + width + " height == " + height);
                if (mOnScaleAnimationListener != null) {
                    mOnScaleAnimationListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int width = SelfScaleLayout.this.getMeasuredWidth();
                int height = SelfScaleLayout.this.getMeasuredHeight();
                VoipLog.d("onAnimationEnd :: width == " + width + " height == " + height);

                SelfScaleLayout.this.getWidth();
                SelfScaleLayout.this.getHeight();
                VoipLog.d("onAnimationEnd2 :: width2 == " + width + " height2 == " + height);

                ViewGroup.LayoutParams layoutParams = SelfScaleLayout.this.getLayoutParams();
                // After the scale ends, the layout params are set to 30% of the measured size, so
                // 400x600 becomes 120x180, before the listener's onAnimationEnd runs.
                layoutParams.width = (int)(SelfScaleLayout.this.getMeasuredWidth() * 0.3f);
                layoutParams.height = (int)(SelfScaleLayout.this.getMeasuredHeight() * 0.3f);
                if (mOnScaleAnimationListener != null) {
                    mOnScaleAnimationListener.onAnimationEnd();
                }
            }
        });
        animatorSet.start();
    }

    public interface OnScaleAnimationListener {
        /**
         * 在动画执行结束时被回调
         */
        public void onAnimationEnd();

        /**
         * 在动画开始执行时被回调
         */
        public void onAnimationStart();
    }

    /**
     * 
     * 获取当前手机status状态栏的高度
     * 
     * @return 状态栏高度
     */
    public static int getStatusBarHeight() {
        // Reads the status_bar_height dimension id from the platform's internal R$dimen class by
        // reflection and converts it to pixels. Any failure is printed and leaves 0, which callers
        // then subtract as no offset.
        if (0 == statusBarHeight) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resourceId = (Integer) field.get(obj);
                statusBarHeight = GlobalData.app().getResources()
                        .getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
