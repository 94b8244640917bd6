// Stand-in for the Agora media engine's VideoCanvas (io.agora.rtc.video): which view shows which
// uid's video, and how. Nothing here draws video, so none of it is kept.
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
    }
}
