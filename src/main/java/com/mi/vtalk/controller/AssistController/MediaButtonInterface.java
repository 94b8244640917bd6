/*
 * Declares the callback interface that MediaButtonController reports key-driven call actions
 * through.
 */
package com.mi.vtalk.controller.AssistController;

public class MediaButtonInterface {

    public interface IKeyCallback {
        void onAcceptedByMediaButton();
        void onAudioMuted(boolean isVideo);
        void onAudioUnMuted();
    }
}
