/*
 * Base class for fragments used as tab pages. Its onCreateView hands view building to createView,
 * and its empty onSelected and onDisselected hooks are for subclasses to override.
 */
package com.mi.vtalk.business.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment shown as a page of VoipTabHost or pushed on the main screen's back stack. Its view
 * comes from createView; the tab host tells it when its tab is selected.
 */
public abstract class BaseTabHostFragment extends VoipBaseFragment {

    /**
     * Builds the fragment's view; onCreateView returns it without changes.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved state is not passed on, so createView must not depend on it.
        return createView(inflater, container);
    }

    /** Called when this fragment's tab becomes the current one. */
    public void onSelected() {
    }

    /** Called when another tab replaces this one. */
    public void onDisselected() {
    }
}
