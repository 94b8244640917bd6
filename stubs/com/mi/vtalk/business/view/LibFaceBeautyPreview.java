package com.mi.vtalk.business.view;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the native library libFaceBeautyPreview (the beauty filter over camera frames),
 * which can't be had here. Robolectric's configuration names it, so Robolectric instruments
 * FaceBeautyPreview and its native YUV2ARGB does what it does with no frame to process: nothing,
 * returning no pixels. As a view's shadow it extends the shadow of its parent class.
 */
@Implements(FaceBeautyPreview.class)
public class LibFaceBeautyPreview extends ShadowSurfaceView {
}
