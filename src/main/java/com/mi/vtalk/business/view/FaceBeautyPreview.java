/*
 * Shows a live front-camera preview after each frame passes through a native conversion that
 * applies the face-beauty setting. The camera writes into an off-screen SurfaceTexture and hands
 * frames to onPreviewFrame through one reused callback buffer. Each frame is copied, posted to a
 * background HandlerThread, converted to pixels, and drawn into this view's own surface with a
 * rotation chosen from the sensor orientation. The surface callbacks drive the lifecycle:
 * surfaceCreated opens the camera and starts the thread, and surfaceChanged sizes the bitmap from
 * the preview size picked when the camera opened. surfaceDestroyed closes the camera, stops the
 * thread and recycles the bitmap.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.SettingsPreferenceUtils;

import java.util.List;

@SuppressWarnings("all")
public class FaceBeautyPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final float PROGRESS = 1.5f;
    private static final float BETA = 2;
    private static final int MAGIC_TEXTURE_ID = 10;
    private static final String TAG = "FaceBeautyPreview";

    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    private SurfaceHolder mHolder;
    private Bitmap mBitmap;
    /**
     * Bytes in one preview frame, set in openCamera; each copied frame is allocated at this size.
     */
    private int mBufferSize;
    /**
     * Defaults that openCamera replaces with the chosen supported size; the bitmap, the native
     * conversion and setPixels all use these values.
     */
    private int mPreviewWidth = 640;
    private int mPreviewHeight = 480;
    private byte[] mBuffer;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Static, so one lock is shared by every instance; it guards recycling and drawing of mBitmap
     * across the UI thread and the render thread.
     */
    private static Object mLock = new Object();
    private int mCameraOrientation;

    public FaceBeautyPreview(Context context) {
        super(context);
        init();
    }

    public FaceBeautyPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The camera needs an output target to run a preview, and this unattached SurfaceTexture
        // is that target, so the view's own surface stays free for drawing processed frames with
        // lockCanvas.
        mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VoipLog.v(TAG, "surfaceCreated");
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VoipLog.v(TAG, "surfaceDestroyed");
        closeCamera();

        synchronized (mLock) {
            // Runs after closeCamera has stopped the render thread; nulling the field under the
            // lock makes any render that reaches the bitmap check skip drawing.
            if (null != mBitmap && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
        mSurfaceWidth = surfaceWidth;
        mSurfaceHeight = surfaceHeight;
        // Sized to the preview, not the surface, because it holds one converted frame, and drawing
        // scales it to fit. It relies on surfaceCreated having already run openCamera, so the
        // preview size is final.
        mBitmap = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.RGB_565);
        VoipLog.v(TAG, "surfaceChanged");
    }


    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The frame is copied first, because the next frame overwrites the buffer once it is
        // queued again.
        final byte[] mYUVData;
        if (data != null && data.length > 0) {
            // The copy's size comes from openCamera and matches the single buffer the camera
            // fills.
            mYUVData = new byte[mBufferSize];
            System.arraycopy(data, 0, mYUVData, 0, data.length);
        } else {
            mYUVData = null;
        }
        // Hands the only callback buffer back. With setPreviewCallbackWithBuffer the
        // camera stops delivering frames while no buffer is queued.
        camera.addCallbackBuffer(mBuffer);

        // Frames that arrive before startBackgroundThread, or after stopBackgroundThread has
        // cleared the handler, are dropped here.
        if (null == mBackgroundHandler) {
            return;
        }
        mBackgroundHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mYUVData != null) {

                    // Read for every frame, so toggling the setting takes effect on the next
                    // frame; the native call receives it as 1 or 0.
                    int stateFaceBeauty = SettingsPreferenceUtils.getStateFaceBeauty() ? 1 : 0;
                    // Runs outside the lock; setPixels below reads the result as width*height
                    // pixels with row stride mPreviewWidth.
                    int[] pixel = YUV2ARGB(mYUVData, PROGRESS, BETA, mPreviewWidth, mPreviewHeight, stateFaceBeauty);

                    synchronized (mLock) {
                        if (pixel == null || mBitmap == null) {
                            return;
                        }

                        mBitmap.setPixels(pixel, 0, mPreviewWidth, 0, 0, mPreviewWidth, mPreviewHeight);
                        Canvas canvas = getHolder().lockCanvas();
                        if (canvas == null || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
                            return;
                        }

                        // The destination swaps the surface dimensions: its width is the surface
                        // height and its height is the surface width. For example, a 1080x1920
                        // surface gives a 1920x1080 rectangle, and the quarter-turn rotations
                        // below swing it back onto 0..1080 by 0..1920.
                        Rect imageRect = new Rect(0, 0, mSurfaceHeight, mSurfaceWidth);
                        switch (mCameraOrientation) {
                            case 0:
                                // A half-turn about the rectangle centre, where the rectangle
                                // keeps its swapped shape. Orientations other than the four listed
                                // are drawn unrotated.
                                canvas.rotate(180, imageRect.width() / 2, imageRect.height() / 2);
                                break;

                            case 90:
                                // Rotating 270 degrees about (w/2, w/2), where w is the rectangle
                                // width, maps a point (x, y) to (y, w - x), so the swapped
                                // rectangle lands exactly on the surface.
                                canvas.rotate(270, imageRect.width() / 2, imageRect.width() / 2);
                                break;

                            case 180:
                                break;

                            case 270:
                                // Rotating 90 degrees about (h/2, h/2), where h is the rectangle
                                // height, maps (x, y) to (h - y, x), which also places the swapped
                                // rectangle exactly on the surface.
                                canvas.rotate(90, imageRect.height() / 2, imageRect.height() / 2);
                                break;
                        }

                        // A null source rect draws the whole bitmap, scaled into imageRect.
                        canvas.drawBitmap(mBitmap, null, imageRect, null);
                        getHolder().unlockCanvasAndPost(canvas);

                    }
                }

            }
        });

    }

    /**
     * Picks the supported size whose aspect ratio is within 0.1 of width/height and whose height
     * is closest to the requested height. If no size is within tolerance, the closest height wins
     * regardless of ratio, and strict less-than keeps the first of equally close sizes. Example: a
     * 1280x720 target with sizes 640x480 and 1280x720 skips 640x480 (ratio 1.33 against 1.78) and
     * returns 1280x720 with a difference of 0. A null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) width / height;

        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the
        // requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Prefers the smallest height among sizes within 0.1 of the target ratio, and falls back to
     * the smallest height overall; null or empty input gives null. openCamera passes the screen
     * height and then the width, so the target is the long side over the short side. Example: a
     * 1080x1920 screen gives a ratio of 1.78, so from 640x480, 1280x720 and 960x540 the first is
     * skipped and 960x540 wins with height 540.
     */
    public static Camera.Size getMinOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) width / height;

        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double tempHeight = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (size.height < tempHeight) {
                optimalSize = size;
                tempHeight = size.height;
            }
        }

        // Cannot find the one match the aspect ratio, ignore the
        // requirement
        if (optimalSize == null) {
            // tempHeight is still Double.MAX_VALUE here because no size set it, so this pass
            // simply finds the smallest height.
            for (Camera.Size size : sizes) {
                if (size.height < tempHeight) {
                    optimalSize = size;
                    tempHeight = size.height;
                }
            }
        }
        return optimalSize;
    }


    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // Bound to the new thread's looper; once this is non-null, onPreviewFrame starts posting
        // render tasks.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        // Looper quit drops queued render tasks and join waits for one already running, so no draw
        // happens after this returns. The fields are cleared only when the join completes, and
        // keep their values if it is interrupted.
        mBackgroundThread.quit();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            VoipLog.e(TAG, e);
        }
    }

    public void openCamera() {
        // Guarded so that repeated surfaceCreated calls do not reopen a camera already held.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                mCamera.setPreviewTexture(mSurfaceTexture);
                Camera.Parameters parameters = mCamera.getParameters();

                List<Camera.Size> preSize = parameters.getSupportedPreviewSizes();
                // The screen height and width are passed in that order, so a landscape-shaped
                // target is matched against the camera's sizes; with no result, the 640x480
                // defaults stay.
                Camera.Size mSize = getMinOptimalPreviewSize(preSize, GlobalData.screenHeight, GlobalData.screenWidth);
                if (mSize != null) {
                    mPreviewWidth = mSize.width;
                    mPreviewHeight = mSize.height;
                }
                parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);

                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                List<String> sceneModes = parameters.getSupportedSceneModes();
                if (sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) {
                    parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
                }

                List<String> whiteBalances = parameters.getSupportedWhiteBalance();
                if (whiteBalances != null && whiteBalances.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                    parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                }

                if (Build.VERSION.SDK_INT < 14) {
                    mCamera.stopPreview();
                }

                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
                // Normalises the sensor orientation into 0..359 for the switch in the render task.
                mCameraOrientation = (info.orientation + 360) % 360;

                mCamera.setParameters(parameters);
                // Frame size from bits per pixel: a 12-bit format such as NV21 at 640x480 needs
                // 640*480*12/8 = 460800 bytes.
                mBufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;

                mBuffer = new byte[mBufferSize];
                // Only one buffer is queued, and onPreviewFrame re-queues it after copying, so
                // frames arrive one at a time.
                mCamera.addCallbackBuffer(mBuffer);
                mCamera.setPreviewCallbackWithBuffer(this);
                mCamera.startPreview();

                // Started last, so frames that arrive before the handler exists are dropped in
                // onPreviewFrame.
                startBackgroundThread();
            } catch (Exception e) {
                VoipLog.e(TAG, "open front camera failed, exception=" + e);
                // Releases whatever was opened before the failure; closeCamera's finally block
                // clears mCamera.
                closeCamera();
            }
        }

    }

    public void closeCamera() {
        if (mCamera != null) {
            try {
                // The preview stops before the callback and texture are detached and the camera is
                // released, and the render thread is stopped after that. The finally block clears
                // mCamera even when a step throws, so a later openCamera can try again.
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewTexture(null);
                mCamera.release();

                stopBackgroundThread();

            } catch (Exception e) {
                VoipLog.e(TAG, e);
            } finally {
                mCamera = null;
            }
        }
    }


    /**
     * Implemented in native code. It takes one copied frame, the two tuning constants and the
     * beauty flag, and returns packed ARGB ints for setPixels; a null result skips the frame.
     */
    public native int[] YUV2ARGB(byte[] data, float mprogress, float beta, int width, int height, int stateFaceBeauty);
}
