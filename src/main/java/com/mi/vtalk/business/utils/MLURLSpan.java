/*
 * URL span whose click goes to a custom listener when one is set. Its link is drawn in the paint's
 * link colour, with an underline that can be turned off.
 */
package com.mi.vtalk.business.utils;

import android.content.ActivityNotFoundException;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.mi.vtalk.log.VoipLog;

/**
 * 转变为本地内部click监听
 */
public class MLURLSpan extends URLSpan {

    View.OnClickListener mClickListener = null;
    boolean isUnderLineText = true;
    // Constructor
    public MLURLSpan(Parcel src) {
        super(src);
    }

    public MLURLSpan(String url) {
        super(url);
    }

    public void setUnderLineText(Boolean isUnderLineText) {
        this.isUnderLineText = isUnderLineText;
    }

    @Override
    public void onClick(View widget) {
        // The listener is used only while the widget is clickable. Otherwise the default URLSpan
        // click opens the URL, and a missing activity to handle it is only logged.
        if (mClickListener != null && widget.isClickable()) {
            mClickListener.onClick(widget);
        } else {
            try {
                super.onClick(widget);
            } catch (ActivityNotFoundException e) {
                VoipLog.e(e);
            }
        }
    }

    @Override
    public void updateDrawState(final TextPaint ds) {
        // super is not called, so the whole look is set here. Underlining stays on unless
        // setUnderLineText(false) was called.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(isUnderLineText);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }
}
