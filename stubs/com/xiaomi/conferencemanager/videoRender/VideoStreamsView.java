// Stand-in for the Galileo media engine's render view (com.xiaomi.conferencemanager): a plain
// SurfaceView that shows nothing; it only remembers its render model.
package com.xiaomi.conferencemanager.videoRender;

import android.content.Context;
import android.view.SurfaceView;

public class VideoStreamsView extends SurfaceView {
    public enum RenderModel {
        RENDER_MODEL_AUTO,
        RENDER_MODEL_CUT,
        RENDER_MODEL_FIT
    }

    private RenderModel mRenderModel = RenderModel.RENDER_MODEL_AUTO;

    public VideoStreamsView(Context context) {
        super(context);
    }

    public RenderModel getRenderModel() {
        return mRenderModel;
    }

    public void setRenderModel(RenderModel model) {
        mRenderModel = model;
    }
}
