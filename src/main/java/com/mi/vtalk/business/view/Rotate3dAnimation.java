/*
 * Flips a view half a turn about the vertical axis through a given centre while pushing it away
 * from the camera and back, so it shrinks toward the middle of the animation and returns to full
 * size.
 */
package com.mi.vtalk.business.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
    public static final boolean ROTATE_INCREASE = false;
    public static final boolean ROTATE_DECREASE = true;
    public static final float DEPTH_Z = 1080.0f;
    public static final boolean DEBUG = false;

    private final boolean mType;
    private final float mCenterX;
    private final float mCenterY;

    private Camera camera;

    public Rotate3dAnimation(float centerX, float centerY, boolean type) {
        mCenterX = centerX;
        mCenterY = centerY;
        mType = type;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation relies on initialize having run
        // first.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float fromDegrees = 0;
        float toDegrees = 0;
        if (mType == ROTATE_DECREASE) {
            fromDegrees = 0;
            toDegrees = 180;
        } else if (mType == ROTATE_INCREASE) {
            fromDegrees = 360;
            toDegrees = 180;
        }
        // For ROTATE_DECREASE at t = 0.75 this gives 135; past halfway 180 is taken off, giving
        // -45, so the view ends at 0 degrees rather than mirrored at 180.
        final float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        final boolean overHalf = interpolatedTime > 0.5f;
        final float finalDegrees = overHalf ? (degrees - 180) : degrees;
        // 深度在动画中点达到最大
        final float depthZ = DEPTH_Z * (0.5f - Math.abs(interpolatedTime - .5f));
        // Depth at t = 0.25 is 1080 × 0.25 = 270, peaking at 540 at t = 0.5.
        final Matrix matrix = transformation.getMatrix();
        camera.save();
        camera.translate(0, 0, depthZ);
        camera.rotateY(finalDegrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Pre- and post-translating by the centre makes the camera's rotation turn about
        // (mCenterX, mCenterY) instead of the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }
}
