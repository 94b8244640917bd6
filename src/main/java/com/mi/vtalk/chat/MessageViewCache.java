/*
 * Keeps, per layout resource id, every view it has inflated and hands back the first one that
 * currently has no parent. It inflates and remembers a new view only when all known views of that
 * layout are attached. A caller makes a view reusable by removing it from its parent, so the list
 * for a layout grows to the most views of that layout attached at once.
 */
package com.mi.vtalk.chat;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Reuses the content views of message list items: a view of a layout that is no longer attached
 * to a parent is handed out again instead of inflating a new one.
 */
public class MessageViewCache {

    /**
     * Keyed by layout resource id; each list holds every view inflated for that layout, whether
     * attached or not.
     */
    private final SparseArray<ArrayList<View>> mViews = new SparseArray<ArrayList<View>>();

    /** Adds a view of the layout to parent and returns it. */
    public View addMsgView(LayoutInflater inflater, int layoutId, ViewGroup parent) {
        ArrayList<View> views = mViews.get(layoutId);
        if (views == null) {
            views = new ArrayList<View>();
            mViews.put(layoutId, views);
        }
        View view = null;
        for (View v : views) {
            // A view without a parent is free to reuse; attached ones are skipped so one view is
            // never added to two parents.
            if (v.getParent() == null) {
                view = v;
                break;
            }
        }
        if (view == null) {
            // attachToRoot is false, so inflate returns the layout's own root, given layout params
            // from parent; the addView below attaches it once.
            view = inflater.inflate(layoutId, parent, false);
            views.add(view);
        }
        parent.addView(view);
        return view;
    }
}
