package com.mi.vtalk.business.emoji;

import android.util.SparseArray;
import android.widget.EditText;

import com.mi.vtalk.business.common.Animemoji;

import java.util.ArrayList;
import java.util.List;

/**
 * What the smiley pages share: the EditText smileys go into, the cells taken off pages for
 * reuse, the handler of a tapped animated emoticon and the emoticons' descriptions.
 */
class SmileyPicker {

    interface OnAnimemojiOnClickListener {
        void onClick(Animemoji animemoji);
    }

    private EditText mEditText;
    private final List<SmileyItem> mSmileyItemCaches = new ArrayList<SmileyItem>();
    private OnAnimemojiOnClickListener mOnAnimemojiOnClickListener;
    private final SparseArray<String> mAnimeDescs = new SparseArray<String>();

    void setEditText(EditText editText) {
        mEditText = editText;
    }

    EditText getEditText() {
        return mEditText;
    }

    List<SmileyItem> getSmileyItemCaches() {
        return mSmileyItemCaches;
    }

    void setOnAnimemojiOnClickListener(OnAnimemojiOnClickListener l) {
        mOnAnimemojiOnClickListener = l;
    }

    OnAnimemojiOnClickListener getOnAnimemojiOnClickListener() {
        return mOnAnimemojiOnClickListener;
    }

    void putAnimeDesc(int animeId, String desc) {
        mAnimeDescs.put(animeId, desc);
    }

    /**
     * The description of an emoticon; an empty cell (id -1) or one without a description gets
     * "". subId is the cell's index over all pages.
     */
    String getAnimeDesc(int animeId, int subId) {
        String desc = animeId < 0 ? null : mAnimeDescs.get(animeId);
        return desc == null ? "" : desc;
    }
}
