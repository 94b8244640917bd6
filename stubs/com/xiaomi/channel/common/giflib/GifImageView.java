// Stand-in for the chat library's GifImageView (com.xiaomi.channel.common.giflib): an ImageView
// that can start its drawable's animation, such as a GifDrawable.
package com.xiaomi.channel.common.giflib;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startDrawableAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
