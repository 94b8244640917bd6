/*
 * Image view that plays a looping rise-and-fade arrow hint. playArrowTranslateAnimator builds one
 * AnimatorSet on first use, pairing a vertical translation with an alpha fade that both repeat
 * forever over a 1200 ms cycle, and starts it unless it has already started. The set's listener
 * shows the view on start and hides it on end. cancelArrowTranslateAnimator cancels the set 200 ms
 * after the call and hides the view.
 */
package com.mi.vtalk.business.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ArrowImageView extends ImageView{

    /**
     * Pixels, since TRANSLATION_Y takes pixels; the arrow rises by this amount.
     */
    private static final float TRANSLATE_DISTANCE = 180;//移动的位移

    private static final int TRANSLATE_TIME = 1200;//移动的时间

    private AnimatorSet translate;


    public ArrowImageView(Context context) {
        super(context);
    }

    public ArrowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void playArrowTranslateAnimator() {
        if (translate == null) {
            translate = new AnimatorSet();

            Keyframe kf0 = Keyframe.ofFloat(0,0);
            // Rises over the first 80% of each cycle (960 ms), then holds for the last 240 ms
            // before the repeat snaps it back to 0.
            Keyframe kf1 = Keyframe.ofFloat(0.8f, -TRANSLATE_DISTANCE);
            Keyframe kf2 = Keyframe.ofFloat(1, -TRANSLATE_DISTANCE);
            PropertyValuesHolder pvhHolder = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, kf0, kf1, kf2);
            ObjectAnimator translateY = ObjectAnimator.ofPropertyValuesHolder(this, pvhHolder);
            translateY.setRepeatCount(ValueAnimator.INFINITE);

            Keyframe akf0 = Keyframe.ofFloat(0,0);
            // Fades in over the first 120 ms, stays opaque until 70%, and is fully transparent by
            // 80%, so the hold and the snap back to 0 are not visible.
            Keyframe akf1 = Keyframe.ofFloat(0.1f, 1);
            Keyframe akf2 = Keyframe.ofFloat(0.7f, 1);
            Keyframe akf3 = Keyframe.ofFloat(0.8f, 0);
            Keyframe akf4 = Keyframe.ofFloat(1, 0);
            PropertyValuesHolder pv = PropertyValuesHolder.ofKeyframe(View.ALPHA,akf0,akf1,akf2,akf3,akf4);
            ObjectAnimator alpha = ObjectAnimator.ofPropertyValuesHolder(this,pv);
            alpha.setRepeatCount(ValueAnimator.INFINITE);

            translate.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    ArrowImageView.this.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ArrowImageView.this.setVisibility(View.GONE);
                }
            });
            // Duration set on the set applies to both child animators.
            translate.setDuration(TRANSLATE_TIME);
            translate.playTogether(translateY,alpha);
       }
        // The isStarted guard keeps repeated calls from restarting a set that is already running.
        if (!translate.isStarted()) {
            translate.start();
        }
    }

    public void cancelArrowTranslateAnimator(){
        if(translate != null && translate.isStarted()){
           // new Handler() binds to the calling thread's Looper, so this must be called on a
           // thread that has one. The isStarted check runs at call time, not when the delayed
           // cancel runs.
           new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                   translate.cancel();
                   ArrowImageView.this.setVisibility(View.GONE);
               }
           },200);

        }
    }
}
