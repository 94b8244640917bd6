/*
 * Lets a host forward back and home key presses to a fragment, which answers with a boolean.
 */
package com.mi.vtalk.business.fragment;

public interface FragmentListener {
    public boolean onBackPressed();
    public boolean onHomePressed();
}
