/*
 * Abstract RelativeLayout base for the floating tile that shows one call participant, as a ringing
 * avatar, an audio avatar or a video render surface. setUser binds the participant and fills in
 * the name and avatar, fetching a missing phone number off the UI thread. The setState and
 * changeTo*State methods switch which child views are visible. A shared ForegroundInfo drives the
 * hint and cover overlay, and drag code clamps the tile's margins against screen edges and panel
 * limits. Subclasses must assign the child view fields, and initAnim must run before the
 * background fade is used. The static move offsets are shared by every instance.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.database.GroupMemberDao;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.GroupMember;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.BoxBlurFilter;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.VTPhoneNumUtils;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;

public abstract class BaseFloatView extends RelativeLayout {

    private static final String TAG = "BaseFloatView";
    /**
     * The small tile's width is this ratio times the screen width, and its height is that width
     * times 16/9; for example, a 1080-pixel-wide screen gives a width of roughly 240 and a height
     * of 426.
     */
    protected static final float FLOAT_VIEW_WIDTH_RATIO = 0.22222222f;
    protected static final float FLOAT_VIEW_SIZE_RATIO = 16f / 9;

    protected static final int STATE_DEFAULT = 0;
    protected static final int STATE_RING = 1;
    protected static final int STATE_VIDEO = 2;
    protected static final int STATE_WAVE = 3;
    protected static final int STATE_AUDIO = 4;
    protected static final int BORDER_NONE = 0;
    protected static final int BORDER_BLACK = 1;
    protected static final int BORDER_WHITE = 2;
    public static final int DIRECTION_TOP = 1;
    public static final int DIRECTION_BOTTOM = 2;

    protected static final int SCREEN_WIDTH = GlobalData.screenWidth;
    /**
     * Static values are computed once, when the class initializes, from GlobalData, so later
     * changes to GlobalData do not reach these sizes; below KitKat the status bar height is
     * subtracted.
     */
    protected static final int SCREEN_HEIGHT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? GlobalData.screenHeight
            : (GlobalData.screenHeight) - FloatVideoView.getStatusBarHeight();
    protected static final int SMALL_WIDTH = (int) (FLOAT_VIEW_WIDTH_RATIO * SCREEN_WIDTH);
    protected static final int SMALL_HEIGHT = (int) (FLOAT_VIEW_SIZE_RATIO * SMALL_WIDTH);
    /**
     * Inset applied by setBorder so the border drawable shows around the content.
     */
    protected static final int PADDING = DisplayUtils.dip2px(0.33f);
    
    /**
     * Smallest gap updateViewPosition keeps between the tile and each screen edge while dragging.
     */
    protected static final int sDefaultMargin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? FloatVideoView.getStatusBarHeight() : DisplayUtils.dip2px(13.33f);
    /**
     * Minimum top margin while the top panel is shown, as applied by setLimitDirection.
     */
    protected static final int sLimitTopMargin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? BaseCallView.TOP_PANEL_HEIGHT + FloatVideoView.getStatusBarHeight()
            : BaseCallView.TOP_PANEL_HEIGHT;
    private static int sLimitBottomMargin = BaseCallView.OP_PANEL_HEIGHT;
    /**
     * Static and public, so every tile reads and overwrites the same values; setLimitDirection
     * recomputes them as the distance a tile must shift to clear a panel.
     */
    public static int sMoveTopMargin = sLimitTopMargin - sDefaultMargin;
    public static int sMoveBottomMargin = sLimitBottomMargin - sDefaultMargin;

    /**
     * Holds one of the STATE_* values; isBackgroundState treats VIDEO and WAVE alike.
     */
    protected int mCurrentState = STATE_DEFAULT;
    protected int mCurrentBorder = BORDER_NONE;

    protected RelativeLayout mRenderView;
    protected ImageView mBackgroundIv;
    protected ImageView mAvatarIv;
    protected ImageView mAvatarBlurIv;
    protected TextView mNameTv;
    protected TextView mTipTv;
    protected ImageWorker mImageWorker;
    protected OnFloatViewListener mListener;
    protected User mUser;

    protected View mForegroundView;
    protected TextView mHintTv;
    
    protected View mInfoView;

    protected Animation mBgFadeInAnimation;
    protected Animation mBgFadeOutAnimation;
    protected Animation mFadeInAnimation;
    protected Animation mFadeOutAnimation;

    /**
     * The touch-down point and the current finger point; updateViewPosition moves the tile by
     * their difference, starting from mRightMargin and mTopMargin.
     */
    protected float mXDownInScreen;
    protected float mYDownInScreen;
    protected float mXInScreen;
    protected float mYInScreen;

    protected int mRightMargin;
    protected int mTopMargin;
    /**
     * Top margin captured by setLimitDirection; adjustMargin offsets from it rather than from the
     * current position.
     */
    protected int mRecordTopMargin;
    /**
     * Index 0 is the minimum top margin and index 1 the minimum bottom gap used when clamping a
     * drag; setLimitDirection swaps them between the default and the panel limits.
     */
    protected int[] mLimitMarginArray = {sDefaultMargin, sDefaultMargin};
    
    protected boolean mIsBackgroundMask = false;
    protected String mNameTvContent = "";
    
    /**
     * Tile width and height in pixels, used for drag clamping; getCurrentSize returns this same
     * array, not a copy.
     */
    protected int[] mCurrentSize = new int[]{SCREEN_WIDTH, SCREEN_HEIGHT};
    protected boolean mIsSquare;
    protected boolean mIsLarge = false;
    protected boolean mIsMyself = false;
    protected boolean mIsBackgroundBlur = false;
	protected String mNetworkTips;
	protected int mNetworkQuality = 1;
	protected int mOrientation;
	/**
	 * While false, overlay updates are skipped but ForegroundInfo still records changes, so
	 * re-enabling shows the latest hint.
	 */
	private boolean mNeedUpdateForeground = true;
    
    /**
     * 视频前景信息
     */
    protected ForegroundInfo mForegroundInfo = new ForegroundInfo();
    
    public BaseFloatView(Context context) {
        super(context);
    }
    
    public BaseFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public BaseFloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * Must be called before hideBackgroundIv or changeToVideoState, which start these animations.
	 */
	public void initAnim() {
        mBgFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        mBgFadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        
        mBgFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                VoipLog.d(TAG, "onAnimationEnd mBackgroundIv instance=" + BaseFloatView.this.hashCode());
                mBackgroundIv.setBackgroundResource(R.color.black);
                mBackgroundIv.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    
    /**
     * Only sets the flag; the mask itself appears on the next changeToVideoState for the user's
     * own tile.
     */
    public void showBackgroundIv() {
        mIsBackgroundMask = true;
    }
    
    public void hideBackgroundIv() {
        mIsBackgroundMask = false;
        mBackgroundIv.startAnimation(mBgFadeOutAnimation);
    }
    
    /**
     * Plain holder for overlay state, defaulting to hidden with empty tips; setForegroundInfo
     * keeps the caller's object and getForegroundInfo returns the live one.
     */
    public static class ForegroundInfo {
    	int tipsVisibility = View.GONE;
    	int foregroundVisibility = View.GONE;
    	String tips = "";
    }
    
    public ForegroundInfo getForegroundInfo() {
    	return mForegroundInfo;
    }
    
    public void setForegroundInfo(ForegroundInfo foregroundInfo) {
    	if (foregroundInfo != null) {
    		mForegroundInfo = foregroundInfo;
    		updateForForegroundInfo(mForegroundInfo);
    	}
    }
    
    public void refreshForForegroundInfo() {
    	updateForForegroundInfo(mForegroundInfo);
    }
    
    /**
     * Text size and compound drawables are reset first, so a previous break-off icon or small-size
     * text does not carry over to the next tip.
     */
    private void updateForForegroundInfo(ForegroundInfo foregroundInfo) {
    	if (mNeedUpdateForeground) {
    		mHintTv.setVisibility(foregroundInfo.tipsVisibility);
    		mForegroundView.setVisibility(foregroundInfo.foregroundVisibility);
    		mForegroundView.bringToFront();
    		

            mHintTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    		mHintTv.setCompoundDrawables(null,null,null,null);
    		// Matches on the localized break-off string: square or large tiles get the icon to the
    		// left at 14dp, and small tiles get it above with 10.67dp text.
    		if (foregroundInfo.tips.equals(getResources().getString(R.string.break_off))) {
    			Drawable networkBreakOffDrawable = getResources().getDrawable(R.drawable.call_network_breakoff);
    			
	    		if (mIsSquare || mIsLarge) {
	    			mHintTv.setCompoundDrawablePadding(DisplayUtils.dip2px(6f));
	                mHintTv.setCompoundDrawablesWithIntrinsicBounds(networkBreakOffDrawable, null, null,null);
	            } else {
	            	mHintTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.67f);
	            	mHintTv.setCompoundDrawablePadding(DisplayUtils.dip2px(2f));
	            	mHintTv.setCompoundDrawablesWithIntrinsicBounds(null, networkBreakOffDrawable, null,null);
	            }
    		} else {
    			 if (!mIsSquare && !mIsLarge) {
    				 mHintTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.67f);
		         } 
    		}
      		
    		mHintTv.setText(foregroundInfo.tips);
    		// Brought to front after the cover view, so the hint text sits above the cover.
    		mHintTv.bringToFront();
    	}
    }
    
    private void clearForegroundInfo() {
    	mHintTv.setVisibility(View.GONE);
		mForegroundView.setVisibility(View.GONE);
    }
    
    public void setNeedUpdateForeground(boolean isNeedUpdateForeground) {
    	mNeedUpdateForeground = isNeedUpdateForeground;
    	if (mNeedUpdateForeground) {
    		updateForForegroundInfo(mForegroundInfo);
    	} else {
    		clearForegroundInfo();
    	}
    }

    public void setImageWorker(ImageWorker worker) {
        mImageWorker = worker;
    }

    /**
     * A null user is ignored; mIsMyself is decided by comparing the account's voip id with the
     * user's id as a string.
     */
    public void setUser(User user) {
        if (user != null) {
            mUser = user;
            mIsMyself = VTAccountManager.getInstance().getVoipId().equals(user.getVoipIDAsString());
            VoipLog.w(TAG, "bindView user id : " + mUser.getVoipID());
            bindView();
        }
    }

    public User getUser() {
        return mUser;
    }
    
    /**
     * 更改user的手机号，update名称
     */
    public void updateUserPhoneNumber(String number) {
        // mUser must already be set; an empty number replaces the name with the may-have-hung-up
        // text.
        if (!TextUtils.isEmpty(number)) {
            mUser.setPhoneNumber(number);
            mNameTvContent = getDisplayName();
        } else {
            VoipLog.w(TAG, "phoneNumber is empty when calling updateUserPhoneNumber, use " + getContext().getString(R.string.may_have_hangup));
            mNameTvContent = getContext().getString(R.string.may_have_hangup);
        }
        updateNameTextView();
    }

    /**
     * When the display name is empty, a pool thread looks up the group member for the current room
     * and posts the phone number back to the UI thread through updateUserPhoneNumber; otherwise
     * the name is shown at once.
     */
    private void bindView() {
        String name = getDisplayName();
        VoipLog.w(TAG + ", bindView user.name=" + name);
        if (TextUtils.isEmpty(name)) {
            ThreadPool.runOnPool(new Runnable() {
                public void run() {
                    // Look up the member's phone number from the current group call
                    Group group = GroupCache.getInstance().getGroupByVoipId(CallStateManager.getsInstance()
                            .getRoomId());
                    if (group != null) {
                        GroupMember groupMember = GroupMemberDao.getInstance().getGroupMember(
                                CallStateManager.getsInstance().getRoomId(), mUser.getVoipID());
                        if (groupMember != null) {
                            final String phoneNumber = groupMember.getPhoneNumber();
                            VoipLog.i(TAG, "update phoneNumber");
                            ThreadPool.runOnUi(new Runnable() {

                                @Override
                                public void run() {
                                    updateUserPhoneNumber(phoneNumber);
                                }
                            });
                        } else {
                            VoipLog.w(TAG, "group member is null");
                        }
                    }
                }
            });
        } else {
            mNameTvContent = name;
            updateNameTextView();
        }

        if (mUser != null) {
            updateUserAvatar(mUser.getAvatarUrl());
        } else {
            mAvatarIv.setImageBitmap(mImageWorker.avatarBmpCache.getCallDefaultLoadingBmp());
        }
    }
    
    /**
     * 获取display名称，（Me，否则存在名字取名字，否则取手机号）
     */
    private String getDisplayName() {
        // An empty result here is what makes bindView start the background phone-number lookup.
        return mIsMyself ? getContext().getString(R.string.space_me) : mUser != null ? mUser.canUseName() ? mUser
                .getName() : VTPhoneNumUtils.formatPhoneNum(mUser.getPhoneNumber()) : "";
    }
    
    protected abstract void updateUserAvatar(String url);

    /**
     * Wraps the URL with a box blur filter and hands it to ImageWorker, which loads it into the
     * blur view; setImageWorker must have been called first.
     */
    protected void updateAvatarBlur(String url) {
        HttpImage hi = new HttpImage(url);
        hi.filter = new BoxBlurFilter();
        mImageWorker.loadImage(hi, mAvatarBlurIv);
    }
    
    protected abstract void setState(int state);

    public boolean isBackgroundState() {
        return (mCurrentState == STATE_VIDEO || mCurrentState == STATE_WAVE);
    }

    protected int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    protected int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    public RelativeLayout getRenderView() {
        return mRenderView;
    }

    public int[] getCurrentSize() {
        return mCurrentSize;
    }
    
    /**
     * Acts only on a real change, and notifies the listener only in video state, when it must
     * already be set.
     */
    public void setCurrentSize(int width, int height) {
        if (mCurrentSize[0] != width || mCurrentSize[1] != height) {
            mCurrentSize[0] = width;
            mCurrentSize[1] = height;
            if (mCurrentState == STATE_VIDEO) {
                mListener.onRenderSizeChanged(getUserId());
            }
        }
    }

    public void setOnRenderSizeChangedListener(OnFloatViewListener listener) {
        mListener = listener;
    }
    
    public boolean isMyself() {
        return mIsMyself;
    }
    
    public abstract void setSquareMode(boolean isSquare);
    
    public abstract void setLarge(boolean isLarge);
    
    public abstract void setBackgroundBlur(boolean isSet, String blurUrl);

    public abstract void updateViewBeforeAnimation(boolean isVideo);
    
    /**
     * Qualities of 3 or below count as one level: from 2 to 1 nothing happens; from 2 to 5 the
     * value is stored; from 5 to 2 it is stored and the mNetworkTips hint is removed.
     */
    public void setShowNetwork(int quality) {
    	if (mNetworkQuality <= 3 && quality <= 3) {
    		return ;
    	}
    	
    	if (mNetworkQuality == quality) {
    		return;
    	}
    	
    	mNetworkQuality = quality;
    	
    	if (mNetworkQuality > 3) {
    	} else {
    		deleteHintText(mNetworkTips);
    	}
    	
    }
    
    /**
     * Only takes effect in video state with non-empty text; isFull additionally shows the cover
     * view behind the tip.
     */
    public void setHintText(String text, boolean isFull) {
    	if (mCurrentState == STATE_VIDEO && !TextUtils.isEmpty(text)) {
	        mForegroundInfo.foregroundVisibility = isFull ? View.VISIBLE : View.GONE;
	        mForegroundInfo.tipsVisibility = View.VISIBLE;
	        mForegroundInfo.tips = text;
	        updateForForegroundInfo(mForegroundInfo);
    	}
    }
    
    /**
     * Clears only when the given text is the current tip, so removing an older hint never erases a
     * newer one.
     */
    public void deleteHintText(String text) {
    	if (text.equals(mForegroundInfo.tips)) {
    		mForegroundInfo.foregroundVisibility = View.GONE;
    		mForegroundInfo.tipsVisibility = View.GONE;
    		mForegroundInfo.tips = "";
    		updateForForegroundInfo(mForegroundInfo);
    	}
    }

    public void hideForegroundView(boolean isAnim) {
    }

    public void showForegroundView(boolean isAnim) {
    }

    public void hideInfoView() {
    }

    public int getState() {
        return mCurrentState;
    }

    /**
     * Requires mUser to be set, since getVoipID is called directly.
     */
    public String getUserId() {
        return String.valueOf(mUser.getVoipID());
    }

    public String getLayoutId() {
        // The user's own tile uses an empty layout id, and other tiles use their voip id.
        return mIsMyself ? "" : getUserId();
    }

    /**
     * Repeating the current border does nothing; the black and white borders pad the view so the
     * background drawable shows as a frame.
     */
    public void setBorder(int state) {
        if (mCurrentBorder != state) {
            mCurrentBorder = state;
            switch (mCurrentBorder) {
                case BORDER_NONE:
                    setPadding(0, 0, 0, 0);
                    setBackgroundDrawable(null);
                    break;
                case BORDER_BLACK:
                    setPadding(PADDING, PADDING, PADDING, PADDING);
                    setBackgroundResource(R.drawable.avatar_border);
                    break;
                case BORDER_WHITE:
                    setPadding(PADDING, PADDING, PADDING, PADDING);
                    setBackgroundResource(R.drawable.avatar_border_white);
                    break;

                default:
                    break;
            }
        }
    }
    
    public long getTime() {
        return 0;
    }

    public void recoverPosition() {
    }

    /**
     * With isVideo, an audio tile becomes WAVE and a ringing tile is resized, large if square,
     * otherwise small with its background shown; without it, WAVE returns to AUDIO and a ringing
     * tile goes large with its background hidden.
     */
    public void updateViewAfterAnimation(boolean isVideo) {
        if (isVideo) {
            if (mCurrentState == STATE_AUDIO) {
                setState(STATE_WAVE);
            } else if (mCurrentState == STATE_RING) {
                if (mIsSquare) {
                    adjustToLargeSize();
                } else {
                    adjustToSmallSize();
                    mBackgroundIv.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (mCurrentState == STATE_WAVE) {
                setState(STATE_AUDIO);
            } else if (mCurrentState == STATE_RING) {
            	adjustToLargeSize();
                mBackgroundIv.setVisibility(View.GONE);
            }
        }
    }
    
    protected abstract void adjustToLargeSize();

    /**
     * The user's own tile hides both its avatar and its name; the scroll tip is shown only in
     * square mode.
     */
    protected void changeToRingState() {
        VoipLog.d(TAG, "changeToRingState mCurrentState=" + mCurrentState + ", userId=" + getUserId());
        mRenderView.setVisibility(View.GONE);
        mAvatarBlurIv.setVisibility(View.GONE);
        mBackgroundIv.setVisibility(View.GONE);
        mForegroundView.setVisibility(View.GONE);
        mHintTv.setVisibility(View.GONE);
        if (!mIsMyself) {
            mAvatarIv.setVisibility(View.VISIBLE);
            mNameTv.setVisibility(View.VISIBLE);
        } else {
            mAvatarIv.setVisibility(View.GONE);
            mNameTv.setVisibility(View.GONE);
        }
        
        if (mIsSquare) {
            mTipTv.setVisibility(View.VISIBLE);
            mTipTv.setText(R.string.voip_scroll);
        } else {
            mTipTv.setVisibility(View.GONE);
        }

        mCurrentState = STATE_RING;
    }
    
    /**
     * The user's own tile shows the blurred avatar instead of the plain avatar and name.
     */
    protected void changeToAudioState() {
        VoipLog.d(TAG, "changeToAudioState mCurrentState=" + mCurrentState + ", userId=" + getUserId());
        mRenderView.setVisibility(View.GONE);
        mBackgroundIv.setVisibility(View.GONE);
        mForegroundView.setVisibility(View.GONE);
        mHintTv.setVisibility(View.GONE);
        mTipTv.setVisibility(View.GONE);

        if (!mIsMyself) {
            mAvatarIv.setVisibility(View.VISIBLE);
            mNameTv.setVisibility(View.VISIBLE);
            mAvatarBlurIv.setVisibility(View.GONE);
        } else {
            mAvatarIv.setVisibility(View.GONE);
            mNameTv.setVisibility(View.GONE);
            mAvatarBlurIv.setVisibility(View.VISIBLE);
        }

        mCurrentState = STATE_AUDIO;
    }
    
    protected abstract void updateNameTextView();

    /**
     * The right margin grows as the finger moves left and the top margin as it moves down; with
     * mRightMargin 100, down x 500 and current x 300, it becomes 300, then it is clamped so the
     * tile stays sDefaultMargin inside both sides.
     */
    protected void updateViewPosition() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.rightMargin = mRightMargin + (int) (mXDownInScreen - mXInScreen);
        if (lp.rightMargin < sDefaultMargin) {
            lp.rightMargin = sDefaultMargin;
        } else if (getScreenWidth() - mCurrentSize[0] - lp.rightMargin < sDefaultMargin) {
            lp.rightMargin = getScreenWidth() - mCurrentSize[0] - sDefaultMargin;
        }
        lp.topMargin = mTopMargin + (int) (mYInScreen - mYDownInScreen);
        if (lp.topMargin < mLimitMarginArray[0]) {
            lp.topMargin = mLimitMarginArray[0];
        } else if (getScreenHeight() - mCurrentSize[1] - lp.topMargin < mLimitMarginArray[1]) {
            lp.topMargin = getScreenHeight() - mCurrentSize[1] - mLimitMarginArray[1];
        }
        setLayoutParams(lp);
    }

    /**
     * Sets the limit for the given edge, and in video mode returns true when the tile currently
     * sits inside the panel zone after storing the shift; for example, a top limit of 200 and a
     * top margin of 120 store 120 and a shift of 80, so adjustMargin(80) lands on 200.
     */
    protected boolean setLimitDirection(int limitDirection, boolean isVideo) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        int limit = lp.topMargin;
        switch (limitDirection) {
            case DIRECTION_TOP:
                mLimitMarginArray[0] = sLimitTopMargin;
                if (isVideo) {
                    if (limit < sLimitTopMargin) {
                        mRecordTopMargin = lp.topMargin;
                        sMoveTopMargin = sLimitTopMargin - mRecordTopMargin;
                        return true;
                    }
                }
                break;
            // Passing -1 or -2 restores the default top or bottom limit; the check widens the zone
            // by 10% before reporting that a move back is needed.
            case -1:
                mLimitMarginArray[0] = sDefaultMargin;
                if (isVideo) {
                    if (limit < sLimitTopMargin * 1.1) {
                        mRecordTopMargin = lp.topMargin;
                        sMoveTopMargin = sLimitTopMargin - sDefaultMargin;
                        return true;
                    }
                }
                break;
            case DIRECTION_BOTTOM:
                mLimitMarginArray[1] = sLimitBottomMargin;
                if (isVideo) {
                    // The gap is measured with the small tile height, not mCurrentSize.
                    if ((SCREEN_HEIGHT - SMALL_HEIGHT - limit) < sLimitBottomMargin) {
                        mRecordTopMargin = lp.topMargin;
                        sMoveBottomMargin = sLimitBottomMargin - (SCREEN_HEIGHT - SMALL_HEIGHT - mRecordTopMargin);
                        return true;
                    }
                }
                break;
            case -2:
                mLimitMarginArray[1] = sDefaultMargin;
                if (isVideo) {
                    if ((SCREEN_HEIGHT - SMALL_HEIGHT - limit) < sLimitBottomMargin * 1.1) {
                        mRecordTopMargin = lp.topMargin;
                        sMoveBottomMargin = sLimitBottomMargin - sDefaultMargin;
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void adjustMargin(int margin) {
        // Positions relative to mRecordTopMargin from the last setLimitDirection call that
        // returned true, so calls with growing margins animate a shift without accumulating.
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.topMargin = mRecordTopMargin + margin;
        setLayoutParams(lp);
    }
    
    /**
     * Reapplies the stored overlay through setForegroundInfo; the dark mask fades in only on the
     * user's own tile after showBackgroundIv.
     */
    public void changeToVideoState() {
    	VoipLog.d(TAG, "changeToVideoState mCurrentState=" + mCurrentState + ", userId=" + getUserId());
        mAvatarBlurIv.setVisibility(View.GONE);
        mAvatarIv.setVisibility(View.GONE);
        mNameTv.setVisibility(View.GONE);
        mTipTv.setVisibility(View.GONE);
        mRenderView.setVisibility(View.VISIBLE);
        setForegroundInfo(mForegroundInfo);
        
        if (mIsMyself && mIsBackgroundMask) {
            mBackgroundIv.setBackgroundResource(R.color.video_background_mask);
            mBackgroundIv.startAnimation(mBgFadeInAnimation);
            mBackgroundIv.setVisibility(View.VISIBLE);
        } else {
            mBackgroundIv.setVisibility(View.GONE);
        }
        
        mCurrentState = STATE_VIDEO;
    }

    protected abstract void adjustToSmallSize();

    public void destroy() {
    }
}
