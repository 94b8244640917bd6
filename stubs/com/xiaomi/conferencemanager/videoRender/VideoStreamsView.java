// Stand-in for the Galileo media engine's render view (com.xiaomi.conferencemanager): a plain
// SurfaceView that shows nothing.
package com.xiaomi.conferencemanager.videoRender;

import android.content.Context;
import android.view.SurfaceView;

public class VideoStreamsView extends SurfaceView {
    /** How a stream is fitted into the view. */
    public enum RenderModel {
        RENDER_MODEL_AUTO,
        RENDER_MODEL_CUT,
        RENDER_MODEL_FIT
    }

    public VideoStreamsView(Context context) {
        super(context);
    }
}
