/*
 * Holds one grid cell's text, drawable resource id or animated emoji.
 */
package com.mi.vtalk.business.emoji;

import com.mi.vtalk.business.common.Animemoji;

public class SmileyItemData {
    public String mText;
    public int mImageResId;
    public Animemoji mAnimemoji;
}
