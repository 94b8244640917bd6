/*
 * Callback contract with one hook for a video starting and one for it stopping.
 */
package com.mi.vtalk.business.view;

public interface VideoPlayerListener {

    public void onVideoStart();

    public void onVideoStop();
}
