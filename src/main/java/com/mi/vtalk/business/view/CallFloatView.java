/*
 * A floating call window that inflates the remote-video layout and switches which of its children
 * are visible for the ring, video, wave and audio call states and for the small, large and square
 * size modes. setState sends each new state to a change method and then resizes the avatar and
 * name through adjustToLargeSize or adjustToSmallSize. setLarge and setSquareMode re-run the same
 * resizing and, in wave state, swap the blurred avatar, plain background and tip. The mode flags
 * and current state come from the base class and are shared by all of these methods. Touch
 * handling drags the window by its layout margins only under narrow conditions, and turns a
 * near-stationary press into a click.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.BoxBlurFilter;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;

public class CallFloatView extends BaseFloatView {
    /**
     * Character budgets passed to CommonUtils.getFittedText for the name: 8 in the small layout,
     * 17 in the large one.
     */
    private static final int DISP_USER_NAME_WIDTH_SMALL = 8;
    private static final String TAG = "CallFloatView";
    private static final int DISP_USER_NAME_WIDTH_LARGE = 17;
    /**
     * Captured once when the class loads, so later changes to GlobalData's screen size are not
     * seen here.
     */
    protected static final int REMOTE_WIDTH = GlobalData.screenWidth;
    protected static final int REMOTE_HEIGHT = GlobalData.screenHeight;
    protected static final int LARGE_WIDTH = DisplayUtils.dip2px(220);
    protected static final int LARGE_HEIGHT = DisplayUtils.dip2px(123.33f);
    /**
     * Both top margins are computed in the static block below, because each adds the status bar
     * height only on KitKat and later.
     */
    protected static final int STATUS_TOP_MARGIN;
    protected static final int IMMERSE_TOP_MARGIN;

    static {
        // Example: if dip2px(183.33f) gives 550px and the status bar is 75px on a KitKat device,
        // STATUS_TOP_MARGIN is 625. Before KitKat it is 550.
        int marginTop = DisplayUtils.dip2px(183.33f);
        int statusHeight = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ? FloatVideoView
                .getStatusBarHeight() : 0;
        STATUS_TOP_MARGIN = marginTop + statusHeight;
        IMMERSE_TOP_MARGIN =
                DisplayUtils.dip2px(56.67f) + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ?
                        FloatVideoView.getStatusBarHeight() : 0);
    }

    /**
     * True while a message is pending. It blocks dragging in onTouchEvent, and setHasMsg uses it
     * to snap the window back.
     */
    private boolean mHasMsg;

    public CallFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor ends in init, so the child view fields are bound whichever constructor
        // the inflater or caller uses.
        init(context, attrs, defStyle);
    }

    public CallFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CallFloatView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * The view fields used by every other method stay null until this inflates the layout and
     * binds them. After that it sizes the connecting tip from the font setting and loads the fade
     * animations.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        final View view = inflate(context, R.layout.view_remote_video, this);

        mRenderView = (RelativeLayout) view.findViewById(R.id.rl_render_view);
        mAvatarBlurIv = (ImageView) view.findViewById(R.id.iv_avatar_blur);
        mBackgroundIv = (ImageView) view.findViewById(R.id.iv_background);
        mInfoView = view.findViewById(R.id.ll_info);
        mAvatarIv = (ImageView) view.findViewById(R.id.iv_avatar);
        mNameTv = (TextView) view.findViewById(R.id.tv_name);
        mTipTv = (TextView) view.findViewById(R.id.tv_connecting_tip);
        // If getFontSize returns none of the three constants, the tip keeps the size given in the
        // layout.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .big_tv_tip_connecting));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .normal_tv_tip_connecting));
                break;
            case TextSizeUtils.fontSizeStandard:
                mTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .small_tv_tip_connecting));
                break;
        }

        mForegroundView = view.findViewById(R.id.view_foreground);
        mHintTv = (TextView) view.findViewById(R.id.tv_hint);

        initAnimator();
    }

    /**
     * The fade-out listener hides the foreground view when the animation ends.
     * hideForegroundView's animated path only starts the fade and relies on this callback to set
     * GONE.
     */
    protected void initAnimator() {
        mFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mForegroundView.setVisibility(View.GONE);
            }
        });

        initAnim();
    }

    /**
     * Returns true for every event so this view keeps receiving the move and up events of each
     * gesture it starts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时，记录必要数据
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // The margins at press time are the anchor that updateViewPosition moves from. Raw
                // coordinates are screen-based, so they stay valid while the view itself moves.
                mRightMargin = layoutParams.rightMargin;
                mTopMargin = layoutParams.topMargin;
                mXDownInScreen = event.getRawX();
                mYDownInScreen = event.getRawY();
                // The current point is reset to the down point, so a tap with no move events
                // measures zero distance on ACTION_UP.
                mXInScreen = event.getRawX();
                mYInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                mXInScreen = event.getRawX();
                mYInScreen = event.getRawY();
                // Dragging is allowed only when the window is small, isBackgroundState() holds,
                // square mode is off and no message is pending. In every other case the finger
                // still updates the current point, but the window stays put.
                if (!mIsLarge && isBackgroundState() && !mIsSquare && !mHasMsg) { // square的时候不能移动
                    updateViewPosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release counts as a click only if the finger moved less than 2dp on both axes.
                // Example: at density 3 that is under 6px, so a 4px jitter still clicks but a 10px
                // drag does not.
                if (Math.abs(mXDownInScreen - mXInScreen) < DisplayUtils.dip2px(2)
                        && Math.abs(mYDownInScreen - mYInScreen) < DisplayUtils.dip2px(2)) {
                    // callOnClick exists from API 15 (ICE_CREAM_SANDWICH_MR1). Older versions fall
                    // back to performClick.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        callOnClick();
                    } else {
                        performClick();
                    }
                }
                break;
        }
        return true;
    }

    public void setHasMsg(boolean hasMsg) {
        VoipLog.d(TAG, "setHasMsg hasMsg=" + hasMsg);
        // Acts only on a change. Turning the flag on during a video call moves the window back to
        // its default margins through recoverPosition.
        if (mHasMsg != hasMsg) {
            mHasMsg = hasMsg;
            if (mHasMsg && CallStateManager.getsInstance().isVideo()) {
                recoverPosition();
            }
        }
    }

    @Override
    protected void updateNameTextView() {
        // Names that pass isValidFormattedNumber are shown whole. Any other name is cut by
        // getFittedText to 17 or 8 characters, and the text size is then reset from the font
        // setting.
        String nameStr;
        if (VTPhoneNumUtils.isValidFormattedNumber(mNameTvContent)) {
            nameStr = mNameTvContent;
        } else {
            int count;
            // The large budget of 17 is used only when the current pixel text size equals this
            // dimension exactly. Any other size gets the small budget of 8.
            if (mNameTv.getTextSize() == getResources().getDimensionPixelSize(2131362157)) {
                count = DISP_USER_NAME_WIDTH_LARGE;
            } else {
                count = DISP_USER_NAME_WIDTH_SMALL;
            }
            nameStr = CommonUtils.getFittedText(mNameTvContent, count, null);
        }
        mNameTv.setText(nameStr);
        // The size is set after the text is fitted, so the check above sees the size left by the
        // previous call or by the adjust methods.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131362160));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131362155));
                break;
            case TextSizeUtils.fontSizeStandard:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .small_tv_name_large));
                break;
        }
    }

    @Override
    protected void updateUserAvatar(String url) {
        // With no user, the call's default loading bitmap is shown and no load is started.
        if (null == mUser) {
            VoipLog.w(TAG, "updateUserAvatar, but mUser is null");
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
        } else {
            VoipLog.d(TAG, getUserId() + " updateUserAvatar=" + url);
            // 使用最新的头像地址
            if (mIsMyself && TextUtils.isEmpty(url)) {
                url = VTAccountManager.getInstance().getAvatarUrl();
            }
            mUser.setAvatarUrl(url);
            // The avatar is loaded through mImageWorker with a round filter, and the default
            // loading bitmap is shown until the load completes.
            UserAvatarImage image = new UserAvatarImage(mUser);
            image.filter = new RoundAvatarFilter();
            image.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(image, mAvatarIv);

            // 刷新小边框背景
            if (!mIsMyself && !TextUtils.isEmpty(url)) {
                updateAvatarBlur(url);
            }
        }
    }

    @Override
    public void recoverPosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.rightMargin = sDefaultMargin;
        if (BaseActivity.isMIUIV6) {
            layoutParams.topMargin = sDefaultMargin + Math.max(mLimitMarginArray[0], FloatVideoView
                    .getStatusBarHeight());
        } else {
            layoutParams.topMargin = sDefaultMargin + mLimitMarginArray[0];
        }

        setLayoutParams(layoutParams);
    }

    @Override
    public void hideInfoView() {
        mAvatarIv.setVisibility(View.GONE);
        mNameTv.setVisibility(View.GONE);
    }

    @Override
    public void setLarge(boolean large) {
        // Ignored when unchanged. Going large always resizes. Going small skips resizing in square
        // mode, but mIsLarge is still cleared, and setSquareMode reads it when square mode ends.
        if (mIsLarge != large) {
            mIsLarge = large;
            if (mIsLarge) {
                adjustToLargeSize();
                // In wave state the large remote tile shows the blurred avatar and tip instead of
                // the plain background. The small branch below reverses this.
                if (mCurrentState == STATE_WAVE && !mIsMyself) {
                    mAvatarBlurIv.setVisibility(View.VISIBLE);
                    mBackgroundIv.setVisibility(View.GONE);
                    mTipTv.setVisibility(View.VISIBLE);
                }
            } else if (!mIsSquare) {
                // Square mode下，不能调整大小
                adjustToSmallSize();
                if (mCurrentState == STATE_WAVE) {
                    mAvatarBlurIv.setVisibility(View.GONE);
                    mBackgroundIv.setVisibility(View.VISIBLE);
                    mTipTv.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    public void setSquareMode(boolean square) {
        if (mIsSquare != square) {
            mIsSquare = square;
            // Square mode forces the large layout. It shows a connecting tip while ringing or a
            // switching tip in wave state.
            if (mIsSquare) {
                // 正方形下，强制变大
                adjustToLargeSize();
                if (mCurrentState == STATE_RING) {
                    // 背景
                    mBackgroundIv.setVisibility(View.GONE);
                    mTipTv.setVisibility(View.VISIBLE);
                    mTipTv.setText(R.string.tip_connecting);
                } else if (mCurrentState == STATE_WAVE) {
                    mAvatarBlurIv.setVisibility(View.VISIBLE);
                    mBackgroundIv.setVisibility(View.GONE);
                    mTipTv.setVisibility(View.VISIBLE);
                    mTipTv.setText(R.string.tip_switching);
                }
            } else {
                // Leaving square mode goes back to the small layout only during a speaking video
                // call when not in large mode. In every other case it stays large, and the tip is
                // hidden either way.
                if (CallStateManager.getsInstance().isSpeaking() && CallStateManager.getsInstance().isVideo() &&
                        !mIsLarge) {
                    adjustToSmallSize();
                    if (mCurrentState == STATE_RING) {
                        mBackgroundIv.setVisibility(View.VISIBLE);
                    }
                } else {
                    adjustToLargeSize();
                }
                if (mCurrentState == STATE_WAVE) {
                    mAvatarBlurIv.setVisibility(View.GONE);
                    mBackgroundIv.setVisibility(View.VISIBLE);
                }
                mTipTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void adjustToSmallSize() {
        // 头像
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mAvatarIv.getLayoutParams();
        lp.width = DisplayUtils.dip2px(46.67f);
        lp.height = DisplayUtils.dip2px(46.67f);
        mAvatarIv.setLayoutParams(lp);

        // 名字
        lp = (LinearLayout.LayoutParams) mNameTv.getLayoutParams();
        lp.topMargin = DisplayUtils.dip2px(4.67f);
        mNameTv.setLayoutParams(lp);

        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .big_tv_name_small));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .normal_tv_name_small));
                break;
            case TextSizeUtils.fontSizeStandard:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .small_tv_name_small));
                break;
        }
        // Unlike updateNameTextView, this fits mNameTvContent without the phone-number exception,
        // so any name is cut to 8 characters here.
        String nameStr = CommonUtils.getFittedText(mNameTvContent, DISP_USER_NAME_WIDTH_SMALL, null);
        mNameTv.setText(nameStr);
    }

    @Override
    protected void adjustToLargeSize() {
        // 头像
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mAvatarIv.getLayoutParams();
        lp.width = DisplayUtils.dip2px(66.67f);
        lp.height = DisplayUtils.dip2px(66.67f);
        mAvatarIv.setLayoutParams(lp);

        // 名字
        lp = (LinearLayout.LayoutParams) mNameTv.getLayoutParams();
        lp.topMargin = DisplayUtils.dip2px(10);
        mNameTv.setLayoutParams(lp);

        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131362155));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131362150));
                break;
            case TextSizeUtils.fontSizeStandard:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen
                        .small_tv_name_large));
                break;
        }

        // Fitted to 17 characters regardless of whether the name is a phone number.
        String nameStr = CommonUtils.getFittedText(mNameTvContent, DISP_USER_NAME_WIDTH_LARGE, null);
        mNameTv.setText(nameStr);
    }

    @Override
    public void setBackgroundBlur(boolean backgroundBlur, String avatarUrl) {
        VoipLog.d(TAG, "setBackgroundBlur: isBackgroundBlur=" + backgroundBlur + ", avatarUrl=" + avatarUrl);
        // Only a change of the flag acts. Calling again with true and a different URL does
        // nothing, because the flag has not changed and no new load starts.
        if (mIsBackgroundBlur != backgroundBlur) {
            mIsBackgroundBlur = backgroundBlur;
            if (mIsBackgroundBlur) {
                mAvatarBlurIv.setVisibility(View.VISIBLE);
                HttpImage image = new HttpImage(avatarUrl);
                // The URL is loaded with a BoxBlurFilter straight into the blur view.
                image.filter = new BoxBlurFilter();
                mImageWorker.loadImage(image, mAvatarBlurIv);
            } else {
                mAvatarBlurIv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateViewBeforeAnimation(boolean isVideo) {
        // With isVideo true, video state hides the render view and wave state shows the avatar.
        // With isVideo false, audio state hides the avatar and name. Every other combination
        // changes nothing.
        if (isVideo) {
            if (mCurrentState == STATE_VIDEO) {
                mRenderView.setVisibility(View.GONE);
            } else if (mCurrentState == STATE_WAVE) {
                mAvatarIv.setVisibility(View.VISIBLE);
            }
        } else {
            if (mCurrentState == STATE_AUDIO) {
                mAvatarIv.setVisibility(View.GONE);
                mNameTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setState(int state) {

        // Each branch runs only when the state changes, so repeat calls skip the visibility work.
        // Wave uses the large layout in square or large mode and the small one otherwise, and
        // audio always uses the large layout. Ring and video do no resizing here, and unknown
        // values do nothing.
        switch (state) {
            case STATE_RING: {
                if (mCurrentState != STATE_RING) {
                    changeToRingState();
                }
                break;
            }
            case STATE_VIDEO: {
                if (mCurrentState != STATE_VIDEO) {
                    changeToVideoState();
                }
                break;
            }
            case STATE_WAVE: {
                if (mCurrentState != STATE_WAVE) {
                    changeToWaveState();
                    if (mIsSquare) {
                        adjustToLargeSize();
                    } else {
                        if (mIsLarge) {
                            adjustToLargeSize();
                        } else {
                            adjustToSmallSize();
                        }
                    }
                }
                break;
            }
            case STATE_AUDIO: {
                if (mCurrentState != STATE_AUDIO) {
                    changeToAudioState();
                    adjustToLargeSize();
                }
                break;
            }
        }
    }

    /**
     * 讲话状态，无视频，有头像
     */
    private void changeToWaveState() {
        VoipLog.d(TAG, "changeToWaveState mCurrentState=" + mCurrentState + ", userId=" + getUserId());

        mRenderView.setVisibility(View.GONE);

        // The avatar is hidden first and then shown only for the remote party, so the local user's
        // tile shows no avatar in wave state.
        mAvatarIv.setVisibility(View.GONE);
        if (!mIsMyself) {
            mAvatarIv.setVisibility(View.VISIBLE);
            mNameTv.setVisibility(View.VISIBLE);
        }

        mForegroundView.setVisibility(View.GONE);
        mHintTv.setVisibility(View.GONE);

        // Small non-square windows and the local user's tile get the plain background with no tip.
        // A large or square remote tile gets the blurred avatar and a switching tip.
        if (!(mIsLarge || mIsSquare) || mIsMyself) {
            mAvatarBlurIv.setVisibility(View.GONE);
            // The background is shown only when neither the width nor the height equals the large
            // size. Example: if LARGE_WIDTH is 660px, a 660px-wide view leaves it unchanged even
            // when its height differs. Before the first layout both sizes are 0, so the background
            // is shown.
            if (getWidth() != LARGE_WIDTH && getHeight() != LARGE_HEIGHT) {
                mBackgroundIv.setVisibility(View.VISIBLE);
            }
            mTipTv.setVisibility(View.GONE);
        } else {
            mAvatarBlurIv.setVisibility(View.VISIBLE);
            mBackgroundIv.setVisibility(View.GONE);
            mTipTv.setVisibility(View.VISIBLE);
            mTipTv.setText(R.string.tip_switching);
        }

        // Recorded after the views are updated. setState's guard reads this to skip repeated
        // switches to wave.
        mCurrentState = STATE_WAVE;
    }

    @Override
    public void showForegroundView(boolean needAnimation) {
        if (needAnimation) {
            mForegroundView.startAnimation(mFadeInAnimation);
            mForegroundView.setVisibility(View.VISIBLE);
        } else {
            mForegroundView.setVisibility(View.VISIBLE);
        }
        // Brought to the front so it draws over the render and info views.
        mForegroundView.bringToFront();
    }

    @Override
    public void hideForegroundView(boolean needAnimation) {
        if (needAnimation) {
            // The view stays visible until the fade-out listener set in initAnimator hides it.
            mForegroundView.startAnimation(mFadeOutAnimation);
        } else {
            mForegroundView.setVisibility(View.GONE);
        }
    }

}
