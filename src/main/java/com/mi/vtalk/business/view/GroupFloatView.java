/*
 * Shows one participant of a group call as a floating tile built on BaseFloatView. After inflating
 * and binding its views, it switches between ring, wave, video and audio states and resizes the
 * avatar and name text for small, large, ring and square layouts. Call-wide facts such as video
 * mode, group ringing, group speaking and the joined-user count come from the CallStateManager
 * singleton. Touches drag the tile under narrow conditions, and a near-still tap is turned into a
 * click. Two animations run on the avatar: an alpha breathing effect while ringing, and a looping
 * frame ring shown only for other users.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;

public class GroupFloatView extends BaseFloatView {
    private static final String TAG = "GroupFloatView";
    /**
     * The small tile is square: its height equals the inherited SMALL_WIDTH.
     */
    public static final int SMALL_HEIGHT = SMALL_WIDTH;
    public static final int LARGE_WIDTH = DisplayUtils.dip2px(106.67f);
    public static final int LARGE_HEIGHT = DisplayUtils.dip2px(106.67f);

    public static final int LARGE_RING_WIDTH = DisplayUtils.dip2px(62);
    public static final int LARGE_RING_HEIGHT = DisplayUtils.dip2px(68);

    /**
     * Limits passed to CommonUtils.getFittedText when the name is shortened: 13 for large video
     * tiles, 8 for small ones and 10 for ring size.
     */
    private static final int DISP_USER_NAME_MAX_WIDTH_LARGE = 13;
    private static final int DISP_USER_NAME_MAX_WIDTH_SMALL = 8;
    private static final int DISP_USER_NAME_MAX_WIDTH_RING = 10;


    /**
     * Looping three-frame ring drawn in mAvatarDotIv over the avatar; it is started only for other
     * users, never for mIsMyself.
     */
    private AnimationDrawable mAvatarDotAnim;
    private ImageView mAvatarDotIv;

    /**
     * On API 19 and later the status bar height is added to each dp offset; on older releases only
     * the dp offset is used.
     */
    public static final int STATUS_TOP_MARGIN = DisplayUtils.dip2px(170f) + (Build.VERSION.SDK_INT >= 19 ? FloatVideoView.getStatusBarHeight() : 0);
    public static final int IMMERSE_TOP_MARGIN = DisplayUtils.dip2px(56.67f) + (Build.VERSION.SDK_INT >= 19 ? FloatVideoView.getStatusBarHeight() : 0);
    public static final int IMMERSE_TOP_RING_MARGIN = DisplayUtils.dip2px(125.67f) + (Build.VERSION.SDK_INT >= 19 ? FloatVideoView.getStatusBarHeight() : 0);

    /**
     * Set to null by stopBreathAnimator, so the null check in setBreath then keeps it from being
     * restarted.
     */
    private ObjectAnimator mBreathAnimator;
    /**
     * True only after setBreath has started the breathing animator and until stopBreathAnimator
     * ends it.
     */
    private boolean mIsBreath;
    private boolean mIsAvatarBgBreath;
    /**
     * Latches the first breathing request: once true, later setBreath(true) calls do nothing, even
     * if the tile was not ringing at that time.
     */
    private boolean mNeedBreath;
    /**
     * Plain holder for a time value supplied from outside and returned by the getTime override.
     */
    private long mTime;

    public GroupFloatView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public void setTime(long time) {
        mTime = time;
    }

    @Override
    public long getTime() {
        return mTime;
    }

    public GroupFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GroupFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Every view must be found here before initAnimator runs, because the animators target
     * mAvatarIv and mAvatarDotIv.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        inflate(context, R.layout.float_video_view, this);
        mRenderView = (RelativeLayout) findViewById(R.id.renderview_stream);
        mAvatarBlurIv = (ImageView) findViewById(R.id.avatar_blur);
        mBackgroundIv = (ImageView) findViewById(R.id.background);
        mInfoView = findViewById(R.id.call_small_window_info_ui);
        mAvatarDotIv = (ImageView) findViewById(R.id.call_small_window_dot);
        mAvatarIv = (ImageView) findViewById(R.id.avatar);
        mNameTv = (TextView) findViewById(R.id.name);
        mTipTv = (TextView) findViewById(R.id.call_small_window_tip);
        // 0 = small, 1 = standard, 2 = large font setting
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_group_tip_text_size_small));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_group_tip_text_size_standard));
                break;
            case TextSizeUtils.fontSizeStandard:
                mTipTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_group_tip_text_size_large));
                break;
        }
        mForegroundView = findViewById(R.id.call_small_window_foreground);
        mHintTv = (TextView) findViewById(R.id.call_small_window_hint_show_time);
        initAnimator();
    }

    /**
     * The breathing animator fades the avatar from 0.3 to 1 alpha over 1200 ms after a 1000 ms
     * delay and repeats forever in reverse, so one full dim-bright-dim cycle takes 2400 ms.
     * Building it does not start it; only setBreath does.
     */
    private void initAnimator() {
        mBreathAnimator = ObjectAnimator.ofFloat(mAvatarIv, "alpha", 0.3f, 1f);
        mBreathAnimator.setInterpolator(new LinearInterpolator());
        mBreathAnimator.setDuration(1200);
        mBreathAnimator.setStartDelay(1000);
        mBreathAnimator.setRepeatCount(-1);
        mBreathAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        mBreathAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // end() is called in stopBreathAnimator, and it can stop the fade at any alpha, so
                // the avatar is reset to fully opaque here.
                mAvatarIv.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Three frames of 300 ms each with one-shot off give a ring that loops every 900 ms until
        // stopAvatarDotAnimation.
        mAvatarDotAnim = new AnimationDrawable();
        mAvatarDotAnim.addFrame(getResources().getDrawable(R.drawable.circle_ring_1), 300);
        mAvatarDotAnim.addFrame(getResources().getDrawable(R.drawable.circle_ring_2), 300);
        mAvatarDotAnim.addFrame(getResources().getDrawable(R.drawable.circle_ring_3), 300);
        mAvatarDotAnim.setOneShot(false);
        mAvatarDotIv.setImageDrawable(mAvatarDotAnim);
        initAnim();
    }

    /**
     * Always returns true, so the tile consumes every gesture itself. A release counts as a tap
     * only if the finger moved under 2 dp on both axes: for example, at a density where dip2px(2)
     * is 4 px, a press at (100, 200) released at (102, 201) clicks, while one released at (105,
     * 200) does not.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The starting margins and raw screen points are saved so updateViewPosition can
                // offset from them while the finger moves.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
                mRightMargin = lp.rightMargin;
                mTopMargin = lp.topMargin;
                mXDownInScreen = event.getRawX();
                mYDownInScreen = event.getRawY();
                mXInScreen = event.getRawX();
                mYInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                mXInScreen = event.getRawX();
                mYInScreen = event.getRawY();
                // Dragging is allowed only for a small, non-square tile in background state when
                // exactly two users have joined; otherwise moves only update the tracked point.
                if (!mIsLarge && isBackgroundState() && !mIsSquare && CallStateManager.getsInstance().getJoinedUsers().size()==2) {
                    updateViewPosition();
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(mXDownInScreen - mXInScreen) < DisplayUtils.dip2px(2)
                        && Math.abs(mYDownInScreen - mYInScreen) < DisplayUtils.dip2px(2)) {
                    // callOnClick exists from API 15; older releases fall back to performClick.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        callOnClick();
                    } else {
                        performClick();
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void updateNameTextView() {
        int maxWidth = DISP_USER_NAME_MAX_WIDTH_SMALL;

        if (mNameTv.getTextSize() == getResources().getDimensionPixelSize(R.dimen.micro_video_large_size_call_time_size)
                && CallStateManager.getsInstance().isVideo()
                && !CallStateManager.getsInstance().isGroupRinging()
                ) {
            maxWidth = DISP_USER_NAME_MAX_WIDTH_LARGE;
        }

        String nameStr = CommonUtils.getFittedText(mNameTvContent, maxWidth, null);
        mNameTv.setText(nameStr);
    }

    @Override
    protected void updateUserAvatar(String avatarUrl) {
        if (mUser == null) {
            VoipLog.w(TAG, "updateUserAvatar, but mUser is null");
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
        } else {
            VoipLog.d(TAG, getUserId() + " updateUserAvatar=" + avatarUrl);
            if (mIsMyself && TextUtils.isEmpty(avatarUrl)) {
                avatarUrl = VTAccountManager.getInstance().getAvatarUrl();
            }
            mUser.setAvatarUrl(avatarUrl);
            UserAvatarImage userAvatarImage = new UserAvatarImage(mUser);
            RoundAvatarFilter roundAvatarFilter = new RoundAvatarFilter();
            userAvatarImage.filter = roundAvatarFilter;
            userAvatarImage.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
            mImageWorker.loadImage(userAvatarImage, mAvatarIv);

            //更新模糊背景
            if (!TextUtils.isEmpty(avatarUrl)) {
                updateAvatarBlur(avatarUrl);
            }
        }
    }


    @Override
    public void setLarge(boolean flag) {
        if (mIsLarge != flag) {
            mIsLarge = flag;
            if (mIsLarge) {
                adjustToLargeSize();
            } else {
                if (!mIsSquare) {
                    adjustToSmallSize();
                }
            }
        }
    }

    @Override
    public void setSquareMode(boolean flag) {
        // This check runs on every call, even when the mode is unchanged, so a ringing tile for
        // another user keeps its dot ring running.
        if (mCurrentState == STATE_RING && !mIsMyself) {
            startAvatarDotAnimation();
        }
        if (mIsSquare != flag) {
            mIsSquare = flag;
            if (mIsSquare) {
                adjustToLargeSize();
                if (mCurrentState == STATE_RING) {
                    mBackgroundIv.setVisibility(View.GONE);
                    if (!mIsMyself) {
                        mTipTv.setVisibility(View.VISIBLE);
                        mTipTv.setText(R.string.call_window_top_tip_wait_answer);
                    }
                } else if (mCurrentState == STATE_WAVE) {
                    mAvatarBlurIv.setVisibility(View.VISIBLE);
                    mBackgroundIv.setVisibility(View.GONE);
                    if (!mIsMyself) {
                        mTipTv.setVisibility(View.VISIBLE);
                        mTipTv.setText(R.string.call_window_top_tip_waiting);
                    }
                }
            } else {
                // Leaving square mode goes back to the small size only during a group video talk
                // while the tile is not large; otherwise it uses ring size while the group is
                // ringing, or else the large size.
                if (CallStateManager.getsInstance().isGroupSpeaking() && CallStateManager.getsInstance().isVideo()
                        && !mIsLarge) {
                    adjustToSmallSize();
                    if (mCurrentState == STATE_RING) {
                        mBackgroundIv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (CallStateManager.getsInstance().isGroupRinging()) {
                        adjustToRingSize();
                    } else {
                        adjustToLargeSize();
                    }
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
        // The avatar and the dot ring are given the same LayoutParams object, so the ring always
        // matches the avatar's 46.67 dp size.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAvatarIv.getLayoutParams();
        lp.width = DisplayUtils.dip2px(46.67f);
        lp.height = DisplayUtils.dip2px(46.67f);
        mAvatarIv.setLayoutParams(lp);
        mAvatarDotIv.setLayoutParams(lp);
        mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_small_size_call_time_size));
        // The name is fitted before the font-setting switch below changes the text size, so the 8
        // limit is used whatever size that switch picks.
        String nameStr = CommonUtils.getFittedText(mNameTvContent, DISP_USER_NAME_MAX_WIDTH_SMALL, null);
        mNameTv.setText(nameStr);
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_measure_small_size_call_time_size));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_measure_standard_size_call_time_size));
                break;
            case TextSizeUtils.fontSizeStandard:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_small_size_call_time_size));
                break;
        }
    }

    @Override
    protected void adjustToLargeSize() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAvatarIv.getLayoutParams();
        lp.width = DisplayUtils.dip2px(66.67f);
        lp.height = DisplayUtils.dip2px(66.67f);
        mAvatarIv.setLayoutParams(lp);
        mAvatarDotIv.setLayoutParams(lp);
        mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_large_size_call_time_size));
        // The text size has just been set to exactly this dimension in pixels, so the first test
        // passes and the limit depends only on video mode and group ringing: 13 in a non-ringing
        // video call, otherwise 8.
        int maxWidth = DISP_USER_NAME_MAX_WIDTH_SMALL;

        if (mNameTv.getTextSize() == getResources().getDimensionPixelSize(R.dimen.micro_video_large_size_call_time_size)
                && CallStateManager.getsInstance().isVideo()
                && !CallStateManager.getsInstance().isGroupRinging()) {
            maxWidth = DISP_USER_NAME_MAX_WIDTH_LARGE;
        }

        String nameStr = CommonUtils.getFittedText(mNameTvContent, maxWidth, null);
        mNameTv.setText(nameStr);
        // The font setting then overrides the text size used while fitting the name, without
        // fitting it again.
        switch (TextSizeUtils.getFontSize()) {
            case TextSizeUtils.fontSizeBig:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_measure_small_size_call_time_size_large));
                break;
            case TextSizeUtils.fontSizeMiddle:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_measure_standard_size_call_time_size_large));
                break;
            case TextSizeUtils.fontSizeStandard:
                mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_large_size_call_time_size));
                break;
        }
    }

    /**
     * Ring size is 92 × 0.5 = 46 dp. Only the avatar's LayoutParams change here, and the dot ring
     * is stopped and hidden instead of being resized.
     */
    private void adjustToRingSize() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mAvatarIv.getLayoutParams();
        lp.width = DisplayUtils.dip2px(92 * 0.5f);
        lp.height = DisplayUtils.dip2px(92 * 0.5f);
        mAvatarIv.setLayoutParams(lp);
        mNameTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.micro_video_normal_size_call_time_size));
        String nameStr = CommonUtils.getFittedText(mNameTvContent, DISP_USER_NAME_MAX_WIDTH_RING, null);
        mNameTv.setText(nameStr);
        stopAvatarDotAnimation();
    }

    /**
     * Starts breathing only on the first request, and only if the tile is ringing at that moment;
     * later calls, or calls made when the animator is already null, change nothing more.
     */
    public void setBreath(boolean needBreath) {
        if (!mNeedBreath && needBreath) {
            mNeedBreath = true;
            if (mCurrentState == STATE_RING) {
                mIsBreath = true;
                if (mBreathAnimator != null) {
                    VoipLog.d(TAG, "mBreathAnimator start");
                    mBreathAnimator.start();
                }
            }
        }
    }

    @Override
    public void setBackgroundBlur(boolean isBackgroundBlur, String avatarUrl) {
        VoipLog.d(TAG, "setBackgroundBlur isBackgroundBlur=" + isBackgroundBlur);
        if (mIsBackgroundBlur != isBackgroundBlur) {
            mIsBackgroundBlur = isBackgroundBlur;
            if (mIsMyself) {
                mAvatarBlurIv.setVisibility(mIsBackgroundBlur ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void updateViewBeforeAnimation(boolean isVideo) {
        // Audio transitions change nothing; video hides the stream in STATE_VIDEO or the avatar in
        // STATE_WAVE before animating.
        if (isVideo) {
            if (mCurrentState == STATE_VIDEO) {
                mRenderView.setVisibility(GONE);
            } else if (mCurrentState == STATE_WAVE) {
                mAvatarIv.setVisibility(GONE);
            }
        }
    }

    private void stopBreathAnimator() {
        // The flag check stops a second call, or a call made when breathing never started, from
        // reaching the animator after it was set to null.
        if (mIsBreath) {
            mIsBreath = false;
            mBreathAnimator.end();
            mBreathAnimator = null;
        }
    }

    @Override
    protected void setState(int state) {
        switch (state) {
            case STATE_RING:
                if (mCurrentState != STATE_RING) {
                    // The dot ring runs only on other users' ringing tiles; the local user's tile
                    // has it stopped.
                    if (!mIsMyself) {
                        startAvatarDotAnimation();
                    } else {
                        stopAvatarDotAnimation();
                    }
                    changeToRingState();
                }
                break;
            case STATE_VIDEO:
                if (mCurrentState != STATE_VIDEO) {
                    stopAvatarDotAnimation();
                    changeToVideoState();
                    stopBreathAnimator();
                }
                break;
            case STATE_WAVE:
                if (mCurrentState != STATE_WAVE) {
                    if (!mIsMyself) {
                        stopAvatarDotAnimation();
                    }
                    changeToWaveState();
                    stopBreathAnimator();
                    // In wave state a square or large tile uses the large size, and only a plain
                    // small tile shrinks.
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
            case STATE_AUDIO:
                // Audio state always uses the large avatar size, whatever the square or large
                // flags hold.
                if (mCurrentState != STATE_AUDIO) {
                    if (!mIsMyself) {
                        stopAvatarDotAnimation();
                    }
                    changeToAudioState();
                    stopBreathAnimator();
                    adjustToLargeSize();
                }
                break;
        }
    }

    /**
     * The avatar is first hidden and then shown again only for other users, so the local user's
     * wave tile shows neither video nor avatar. The square layout for others swaps the plain
     * background for the blur and shows the waiting tip.
     */
    private void changeToWaveState() {
        VoipLog.d(TAG, "changeToWaveState mCurrentState=" + mCurrentState + ", userId=" + getUserId());
        mRenderView.setVisibility(GONE);
        mAvatarIv.setVisibility(GONE);
        if (!mIsMyself) {
            mAvatarIv.setVisibility(VISIBLE);
            mNameTv.setVisibility(VISIBLE);
        }
        mForegroundView.setVisibility(GONE);
        mHintTv.setVisibility(GONE);
        if (mIsSquare && !mIsMyself) {
            mBackgroundIv.setVisibility(GONE);
            mAvatarBlurIv.setVisibility(VISIBLE);
            mTipTv.setVisibility(VISIBLE);
            mTipTv.setText(R.string.call_window_top_tip_waiting);
        } else {
            mBackgroundIv.setVisibility(VISIBLE);
            mAvatarBlurIv.setVisibility(GONE);
            mTipTv.setVisibility(GONE);
        }
        mCurrentState = STATE_WAVE;
    }

    /**
     * The visibility is set on every call, but the drawable is started only when it is not already
     * running, so repeated calls keep one loop.
     */
    private void startAvatarDotAnimation() {
        mAvatarDotIv.setVisibility(VISIBLE);
        if (mAvatarDotAnim != null && !mAvatarDotAnim.isRunning())
            mAvatarDotAnim.start();
    }

    /**
     * Hides the ring first, then stops it only if it is running; it can be called any number of
     * times.
     */
    private void stopAvatarDotAnimation() {
        mAvatarDotIv.setVisibility(GONE);
        if (mAvatarDotAnim != null && mAvatarDotAnim.isRunning())
            mAvatarDotAnim.stop();
    }
}
