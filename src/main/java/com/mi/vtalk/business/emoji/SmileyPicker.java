/*
 * Holds what the smiley pages share: the cache list of cells taken off pages, plus getters for the
 * target EditText, the tap handler and the descriptions, which return null or "".
 */
package com.mi.vtalk.business.emoji;

import android.widget.EditText;

import com.mi.vtalk.business.common.Animemoji;

import java.util.ArrayList;
import java.util.List;

/**
 * What the smiley pages share: the EditText smileys go into, the cells taken off pages for
 * reuse, the handler of a tapped animated emoticon and the emoticons' descriptions.
 */
class SmileyPicker {

    /**
     * Receives the animated emoticon whose cell was tapped.
     */
    interface OnAnimemojiOnClickListener {
        void onClick(Animemoji animemoji);
    }

    /**
     * Returned as is, so pages add cells to this list and take them from it directly.
     */
    private final List<SmileyItem> mSmileyItemCaches = new ArrayList<SmileyItem>();

    /** null: none is set. */
    EditText getEditText() {
        return null;
    }

    List<SmileyItem> getSmileyItemCaches() {
        return mSmileyItemCaches;
    }

    /** null: none is set. */
    OnAnimemojiOnClickListener getOnAnimemojiOnClickListener() {
        return null;
    }

    /**
     * The description of an emoticon: "", as none has one. subId is the cell's index over all
     * pages.
     */
    String getAnimeDesc(int animeId, int subId) {
        return "";
    }
}
