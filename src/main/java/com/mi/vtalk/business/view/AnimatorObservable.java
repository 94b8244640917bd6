/*
 * One shared fan-out point for animator and touch callbacks. The class implements
 * OnAnimatorChanged itself and forwards each call, in registration order, to every registered
 * listener. createInstacne lazily builds the single instance under a class lock. Register and
 * unregister compare by identity, so a listener is held at most once. Only instance creation is
 * locked; the list is read and changed without a lock.
 */
package com.mi.vtalk.business.view;

import android.view.View;

import com.mi.vtalk.business.base.OnAnimatorChanged;

import java.util.ArrayList;
import java.util.List;

public class AnimatorObservable implements OnAnimatorChanged {
    private static AnimatorObservable mInstance = null;

    /**
     * Holds strong references, so a registered listener stays reachable until unRegisterListener
     * removes it.
     */
    private List<OnAnimatorChanged> mAnimatorListeners = new ArrayList<OnAnimatorChanged>();

    public static AnimatorObservable createInstacne() {
        synchronized (AnimatorObservable.class) {
            if (mInstance == null) {
                mInstance = new AnimatorObservable();
            }
            return mInstance;
        }
    }

    public void registerListener(OnAnimatorChanged listener) {
        if (listener == null) {
            return;
        }
        for (int i = 0; i < mAnimatorListeners.size(); i++) {
            // Uses identity, not equals, so two equal but distinct listeners can both be
            // registered.
            if (mAnimatorListeners.get(i) == listener) {
                return;
            }
        }
        mAnimatorListeners.add(listener);
    }

    public void unRegisterListener(OnAnimatorChanged listener) {
        if (listener == null) {
            return;
        }
        // Removes only the same instance. A listener that is null or was never registered is
        // ignored.
        for (int i = 0; i < mAnimatorListeners.size();i ++) {
            if (mAnimatorListeners.get(i) == listener) {
                mAnimatorListeners.remove(i);
                return;
            }
        }
    }

    @Override
    public void onAnimatorPause() {
        for (int i = 0; i < mAnimatorListeners.size(); i++) {
            mAnimatorListeners.get(i).onAnimatorPause();
        }
    }

    @Override
    public void onAnimatorResume() {
        for (int i = 0; i < mAnimatorListeners.size(); i++) {
            mAnimatorListeners.get(i).onAnimatorResume();
        }
    }

    @Override
    public void onViewTouchDown(View view, boolean sourceIds) {
        for (int i = 0; i< mAnimatorListeners.size(); i++) {
            mAnimatorListeners.get(i).onViewTouchDown(view, sourceIds);
        }
    }

    @Override
    public void onViewTouchUp(View view) {
        for (int i = 0; i < mAnimatorListeners.size(); i++) {
            mAnimatorListeners.get(i).onViewTouchUp(view);
        }

    }

    @Override
    public void onViewMove(View movingView) {
        for (int i = 0; i < mAnimatorListeners.size(); i++) {
            mAnimatorListeners.get(i).onViewMove(movingView);
        }
    }
}
