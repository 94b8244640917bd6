// Stand-in for the Agora media engine's VideoCanvas (io.agora.rtc.video): which view shows which
// uid's video, and how.
package io.agora.rtc.video;

import android.view.SurfaceView;

public class VideoCanvas {
    public SurfaceView view;
    public int renderMode;
    public int uid;

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
