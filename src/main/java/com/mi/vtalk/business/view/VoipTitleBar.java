/*
 * Shows a title bar built from the voip_title_bar layout: a back image, a title, left and right
 * text buttons, a right image button and a bottom line. The view has to be inflated from XML,
 * because the constructor only adds the children and onFinishInflate then looks them up, sizes
 * their text and makes the back button finish the hosting Activity by default. When
 * BaseActivity.isMIUIV6 is set, onMeasure adds the status bar height to the bar and
 * onFinishInflate pushes the content down by that same amount. All the setters and getters rely on
 * the fields that onFinishInflate assigns.
 */
package com.mi.vtalk.business.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.BaseActivity;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FontSizeUtils;
import com.mi.vtalk.business.utils.TextSizeUtils;

public class VoipTitleBar extends RelativeLayout {
    private Context mContext;
    private RelativeLayout mTitleBarRoot;
    private ImageView mBackImageBtn;
    private View mBottomLine;
    private ImageView mRightImageBtn;
    private TextView mRightTextBtn;
    private TextView mTitleText;
    private TextView mLeftTextBtn;
    /**
     * Text size for the title and both text buttons, read once per instance from the font settings
     * and applied in pixels in onFinishInflate.
     */
    private float TITLE_TEXT_SIZE = FontSizeUtils.getSize(
            "font_size_level_1",
            "font_proposal_type_e2",
            TextSizeUtils.getFontSize());

    public VoipTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflates the children straight into this layout; the fields that point at them are only
        // set later, in onFinishInflate.
        inflate(mContext, R.layout.voip_title_bar, this);
        setBackgroundColor(mContext.getResources().getColor(R.color.voip_white));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's height spec and forces an exact height: the title dimension, plus
        // the status bar height on MIUI V6 to match the top margin set in onFinishInflate. The
        // width spec passes through unchanged.
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.voip_title_height);
        if (BaseActivity.isMIUIV6) {
            height += FloatVideoView.getStatusBarHeight();
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleBarRoot = (RelativeLayout) findViewById(R.id.title_bar_root);
        mBackImageBtn = (ImageView) findViewById(R.id.back_button);
        // The default finish behaviour is installed only for Activity contexts; with any other
        // context the back button has no listener until setBackBtnOnClickListener is called.
        if (mContext instanceof Activity) {
            // 默认返回按钮功能是点击关闭当前activity
            mBackImageBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) mContext).finish();
                }
            });
        }
        mBottomLine = findViewById(R.id.title_bottom_line);
        mTitleText = (TextView) findViewById(R.id.title);
        mRightImageBtn = (ImageView) findViewById(R.id.right_image_button);
        mRightTextBtn = (TextView) findViewById(R.id.right_text_button);
        mLeftTextBtn = (TextView) findViewById(R.id.left_text_button);

        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE);
        mLeftTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE);
        mRightTextBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, TITLE_TEXT_SIZE);

        if (BaseActivity.isMIUIV6) {
            // Moves the content below the status bar; because onMeasure adds the same height to
            // the bar, the visible part keeps the normal title height.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mTitleBarRoot.getLayoutParams();
            rlp.topMargin = FloatVideoView.getStatusBarHeight();
            mTitleBarRoot.setLayoutParams(rlp);
        }
    }

    /**
     * Switches to the remote control look: the outer view takes the subtitle background, the inner
     * root takes the title bar colour, and the root is fixed at 50dp high.
     */
    public void setRemoteControlTitleBarMode() {
        setBackgroundColor(mContext.getResources().getColor(R.color.voip_subtitle_bg));
        mTitleBarRoot.setBackgroundColor(mContext.getResources().getColor(R.color.voip_title_bar_bg));
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) mTitleBarRoot.getLayoutParams();
        rllp.height = DisplayUtils.dip2px(50);
        mTitleBarRoot.setLayoutParams(rllp);
    }

    /**
     * Replaces the default finish behaviour and also makes a tap on the title text fire the same
     * listener.
     */
    public void setBackBtnOnClickListener(OnClickListener onClickListener) {
        mBackImageBtn.setOnClickListener(onClickListener);
        mTitleText.setOnClickListener(onClickListener);
    }

    public TextView getTitleText() {
        return mTitleText;
    }

    public void setLeftBtnOnClickListener(OnClickListener onClickListener) {
        mLeftTextBtn.setOnClickListener(onClickListener);
    }

    public void setEnableBackButton(boolean enabled) {
        mBackImageBtn.setEnabled(enabled);
    }

    public void setBottomLineVisibility(int visibility) {
        mBottomLine.setVisibility(visibility);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setTitle(int resId) {
        mTitleText.setText(resId);
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    /**
     * With singleLine set, the title is cut at the end with an ellipsis so it fits 173.33dp,
     * measured with the title's own paint; otherwise it is shown unchanged. A title that needs
     * 200dp keeps only the characters that fit 173.33dp, followed by the ellipsis.
     */
    public void setTitle(String title, boolean singleLine) {
        final float MAX_SINGLE_LINE_TEXT_LENGTH = 173.33F;
        if (singleLine) {
            title = TextUtils.ellipsize(title, mTitleText.getPaint(), DisplayUtils.dip2px(MAX_SINGLE_LINE_TEXT_LENGTH),
                    TextUtils.TruncateAt.END).toString();
        }
        setTitle(title);
    }

    public ImageView getRightImageBtn() {
        return mRightImageBtn;
    }

    public TextView getRightTextBtn() {
        return mRightTextBtn;
    }

}
