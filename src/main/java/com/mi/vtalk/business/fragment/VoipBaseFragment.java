package com.mi.vtalk.business.fragment;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.mi.vtalk.business.utils.KeyboardUtils;

/**
 * Base of the app's fragments. The host activity hands back and home keys on through
 * FragmentListener; a fragment returns true when it handled the key.
 */
public abstract class VoipBaseFragment extends Fragment implements FragmentListener {

    /**
     * Keeps touches on the fragment's root from falling through to the fragment below it on the
     * back stack.
     */
    protected void blockEvent(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    protected void hideSoftKeyboard() {
        if (getActivity() != null) {
            KeyboardUtils.hideSoftInput(getActivity());
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onHomePressed() {
        return false;
    }

}
