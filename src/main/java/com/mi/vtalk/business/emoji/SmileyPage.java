/*
 * Lays out one page of a smiley picker as a vertical stack of horizontal rows, each filled with
 * equal-width SmileyItem cells. load() fills the grid from mData, taking cells from the picker's
 * shared cache through buildSmileyItem() and placing them through addSmileyView(). On a normal
 * page a tap inserts smiley spans into the picker's EditText, and the final cell sends a delete
 * key. On an animated-emoji page a tap goes to the picker's listener instead. removeItems()
 * returns every cell to the cache so another page can reuse them, and the next load() must follow
 * it.
 */
package com.mi.vtalk.business.emoji;

import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.common.Animemoji;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.FileImage;
import com.mi.vtalk.business.view.HttpImage;
import com.mi.vtalk.business.view.ImageWorker;

import java.util.List;

public class SmileyPage extends LinearLayout {
    private int mColumnNum;
    private int mRowNum;

    private List<SmileyItemData> mData;
    private SmileyPicker mPicker;

    /* if true, current page is animemoji page. */
    private boolean mIsAnimemojiPage = false;
    private LinearLayout mCurrentRow;
    /**
     * Counts the cells placed since load() reset it, and so gives both the row and the column of
     * the next cell.
     */
    private int mSmileyCount;
    private IEmojiWindow mPopupWindow;

    private ImageWorker mImageWorker;

    public int mPageIndex;
    public int mPageNum;
    public int mTabIndex;
    public boolean mIsInited;

    protected SmileyPage() {
        super(null);
    }

    private boolean addSmileyView(View view) {
        // The grid is full once count reaches columns times rows, so extra views are refused and
        // false is returned.
        if (mSmileyCount >= mColumnNum * mRowNum) {
            return false;
        }

        // A count that is a multiple of the column count starts a new row, e.g. with 7 columns,
        // count 7 moves to row 1.
        if (mSmileyCount % mColumnNum == 0) {
            // 1. FOR NEW SMILEY VIEW TO BE ADDED, RENEWING VALUE OF mCurrentRow
            int currentCnt = getChildCount();
            int currentRow = mSmileyCount / mColumnNum;
            // Row layouts left from a previous fill are reused by index, and a new one is created
            // only when none exists yet.
            if (currentRow >= currentCnt) {
                // 1.1. CREATE AND ADD LINEARLAYOUT NAMED mCurrentRow
                mCurrentRow = new LinearLayout(getContext());
                mCurrentRow.setOrientation(LinearLayout.HORIZONTAL);
                addView(mCurrentRow);

                // Zero height with weight 1 makes all rows share the page height equally.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, 0);
                params.weight = 1;
                mCurrentRow.setLayoutParams(params);
            } else {
                mCurrentRow = (LinearLayout) getChildAt(currentRow);
            }
        }

        // 1.2. ADD SMILEY VIEW
        mCurrentRow.addView(view);
        // Zero width with weight 1 makes the cells of a row share its width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.FILL_PARENT);
        params.weight = 1;
        view.setLayoutParams(params);
        mSmileyCount++;
        return true;
    }

    private SmileyItem buildSmileyItem() {
        SmileyItem si = null;
        // Reuses the oldest cached cell and resets it for this page type before building a new
        // one, so switching pages recycles views.
        if (mPicker.getSmileyItemCaches() != null && mPicker.getSmileyItemCaches().size() > 0) {
            si = mPicker.getSmileyItemCaches().remove(0);
            si.reUseInit(mIsAnimemojiPage);
        }

        if (si == null) {
            si = new SmileyItem(getContext(), mIsAnimemojiPage
                    ? R.layout.smiley_item_anim
                    : R.layout.smiley_item_normal,
                    mIsAnimemojiPage, mImageWorker);
        }
        return si;
    }

    public void load() {
        mSmileyCount = 0;
        if (!mIsAnimemojiPage) {
            // The last slot is left for the delete cell, e.g. 7×3 gives 20 smileys plus delete;
            // indexes past mData.size() still add an empty cell with no listener, keeping the grid
            // shape.
            for (int i = 0; i < mColumnNum * mRowNum - 1; i++) {
                SmileyItem item = buildSmileyItem();
                if (i < mData.size()) {
                    // SMILEY NOT NULL
                    item.setImageDrawable(getResources().getDrawable(
                            mData.get(i).mImageResId));
                    final String emojString = mData.get(i).mText;
                    item.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // 限制用户输入的内容长度
                            if (mPicker.getEditText().getText().length() > 980) {
                                ToastUtils.showToast(GlobalData.app(), R.string.above_input_limit);
                            } else {
                                // Inserts the spanned smiley at the selection start rather than
                                // appending it, so typing can continue mid-text.
                                int cursorPos = mPicker.getEditText().getSelectionStart();
                                mPicker.getEditText().getText().insert(
                                        cursorPos,
                                        SmileyParser.getInstance().addSmileySpans(getContext(),
                                                emojString,
                                                mPicker.getEditText().getTextSize(), true));
                            }

                        }
                    });
                }
                addSmileyView(item);
            }

            SmileyItem deleteItem = buildSmileyItem();
            deleteItem.setImageDrawable(getResources().getDrawable(
                    R.drawable.smiley_delete));
            deleteItem.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 2.1. DELETE SMILEY
                    doDelete();
                }
            });
            addSmileyView(deleteItem);
        } else {
            // 2. ANIMEMOJI
            for (int i = 0; i < mColumnNum * mRowNum; i++) {
                SmileyItem item = buildSmileyItem();

                // Stays -1 for empty cells, so getAnimeDesc is still called for them with an id of
                // -1.
                int animeId = -1;
                if (i < mData.size()) {
                    // SMILEY NOT NULL
                    final Animemoji animemoji = mData.get(i).mAnimemoji;
                    animeId = animemoji.getPid();
                    item.setAnimemoji(animemoji, positionInGrid(i));
                    // Image sources are tried in a fixed order: resource id, then local icon path,
                    // then icon URL, then GIF file path; only the first present one is loaded.
                    if (animemoji.getResId() > 0) {
                        ResGifImage gif = new ResGifImage(animemoji, 256, mImageWorker.getImageCache());
                        mImageWorker.loadImage(gif, item.getImageView());
                    } else if (!TextUtils.isEmpty(animemoji.getIconPath())) {
                        FileImage image = new FileImage(animemoji.getIconPath());
                        mImageWorker.loadImage(image, item.getImageView());
                    } else if (!TextUtils.isEmpty(animemoji.getIconUrl())) {
                        HttpImage gif = new HttpImage(animemoji.getIconUrl());
                        mImageWorker.loadImage(gif, item.getImageView());
                    } else if (!TextUtils.isEmpty(animemoji.getFilePath())) {
                        LocalGifImage gif = new LocalGifImage(animemoji, 256, mImageWorker.getImageCache());
                        mImageWorker.loadImage(gif, item.getImageView());
                    }

                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPicker.getOnAnimemojiOnClickListener() != null) {
                                mPicker.getOnAnimemojiOnClickListener().onClick(animemoji);
                            }
                        }
                    });
                }

                item.setPopupWindow(mPopupWindow);
                if (mPicker != null) {
                    // Numbers the cell across all pages, e.g. page 2 of a 4×2 grid at index 3
                    // gives 2*8+3 = 19.
                    int subid = mPageIndex * mColumnNum * mRowNum + i;
                    item.setDescText(mPicker.getAnimeDesc(animeId, subid));
                }

                addSmileyView(item);
            }
        }

        // Marks the page filled; removeItems() clears it again.
        mIsInited = true;
    }

    // -1: left column, 1: right column, 0: any other column
    private int positionInGrid(int index) {
        // With 4 columns, indexes 0 and 4 give -1, indexes 3 and 7 give 1, and the rest give 0.
        if (index % mColumnNum == 0)
            return -1;
        else if ((index + 1) % mColumnNum == 0)
            return 1;
        else
            return 0;
    }

    private void doDelete() {
        // Without an EditText the delete cell fails at once with an IllegalStateException.
        if (mPicker.getEditText() == null) {
            throw new IllegalStateException("EditText must be set.(use setEditText())");
        }
        try {
            Editable editable = mPicker.getEditText().getText();
            int selection = mPicker.getEditText().getSelectionStart();
            int start = selection - 1;
            int end = selection;
            // With the cursor at position 0 there is nothing before it, so the method returns and
            // no key event is sent.
            if (start < 0) {
                return;
            } else {
                String result = editable.subSequence(start, end).toString();
                // When the character before the cursor is a closing bracket, the loop walks back
                // to the nearest opening bracket to get the whole tag text.
                if ("】".equals(result)) {
                    for (int i = start - 1; i >= 0; i--) {
                        String s = editable.subSequence(i, i + 1).toString();
                        if ("【".equals(s)) {
                            result = editable.subSequence(i, end).toString(); //result 为匹配的整个emotag
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Deletion is done by sending a DEL key down event to the EditText, so its own handling
        // decides what is removed.
        mPicker.getEditText().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    public void setImageWorker(ImageWorker imageWorker) {
        mImageWorker = imageWorker;
    }

    public void removeItems(List<SmileyItem> itemCaches) {
        // The page counts as unfilled even when no cache is given and the views are kept.
        mIsInited = false;
        if (itemCaches == null) return;

        SmileyItem si = null;
        int lCnt = getChildCount();
        if (lCnt > 0) {
            for (int i = 0; i < lCnt; i++) {
                LinearLayout ll = (LinearLayout) getChildAt(i);
                if (ll != null) {
                    int iCnt = ll.getChildCount();
                    if (iCnt > 0) {
                        for (int j = 0; j < iCnt; j++) {
                            // Each cell is cast to SmileyItem, so this holds only while load() has
                            // placed nothing but SmileyItems.
                            si = (SmileyItem) ll.getChildAt(j);
                            if (si != null) {
                                // Cells are reset before going into the shared cache that
                                // buildSmileyItem() takes from.
                                si.reset();
                                itemCaches.add(si);
                            }
                        }
                    }
                    // Cells are detached from their rows so they can be added to another page's
                    // row.
                    ll.removeAllViews();
                }
            }

            // With the rows removed, the next load() sees no children and builds fresh rows.
            removeAllViews();
        }
    }
}
