/*
 * A reusable cell on a smiley page that shows an image and, in the animated layout, a description.
 * The same cell moves between pages. reUseInit swaps its layout only when the kind of page
 * changes, and reset clears its image, text, click listener and emoticon. While an Animemoji and a
 * popup window are both set, pressing the cell asks the window to show the animation, and
 * releasing or cancelling the touch dismisses it.
 */
package com.mi.vtalk.business.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.common.Animemoji;
import com.mi.vtalk.business.view.ImageWorker;

/**
 * One cell of a SmileyPage: a smiley image, or an animated emoticon with its description whose
 * animation shows in the popup window while the cell is held.
 */
class SmileyItem extends FrameLayout {

    /**
     * Records which layout is inflated, so reUseInit knows whether it must inflate again.
     */
    private boolean mIsAnim;
    private final ImageWorker mImageWorker;
    private ImageView mImageView;
    private TextView mDescView;
    private Animemoji mAnimemoji;
    private int mPosition;
    private IEmojiWindow mPopupWindow;
    /**
     * True only when showPopupWindow reported a shown popup, so dismiss is never called for a
     * popup that did not open.
     */
    private boolean mPopupShown = false;

    SmileyItem(Context context, int layoutResId, boolean isAnim, ImageWorker imageWorker) {
        super(context);
        mImageWorker = imageWorker;
        inflateLayout(layoutResId, isAnim);
    }

    private void inflateLayout(int layoutResId, boolean isAnim) {
        // Clears the old layout first; otherwise both layouts would stay attached and findViewById
        // could return the old views.
        removeAllViews();
        mIsAnim = isAnim;
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        mImageView = (ImageView) findViewById(R.id.smiley_iv);
        // Null when the layout has no description view, which is why setDescText checks for null.
        mDescView = (TextView) findViewById(R.id.smiley_desc_tv);
    }

    /** Readies a cached cell for a page of the given kind. */
    void reUseInit(boolean isAnim) {
        if (isAnim != mIsAnim) {
            // A cell of the same kind keeps its views, which avoids inflating again on every
            // reuse.
            inflateLayout(isAnim ? R.layout.smiley_item_anim : R.layout.smiley_item_normal, isAnim);
        }
    }

    void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    ImageView getImageView() {
        return mImageView;
    }

    /** @param position -1 left column, 1 right column, 0 otherwise (where the popup goes) */
    void setAnimemoji(Animemoji animemoji, int position) {
        mAnimemoji = animemoji;
        mPosition = position;
    }

    void setPopupWindow(IEmojiWindow window) {
        mPopupWindow = window;
    }

    void setDescText(String text) {
        if (mDescView != null) {
            mDescView.setText(text);
        }
    }

    /** Empties the cell so that another page can use it. */
    void reset() {
        if (mImageWorker != null) {
            // Cancels a pending load, so a late result cannot put the previous page's image into
            // the reused cell.
            mImageWorker.cancel(mImageView);
        }
        mImageView.setImageDrawable(null);
        setDescText("");
        setOnClickListener(null);
        setClickable(false);
        // With no Animemoji, onTouchEvent no longer opens a popup for this cell.
        mAnimemoji = null;
        mPopupShown = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The popup needs both an emoticon and a window; plain smiley cells skip this block.
        if (mAnimemoji != null && mPopupWindow != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPopupShown = mPopupWindow.showPopupWindow(mAnimemoji, this, mPosition);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mPopupShown) {
                        mPopupWindow.dismissPopupWindow(mAnimemoji);
                        mPopupShown = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Always passes the event on, so clicks and pressed states still work beside the popup.
        return super.onTouchEvent(event);
    }
}
