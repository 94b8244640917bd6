// Stand-in for the media engine's video renderer view (io.galtalio.media.video): a plain
// SurfaceView that draws nothing; setFixedSize pins its buffer size.
package io.galtalio.media.video;

import android.content.Context;
import android.view.SurfaceView;

public class ViEAndroidGLES20 extends SurfaceView {
    public ViEAndroidGLES20(Context context) {
        super(context);
    }

    public void setFixedSize(boolean fixed, int width, int height) {
        if (fixed) {
            getHolder().setFixedSize(width, height);
        } else {
            getHolder().setSizeFromLayout();
        }
    }
}
