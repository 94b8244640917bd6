/*
 * Draws and drives a vertical section index for a ListView without being a View itself. The owning
 * list must forward onSizeChanged, draw and onTouchEvent to it. onSizeChanged builds the bar
 * rectangle along the right edge, and draw and the touch handling both depend on that rectangle,
 * so it must run first. Section labels come from the SectionIndexer's getSections cast to
 * String[], and refreshIndexBar reloads them. A touch on the bar maps its y position to a section
 * and calls setSelection with the indexer's position. While a drag is in progress, draw also shows
 * a large preview letter in a translucent circle at the list's centre.
 */
package com.mi.vtalk.business.view.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;

/**
 * 滑动索引
 *
 */
public class IndexScroller {
	
	// Index bar相关
    private static final int INDEX_BAR_TEXT_SIZE = 10;
	private static final int INDEX_RADUIS = 7;
	// index preview相关

	private static final int PREVIEW_RADIUS = 30;
	/**
	 * Preview sizes are in dp and multiplied by density when drawn. PREVIEW_PADDING lifts the
	 * preview text baseline.
	 */
	private static final int PREVIEW_TEXT_SIZE = 30;
	private static final int PREVIEW_PADDING = 8;

    // Index bar状态值定义
	private static final int STATE_HIDDEN = 0;
	/**
	 * setState accepts only STATE_HIDDEN or STATE_SHOWN.
	 */
	private static final int STATE_SHOWN = 1;

	
	private Context mContext; // 上下文对象
	private float mDensity;
	private float mScaledDensity; // scaled density
 	
	private ListView mListView = null;
	private SectionIndexer mIndexer = null;
	private String[] mSections = null; // Section列表
	
	// Index bar相关
	private RectF mIndexbarRect; // Index bar所在的矩形区域
	private float mIndexbarWidth; // Index bar宽度
	/**
	 * Inner padding at the top and bottom of the bar. It is excluded from the section slots in
	 * both draw and getSectionByPoint.
	 */
	private float mIndexbarMargin; // Index bar内部上下留白
	private float mIndexbarTopMargin; // Index bar到上边界的边距
	private float mIndexBarBottomMargin; // index bar到下边界的边距
	
	/**
	 * The highlighted section, where -1 means none. It is set by scrolling (updateCurrentSection)
	 * and by touches.
	 */
	private int mCurrentSection = -1;
	private int mState = STATE_SHOWN;

	private int mCurrentIndexColor;  // 当前索引字体颜色
	private int mOtherIndexColor; // 其他索引字体颜色

	private int mListViewWidth;
	private int mListViewHeight;
    /**
     * Stays at -1 except during a drag. A value of 0 or more switches on the preview and the hint
     * colour for the other labels.
     */
    private int mCurrentIndexingSection = -1; // 当前索引
    private boolean mIsIndexing = false; // 是否在索引
    private boolean mEnableHighlightIndexBar = false; // 高亮当前索引字母
	private boolean mEnableBoldIndexBar = false; // 加粗显示索引字母

	
	public IndexScroller(Context context, ListView lv, SectionIndexer indexer) {
		// An indexer is required because the constructor reads its sections at once.
		if (indexer == null) {
			throw new IllegalArgumentException("argument indexer can not null");
		}
		mContext = context;
		mDensity = mContext.getResources().getDisplayMetrics().density;
		mScaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
		
		mListView = lv;
		setAdapter(indexer);
		
		// The bar is 25dp wide, with 5dp inner margins. The outer top and bottom margins default
		// to that same 5dp until the setters change them.
		mIndexbarWidth = 25.0f * mDensity;
		mIndexbarMargin = (float) 5 * mDensity;
        mIndexbarTopMargin = mIndexbarMargin;
        mIndexBarBottomMargin = mIndexbarMargin;
		
		mCurrentIndexColor = mContext.getResources().getColor(R.color.index_current_highligh_bg);
		mOtherIndexColor = mContext.getResources().getColor(R.color.index_bg_gray);
	}

	public void setTopMargin(int topMargin) {
		// Converted from dp. It takes effect only when onSizeChanged next rebuilds mIndexbarRect.
		mIndexbarTopMargin = (float) topMargin * mDensity;
	}

    public void setBottomMargin(int bottomMargin) {
        mIndexBarBottomMargin = (float) bottomMargin * mDensity;
    }

	public void updateCurrentSection(int firstVisiableItem) {
		if (mEnableHighlightIndexBar) {
			// Maps the first visible list position to its section and redraws. It does nothing
			// unless highlighting is enabled.
			mCurrentSection = mIndexer.getSectionForPosition(firstVisiableItem);
			mListView.invalidate();
		}
	}

	public void enableHighlightIndexBar(boolean enable) {
		mEnableHighlightIndexBar = enable;
	}

	public void enableBoldIndexBar(boolean enable) {
		mEnableBoldIndexBar = enable;
	}

	// 重新刷新indexbar
	public void refreshIndexBar() {
		if (mIndexer != null) {
			mSections = (String[])mIndexer.getSections();
			mListView.invalidate();
		}
	}
	
	// 绘制index bar本身
	public void draw(Canvas canvas) {
		// hide时或Sections为空时不需要绘制
		if(mState == STATE_HIDDEN || mSections == null || mSections.length <= 0) {
			return;
		}
		
		Paint indexPaint = new Paint();
		indexPaint.setColor(Color.rgb(128, 128, 128));
		indexPaint.setAntiAlias(true);
		if (mEnableBoldIndexBar) {
			indexPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}

		indexPaint.setTextSize(INDEX_BAR_TEXT_SIZE * mDensity);

		// With a 500 px bar, 10 px margins (5dp at density 2) and 26 sections, each slot is (500 -
		// 20) / 26 ≈ 18.46 px.
		float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length;
		// Centres the text vertically in its slot. Because ascent is negative, subtracting it
		// below turns the slot top into the text baseline.
		float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;
		for (int i = 0; i < mSections.length; i++) {
			if (mEnableHighlightIndexBar && i == mCurrentSection) {
				indexPaint.setColor(mCurrentIndexColor);
				indexPaint.setFakeBoldText(true);
			} else {
				// During a drag, every label except a highlighted one switches to the hint colour.
				if (mIsIndexing && mCurrentIndexingSection >= 0) {
					indexPaint.setColor(GlobalData.app().getResources().getColor(R.color.index_hint_text_color));
				} else {
					indexPaint.setColor(mOtherIndexColor);
				}
				indexPaint.setFakeBoldText(false);
			}
			// Centres each label horizontally within the bar width.
			float paddingLeft = (mIndexbarWidth - indexPaint.measureText(mSections[i])) / 2;
			canvas.drawText(mSections[i], mIndexbarRect.left + paddingLeft,
					mIndexbarRect.top  + mIndexbarMargin + i * sectionHeight + paddingTop - indexPaint.ascent(), indexPaint);
		}
		// 在中间浮现index字母
		if (mIsIndexing && mCurrentIndexingSection >= 0) {
			Paint pPreviewPaint = new Paint();
			pPreviewPaint.setColor(GlobalData.app().getResources().getColor(R.color.index_current_highligh_bg));
			pPreviewPaint.setAlpha(127);
			
			pPreviewPaint.setAntiAlias(true);
			pPreviewPaint.setShadowLayer(5,  0,  0, Color.argb(64, 0, 0, 0));
			// Drawn after the labels, so the preview sits above the list content at the list's
			// centre.
			canvas.drawCircle(mListViewWidth / 2, mListViewHeight / 2, PREVIEW_RADIUS * mDensity, pPreviewPaint);
			
			Paint pTextPaint = new Paint();
			pTextPaint.setColor(Color.WHITE);
			pTextPaint.setAntiAlias(true);
			pTextPaint.setTextSize(PREVIEW_TEXT_SIZE * mDensity);
			float pWidth = pTextPaint.measureText(mSections[mCurrentIndexingSection]);
			float pHeight = pTextPaint.descent() - pTextPaint.ascent();
			// The baseline sits half the text height below centre and is then lifted by
			// PREVIEW_PADDING.
			canvas.drawText(mSections[mCurrentIndexingSection], 
                    (mListViewWidth / 2 - pWidth / 2) + 1,
                    (mListViewHeight / 2 + pHeight / 2) - PREVIEW_PADDING * mDensity, pTextPaint);
		}
	}
	
	/**
	 * 处理MotionEvent
	 * @return
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		// Returns true only when the event belongs to the index bar, so the caller can stop the
		// list from handling it.
		switch (ev.getAction()) {
		
		case MotionEvent.ACTION_DOWN: // click/down down时按索引跳转
			// A down inside the visible bar starts a drag and jumps straight to the touched
			// section.
			if (mState != STATE_HIDDEN && contains(ev.getX(), ev.getY())) {
				mIsIndexing = true;
				mCurrentSection = getSectionByPoint(ev.getY());
				mCurrentIndexingSection = mCurrentSection;
				mListView.setSelection(mIndexer.getPositionForSection(mCurrentSection));
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE: // move bar
			// During a drag, every move is consumed, even outside the bar, but the selection
			// changes only while the finger is inside it.
			if(mIsIndexing) {
				if(contains(ev.getX(), ev.getY())) {
					mCurrentSection = getSectionByPoint(ev.getY());
                    mCurrentIndexingSection = mCurrentSection;
                    mListView.setSelection(mIndexer.getPositionForSection(mCurrentSection));
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
			// Ends the drag and returns false, so the list still gets the up or cancel event. The
			// preview disappears on the next draw.
			mIsIndexing = false;
            mCurrentIndexingSection = -1;
			break;
		}
		return false;
	}
	
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		mListViewWidth = w;
		mListViewHeight = h;
		// 配置index bar的矩形区域
		mIndexbarRect = new RectF(w - mIndexbarWidth, mIndexbarTopMargin, w, h - mIndexBarBottomMargin);
	}
	
	public void show() {
		if(mState == STATE_HIDDEN) setState(STATE_SHOWN);
	}
	public void hide() {
		if(mState == STATE_SHOWN) setState(STATE_HIDDEN);
	}
	
    private void setAdapter(SectionIndexer indexer) {
    	if(indexer != null) {
	    	mIndexer = (SectionIndexer)indexer;
	        mSections = (String[])mIndexer.getSections();
    	}
	}
	
    private void setState(int state) {
		// Any other value is ignored and causes no redraw.
		if(state < STATE_HIDDEN || state > STATE_SHOWN) return ;
		
		mState = state;

        mListView.invalidate();
	}
    
   public boolean isShown() {
	   return mState == STATE_SHOWN;
   }
	
    public boolean isIndexing() {
    	return mIsIndexing;
    }

    public void setIsIndexingFalse() {
        // Clears only the flag. The preview needs both the flag and a section of 0 or more, so
        // this alone hides it.
        mIsIndexing = false;
    }

	/**
	 * 判断坐标是否落在index bar区域内
	 * @return
	 */
	public boolean contains(float x, float y) {
		// 判断是否在显示index的区域
		return (x >= mIndexbarRect.left && y >= mIndexbarRect.top && y <= mIndexbarRect.top + mIndexbarRect.height());
	}

	/**
	 * 由y坐标来计算所选的Section
	 * @param y y坐标
	 * @return 所选中的section
     * 1.注意空判断
     * 2.边界
	 */
	private int getSectionByPoint(float y) {
		// Returns 0 when there are no sections, so callers still get a usable index.
		if (mSections == null || mSections.length == 0) // 没有创建section
			return 0;

        float top = mIndexbarRect.top;
        // Touches in the top margin clamp to the first section, and touches in the bottom margin
        // to the last.
        if (y < top + mIndexbarMargin) // 低于最上端
			return 0;
			
		if (y >= top + mIndexbarRect.height() - mIndexbarMargin) // 高于最低端
			return mSections.length - 1;
			
        float height = (mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length; // 每个section所占的高度
        // With a 10 px margin and 18.46 px slots, y = top + 50 gives (50 - 10) / 18.46 ≈ 2.17,
        // which truncates to section 2.
        return (int)((y - top - mIndexbarMargin) / height);
	}
}
