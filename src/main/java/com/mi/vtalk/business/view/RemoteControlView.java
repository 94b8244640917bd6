/*
 * Control bar for remote phone control. It inflates menu, home and back buttons, a message line
 * and a loading area, and forwards button presses to the ScreenControlManager singleton. The menu
 * button goes through a GestureDetector, so a single tap and a long press send different commands;
 * home and back use plain click listeners. showLoading disables and dims the buttons and starts a
 * frame animation. hideLoading re-enables the buttons but leaves them dim until startPanelAnimator
 * brightens their backgrounds. The three message show/hide pairs share one TextView.
 */
package com.mi.vtalk.business.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.ScreenControlManager;

public class RemoteControlView extends RelativeLayout {

    private final static int LIGHT_ALPHA_VALUE = 204; // 80%   light
    private final static int DARK_ALPHA_VALUE = 77;   // 30%   dark
    private final static int MAX_ALPHA_VALUE = 255;   // 100%

    private final static int ANIMATION_TIME = 500;    // ms

    private GestureDetector mMenuGestureDetector;

    private View mPhoneBack;

    private View mPhoneHome;

    private View mPhoneMenu;

    private TextView mMessageTipTv;

    private RelativeLayout mLoadingLayout;

    private AnimationDrawable mPointLoadingViewDrawable;

    private ValueAnimator mPanelAnimator;

    public RemoteControlView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        inflate(context, R.layout.phone_control_bar, this);
        mMenuGestureDetector = new GestureDetector(context, new MyMenuOnGestureListener());
        mPhoneMenu = findViewById(R.id.phone_menu);
        mPhoneMenu.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Feeds every touch to the detector and returns false, so the button's own touch
                // handling still runs.
                mMenuGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        mPhoneHome = findViewById(R.id.phone_home);
        mPhoneHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenControlManager.getsInstance().sendClickHome();
            }
        });

        mPhoneBack = findViewById(R.id.phone_back);
        mPhoneBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenControlManager.getsInstance().sendClickBack();
            }
        });

        mMessageTipTv = (TextView)findViewById(R.id.phone_message_tips);

        mLoadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
        // The loading view's background must be an AnimationDrawable, or this cast throws during
        // construction.
        mPointLoadingViewDrawable = (AnimationDrawable)(findViewById(R.id.phone_loading_view)).getBackground();

        // The three keyframes are spread evenly over 500 ms. With the linear interpolator, alpha
        // rises from 77 to 255 in the first 250 ms, then falls to 204 in the second 250 ms.
        mPanelAnimator = ValueAnimator.ofFloat(DARK_ALPHA_VALUE, MAX_ALPHA_VALUE, LIGHT_ALPHA_VALUE);
        mPanelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is a Float. Each step is truncated to int and applied to all
                // three button backgrounds together.
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                mPhoneMenu.getBackground().setAlpha((int)value);
                mPhoneHome.getBackground().setAlpha((int)value);
                mPhoneBack.getBackground().setAlpha((int)value);
            }
        });
        mPanelAnimator.setInterpolator(new LinearInterpolator());
        mPanelAnimator.setDuration(ANIMATION_TIME);
    }

    public void showLoading() {
        mPhoneMenu.setEnabled(false);
        mPhoneHome.setEnabled(false);
        mPhoneBack.setEnabled(false);

        mLoadingLayout.setVisibility(View.VISIBLE);
        mPointLoadingViewDrawable.start();

        // Cancelling first keeps a running brightening animation from overwriting the dark alpha
        // set just below.
        if (mPanelAnimator.isRunning()) {
            mPanelAnimator.cancel();
        }

        mPhoneMenu.getBackground().setAlpha(DARK_ALPHA_VALUE);
        mPhoneHome.getBackground().setAlpha(DARK_ALPHA_VALUE);
        mPhoneBack.getBackground().setAlpha(DARK_ALPHA_VALUE);
    }

    public void hideLoading() {
        mPhoneMenu.setEnabled(true);
        mPhoneHome.setEnabled(true);
        mPhoneBack.setEnabled(true);

        // The buttons keep the dark alpha from showLoading; startPanelAnimator brings them back to
        // the light level.
        mPointLoadingViewDrawable.stop();
        mLoadingLayout.setVisibility(View.GONE);
    }

    public void showScreenLockMessage() {
        mMessageTipTv.setVisibility(View.VISIBLE);
        mMessageTipTv.setText(R.string.screen_lock_message);
    }

    public void hideScreenLockMessage() {
        // Every hide method clears and hides the same TextView, so any of them removes whichever
        // message is showing.
        mMessageTipTv.setText("");
        mMessageTipTv.setVisibility(View.GONE);
    }

    public void showWaitingFlowMessage() {
        mMessageTipTv.setVisibility(View.VISIBLE);
        mMessageTipTv.setText(R.string.waiting_flow_message);
    }

    public void hideWaitingFlowMessage() {
        mMessageTipTv.setText("");
        mMessageTipTv.setVisibility(View.GONE);
    }

    public void showEndControlMessage() {
        mMessageTipTv.setVisibility(View.VISIBLE);
        mMessageTipTv.setText(R.string.end_control_message);
    }

    public void hideEndControlMessage() {
        mMessageTipTv.setText("");
        mMessageTipTv.setVisibility(View.GONE);
    }

    public void startPanelAnimator() {
        // Starts from the dark value and ends at LIGHT_ALPHA_VALUE, so the buttons settle at the
        // light level when it finishes.
        mPanelAnimator.start();
    }

    public class MyMenuOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The detector's return value is ignored by the touch listener, so returning false
            // only means the tap command has already been sent.
            ScreenControlManager.getsInstance().sendClickMenu();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ScreenControlManager.getsInstance().sendLongPressMenu();
        }
    }
}
