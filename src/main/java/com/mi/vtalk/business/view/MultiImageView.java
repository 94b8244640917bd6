/*
 * Lays out picked pictures row by row in a grid of equal cells, with an optional "+" cell last.
 * Cell size, gaps and column count come from XML attributes (60 by 60 dp, 6 dp gaps and 3 columns
 * by default), or later from setParams or setColumnCount, and both onMeasure and onLayout read
 * them. startEditImages rebuilds every child and loads the thumbnails through the given
 * ImageWorker.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.data.Attachment;

import java.util.List;

/**
 * A grid of picked pictures (feedback): each picture is a thumbnail whose tag is its index, and
 * an add cell can follow them.
 */
public class MultiImageView extends ViewGroup {

    /** A single picture shows larger, so its thumbnail is made at this size. */
    private static final int SINGLE_THUMB = 320;
    /**
     * Thumbnail side in pixels when two or more pictures are shown.
     */
    private static final int MULTI_THUMB = 150;

    /**
     * 0 until setParams runs; after that, setColumnCount shrinks the cells to fit it.
     */
    private int mMaxWidth;
    private int mImageWidth;
    private int mImageHeight;
    private int mHorizontalMargin;
    private int mVerticalMargin;
    private int mColumnCount = 3;

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MultiImageView);
        float density = context.getResources().getDisplayMetrics().density;
        mImageWidth = ta.getDimensionPixelSize(R.styleable.MultiImageView_imageViewWidth, (int) (60 * density));
        mImageHeight = ta.getDimensionPixelSize(R.styleable.MultiImageView_imageViewHeight, (int) (60 * density));
        mHorizontalMargin = ta.getDimensionPixelSize(R.styleable.MultiImageView_columnHorizontalMargin, (int) (6 * density));
        mVerticalMargin = ta.getDimensionPixelSize(R.styleable.MultiImageView_columnVerticalMargin, (int) (6 * density));
        mColumnCount = ta.getInt(R.styleable.MultiImageView_columnCount, mColumnCount);
        ta.recycle();
    }

    /**
     * @param maxWidth the width the grid may use
     * @param fitWidth true: the cells share maxWidth by the column count; false: the given sizes
     */
    public void setParams(int maxWidth, int imageWidth, int imageHeight, boolean fitWidth) {
        mMaxWidth = maxWidth;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        if (fitWidth && mColumnCount > 0) {
            // Example: 300 wide with 3 columns and 6 pixel gaps gives square cells of
            // (300-12)/3=96.
            mImageWidth = (maxWidth - (mColumnCount - 1) * mHorizontalMargin) / mColumnCount;
            mImageHeight = mImageWidth;
        }
        requestLayout();
    }

    public void setColumnCount(int count) {
        // At least one column, so the divisions in onMeasure and onLayout never divide by zero.
        mColumnCount = Math.max(1, count);
        // Example: 96 pixel cells in 4 columns with 6 pixel gaps need 402 pixels; with mMaxWidth
        // 300 the cells shrink to (300-18)/4=70.
        if (mMaxWidth > 0 && mImageWidth * mColumnCount + (mColumnCount - 1) * mHorizontalMargin > mMaxWidth) {
            // too wide for the room: shrink the cells
            mImageWidth = (mMaxWidth - (mColumnCount - 1) * mHorizontalMargin) / mColumnCount;
            mImageHeight = mImageWidth;
        }
        requestLayout();
    }

    /**
     * Shows the pictures; a tap on one goes to onImageClick (its tag is its index), the add cell
     * (shown when showAdd) to onAddClick.
     */
    public void startEditImages(List<Attachment> atts, ImageWorker worker, OnClickListener onImageClick,
            OnClickListener onAddClick, boolean showAdd) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pending loads are cancelled so they cannot land on views that are about to be
            // removed.
            if (child instanceof ImageView && worker != null) {
                worker.cancel((ImageView) child);
            }
        }
        removeAllViews();
        // Used as both the width and the height of the decode size given to ThumbnailImage.
        int size = atts != null && atts.size() == 1 ? SINGLE_THUMB : MULTI_THUMB;
        for (int i = 0; atts != null && i < atts.size(); i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setBackgroundColor(Color.LTGRAY);
            // The index tag lets one listener tell the pictures apart.
            iv.setTag(i);
            iv.setOnClickListener(onImageClick);
            addView(iv);
            if (worker != null) {
                worker.loadImage(new ThumbnailImage(atts.get(i).localPath, size, size), iv);
            }
        }
        if (showAdd) {
            TextView add = new TextView(getContext());
            add.setText("+");
            add.setGravity(Gravity.CENTER);
            add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            add.setTextColor(Color.GRAY);
            add.setBackgroundColor(Color.rgb(0xee, 0xee, 0xee));
            add.setOnClickListener(onAddClick);
            addView(add);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Every child, the add cell included, is forced to the same cell size.
        int childW = MeasureSpec.makeMeasureSpec(mImageWidth, MeasureSpec.EXACTLY);
        int childH = MeasureSpec.makeMeasureSpec(mImageHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(childW, childH);
        }
        // Ceiling of children divided by columns: 7 children in 3 columns make 3 rows.
        int rows = (count + mColumnCount - 1) / mColumnCount;
        // Example: 3 rows of 96 pixels with two 6 pixel gaps come to 300; padding is added and
        // resolveSize fits the total to the parent's limit.
        int height = rows == 0 ? 0 : rows * mImageHeight + (rows - 1) * mVerticalMargin;
        // The width is taken from the parent's spec, whatever the cells need.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int row = i / mColumnCount;
            int col = i % mColumnCount;
            // Cells fill left to right and then wrap: child 4 in 3 columns sits in row 1, column
            // 1.
            int left = getPaddingLeft() + col * (mImageWidth + mHorizontalMargin);
            int top = getPaddingTop() + row * (mImageHeight + mVerticalMargin);
            getChildAt(i).layout(left, top, left + mImageWidth, top + mImageHeight);
        }
    }
}
