/*
 * A draggable floating window that the user moves by touch, placed inside its parent
 * RelativeLayout through its right and top margins. onTouchEvent records the margins and the
 * finger position on press. updateViewPosition then turns each later finger offset into new
 * margins, clamped to the screen and to the optional top and bottom limit bands set by
 * setLimitDirection. A tap with no movement is passed on as a click, and a hidden network-warning
 * label can be shown above the content. Screen and window sizes are static and are read once, when
 * the class is loaded.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.manager.VersionManager;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.log.VoipLog;

/**
 * 可以移动的小视窗
 */
@Deprecated
public class SmallMoveView extends RelativeLayout {

    /**
     * Direction codes used by setLimitDirection and getCurrentDirection; passing the negative of
     * TOP or BOTTOM clears that limit.
     */
    public static final int DIRECTION_DEFAULT = 0;
    public static final int DIRECTION_TOP = 1;
    public static final int DIRECTION_BOTTOM = 2;

    /**
     * 记录小视窗的宽度
     */
    private static int sViewWidth = CallFloatView.SMALL_WIDTH;

    /**
     * 记录小视窗的高度
     */
    private static int sViewHeight = CallFloatView.SMALL_HEIGHT;

    /**
     * 记录屏幕的宽度
     */
    private static int sScreenWidth = DisplayUtils.getScreenWidth();

    /**
     * The usable height leaves out the status bar, so top margins are measured from just below it.
     */
    private static int sScreenHeight = DisplayUtils.getScreenHeight() - FloatVideoView.getStatusBarHeight();

    private static int sLimitTopMargin = DisplayUtils.dip2px(48.33f);
    private static int sLimitBottomMargin = DisplayUtils.dip2px(80.0f);
    private static int sDefaultMargin = DisplayUtils.dip2px(10.0f);

    /**
     * Index 0 is the minimum top margin and index 1 is the minimum gap kept below the window; both
     * start at 0, which means no limit.
     */
    private int[] mLimitMarginArray = new int[2];

    private boolean moveToRight = true;
    private Runnable mMoveRunnable;
    private boolean mIsShowNetwork;
    private TextView mNetworkTv;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时小视窗的右边距
     */
    private int rightMargin;

    /**
     * 记录手指按下时小视窗的上边距
     */
    private int topMargin;

    public SmallMoveView(Context context) {
        super(context);
        init();
    }

    public SmallMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmallMoveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * TOP or BOTTOM turns on the matching limit band and records the current top margin for
     * adjustMargin. -1 clears the top limit and -2 clears the bottom one; any other value does
     * nothing.
     */
    public void setLimitDirection(int direction){
        if (direction == DIRECTION_TOP) {
            mLimitMarginArray[0] = sLimitTopMargin;
            recordMargin();
        } else if(direction == DIRECTION_BOTTOM){
            mLimitMarginArray[1] = sLimitBottomMargin;
            recordMargin();
        } else if(direction + DIRECTION_TOP == 0){
            mLimitMarginArray[0] = 0;
        } else if(direction + DIRECTION_BOTTOM == 0){
            mLimitMarginArray[1] = 0;
        }
    }

    /**
     * Returns TOP when the window sits inside the top band, BOTTOM when the space left under it is
     * smaller than the bottom band, and DEFAULT otherwise; the top test wins when both hold.
     * Layout params must already be set.
     */
    public int getCurrentDirection(){
        int direction = DIRECTION_DEFAULT;
        LayoutParams params = (LayoutParams) getLayoutParams();
        if (params.topMargin < sLimitTopMargin) {
            direction = DIRECTION_TOP;
        }else if(sScreenHeight - sViewHeight - params.topMargin < sLimitBottomMargin){
            direction = DIRECTION_BOTTOM;
        }
        return direction;
    }

    private void recordMargin(){
        LayoutParams params = (LayoutParams) getLayoutParams();
        topMargin = params.topMargin;
    }

    /**
     * The offset is added to the top margin last recorded by recordMargin or by a touch press, not
     * to the current margin, so repeated calls with the same offset do not add up. For example, a
     * recorded 200 and an offset of -50 give 150. No clamping is done here.
     */
    public void adjustMargin(int offset) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.topMargin = topMargin + offset;
        setLayoutParams(params);
    }

    private void init() {
        setPadding(2, 2, 2, 2);
        // Each run slides the window 20 px toward the right edge, or toward the left edge, and
        // posts itself again after 10 ms through startMove. It stops once the margin reaches 0 or
        // the screen width minus the window width, where the margin is clamped.
        mMoveRunnable = new Runnable() {

            @Override
            public void run() {
                LayoutParams lp = (LayoutParams) getLayoutParams();
                if (moveToRight) {
                    lp.rightMargin = lp.rightMargin - 20;
                    if (lp.rightMargin < 0) {
                        lp.rightMargin = 0;
                        setLayoutParams(lp);
                    } else {
                        setLayoutParams(lp);
                        startMove();
                    }
                } else {
                    lp.rightMargin = lp.rightMargin + 20;
                    if (sScreenWidth - sViewWidth - lp.rightMargin < 0) {
                        lp.rightMargin = sScreenWidth - sViewWidth;
                        setLayoutParams(lp);
                    } else {
                        setLayoutParams(lp);
                        startMove();
                    }

                }
            }

        };
        initNetworkTv();
    }

    private void initNetworkTv() {
        mNetworkTv = new TextView(getContext());
        LayoutParams textViewLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout's TRUE value for these verb rules.
        textViewLp.addRule(ALIGN_PARENT_BOTTOM, -1);
        textViewLp.addRule(CENTER_HORIZONTAL, -1);
        textViewLp.bottomMargin = DisplayUtils.dip2px(8.0f);
        addView(mNetworkTv, textViewLp);
        mNetworkTv.setText(R.string.bad_netword);
        // The 12 dp size is converted to pixels first, so the unit passed is px.
        mNetworkTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dip2px(12.0f));
        mNetworkTv.setVisibility(View.GONE);
    }

    public void updateNetwork(boolean isShowNetwork) {
        // Acts only when the state changes; bringing the label to the front keeps it drawn above
        // children added after it.
        if (mIsShowNetwork != isShowNetwork) {
            mIsShowNetwork = isShowNetwork;
            mNetworkTv.setVisibility(mIsShowNetwork ? View.VISIBLE : View.GONE);
            if (mIsShowNetwork) {
                mNetworkTv.bringToFront();
            }
        }
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // Moving the finger left raises the right margin: a recorded 100, a press at x 500 and a
        // finger now at 450 give 150. With, say, a 1080 px screen and a 300 px window, the margin
        // is held within 0..780.
        lp.rightMargin = rightMargin + (int) (xDownInScreen - xInScreen);
        if (lp.rightMargin < 0) {
            lp.rightMargin = 0;
        }
        else if (sScreenWidth - sViewWidth - lp.rightMargin < 0) {
            lp.rightMargin = sScreenWidth - sViewWidth;
        }
        // The top margin is clamped between the top limit and the screen height minus the window
        // height minus the bottom limit, so with both limits at 0 the window stays fully on
        // screen.
        lp.topMargin = topMargin + (int) (yInScreen - yDownInScreen);
        if (lp.topMargin < mLimitMarginArray[0]) {
            lp.topMargin = mLimitMarginArray[0];
        } else if(sScreenHeight - sViewHeight - lp.topMargin < mLimitMarginArray[1]){
            lp.topMargin = sScreenHeight - sViewHeight - mLimitMarginArray[1];
        }
        VoipLog.e(lp.rightMargin + ":" + rightMargin + ":" + xDownInScreen + ":" + xInScreen + ":" + (xDownInScreen - xInScreen));
        setLayoutParams(lp);
    }

    /**
     * Resets the window to the fixed default inset from the top-right corner, ignoring any limits.
     */
    public void recoverViewPosition(){
        LayoutParams lp = (LayoutParams) getLayoutParams();
        lp.rightMargin = sDefaultMargin;
        lp.topMargin = sDefaultMargin;
        setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press cancels any pending slide so it does not fight the drag.
                GlobalData.globalUIHandler.removeCallbacks(mMoveRunnable);
                LayoutParams lp1 = (LayoutParams) getLayoutParams();
                rightMargin = lp1.rightMargin;
                // A window already past the left edge is pulled back before the drag starts, so
                // the offset math begins from a valid margin.
                if(sScreenWidth - sViewWidth - rightMargin < 0){
                    rightMargin = sScreenWidth - sViewWidth;
                    lp1.rightMargin = rightMargin;
                    setLayoutParams(lp1);
                }
                topMargin = ((LayoutParams) getLayoutParams()).topMargin;
                // 手指按下时记录必要数据
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // 手指未移动就离开屏幕时，看做一次点击
                if (xDownInScreen == xInScreen && yDownInScreen == yInScreen) {
                    // callOnClick exists from API 15 on; older versions use performClick.
                    if (VersionManager.getCurrentSdkVersion() >= 15) {
                        callOnClick();
                    } else {
                        performClick();
                    }
                }
                break;

            default:
                break;
        }
        // Consuming every event keeps MOVE and UP events coming to this view.
        return true;
    }

    private void startMove() {
        GlobalData.globalUIHandler.postDelayed(mMoveRunnable, 10);
    }
}
