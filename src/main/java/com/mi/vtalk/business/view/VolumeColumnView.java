/*
 * Draws an animated volume indicator on a transparent TextureView: a ring with six vertical bars
 * whose heights shift one bar to the right on each frame. The nested Renderer is the surface
 * listener. When the texture becomes available, Renderer lays out the bars through updatePosition,
 * queues itself on the ThreadPool and hands over the texture under mLock. The pool thread then
 * locks, draws and posts a frame about every 200ms. The layout fields and the height queue are
 * shared between the UI thread callbacks and that pool thread, and halt (reached from destroy or
 * when the texture is destroyed) clears mIsRunning to end the loop.
 */
package com.mi.vtalk.business.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.log.VoipLog;

import java.util.LinkedList;

@TargetApi(14)
public class VolumeColumnView extends TextureView {

    private static final String TAG = "VolumeColumnView";

    private static final int COLUMN_COUNT = 6;
    /**
     * Phase step per frame: one full sine period spread over six frames, so the wave repeats every
     * six bars.
     */
    private static final double ARC_UNIT = 2 * Math.PI / COLUMN_COUNT;
    private static final double ARC_OFFSET = Math.PI / 8;
    private static final double SQRT_TWO = Math.sqrt(2.0);
    private static final int BG_COLOR = GlobalData.app().getResources().getColor(R.color.voip_title_bar_bg);

    private Renderer mRenderer;
    private boolean mIsRunning;

    private int mWidth;
    private int mHeight;
    private float mRectMargin;
    private Paint mCirclePaint;
    private Paint mColumnPaint;
    private Paint mClearPaint;

    private float mMaxHeight;
    private float mMaxFactor = 0.8f;
    /**
     * One row per bar, all in pixels and filled by updatePosition: vertical centre, left edge and
     * width.
     */
    private float[][] mPosition = new float[COLUMN_COUNT][3]; //（y（cy）, x,w）

    /**
     * Six bar heights with the oldest at the head and the newest at the tail; each frame drops the
     * head and appends a new value.
     */
    private LinkedList<Float> mHeightQueue;
    private double mCurrentX = 0;


    @TargetApi(14)
    public VolumeColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(14)
    public VolumeColumnView(Context context) {
        super(context);
        init();
    }

    @TargetApi(14)
    private void init() {
        mIsRunning = false;
        // Keeps the view transparent, so the clearing rect at the start of each frame shows
        // whatever lies behind it.
        setOpaque(false);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.parseColor("#7FFFFFFF"));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(1.67f);

        mColumnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColumnPaint.setColor(Color.WHITE);

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        initHeightQueue();

        mRenderer = new Renderer();
        setSurfaceTextureListener(mRenderer);
    }

    /**
     * Lays the bars out inside the square that fits in the ring. Half the width times (1 - 1/√2)
     * is that square's inset, and width/32 is added to it. The inner span is split into 26 units,
     * with bars 1 unit wide starting at units 5, 8, ..., 20, leaving 5 units on each side. For a
     * 260x260 texture this gives a margin of 38.08 + 8 = 46.08, a bar width of 6.46, a first bar
     * at 78.36 and a maximum height of 134.27.
     */
    public void updatePosition(int width, int height) {

        mWidth = width;
        mHeight = height;
        mRectMargin = (float) ((mWidth / 2) * (1.0 - 1.0 / SQRT_TWO) + mWidth / 32);
        mMaxHeight = (mHeight - 2 * mRectMargin) * mMaxFactor;

        for (int i = 0; i < mPosition.length; i++) {
            mPosition[i][0] = mHeight / 2;
            mPosition[i][1] = ((mWidth - 2 * mRectMargin) * (i * 3 + 5)) / 26 + mRectMargin;
            mPosition[i][2] = (mWidth - 2 * mRectMargin) / 26;
        }

    }

    public void destroy() {
        if (mRenderer != null) {
            mRenderer.halt();
        }
    }

    /**
     * Seeds the queue with one sine sample per bar. Because init calls this before updatePosition
     * has set mMaxHeight, the first six values are 0, and real heights appear as frames replace
     * them.
     */
    private void initHeightQueue() {
        mHeightQueue = new LinkedList<>();
        double tempHeight = 0;
        for (int j = 0; j < mPosition.length; j++) {
            double x = ARC_UNIT * (COLUMN_COUNT - j) + ARC_OFFSET;
            tempHeight = (Math.sin(x) + 1) / 2;
            mHeightQueue.offer((float) (mMaxHeight * tempHeight));
        }
    }

    private void updateHeightQueue() {
        double tempHeight = 0;
        mHeightQueue.poll();
        double x = ARC_UNIT * mCurrentX + ARC_OFFSET;
        tempHeight = (Math.sin(x) + 1) / 2;
        // The new height mixes two thirds of the sine sample with a random sixth and a fixed
        // sixth, so it lies between 1/6 of mMaxHeight and the full value; with the sine at its
        // peak and a random value of 0 it comes to 5/6 of the maximum.
        mHeightQueue.offer((float) (mMaxHeight * tempHeight * 2.0 / 3.0 + mMaxHeight * Math.random() / 6.0 + mMaxHeight / 6.0f));
        // mCurrentX steps 0, -1, ..., -5 and wraps when it reaches -6, so the phase cycles every
        // six frames.
        mCurrentX--;
        if (mCurrentX == -COLUMN_COUNT) {
            mCurrentX = 0;
        }
    }

    public void setMax(float max) {
        mMaxHeight = max;
    }

    /**
     * 生成动画位图的工作线程
     */
    @TargetApi(14)
    class Renderer implements TextureView.SurfaceTextureListener, Runnable {
        private Object mLock = new Object();    // guards mSurfaceTexture, mIsRunning
        private SurfaceTexture mSurfaceTexture;

         /**
         * 开始render线程
         */
        public synchronized void start() {
            // Set before the task is queued so that the wait loop in run does not exit at once.
            mIsRunning = true;
            ThreadPool.runOnPool(this);
        }

        /**
         * 用于退出render线程
         */
        public void halt() {
            VoipLog.d(TAG + "halt()");
            synchronized (mLock) {
                mIsRunning = false;
                mLock.notify();
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            VoipLog.d(TAG + "onSurfaceTextureAvailable(" + width + "x" + height + ")");
            updatePosition(width, height);
            // The thread starts before the texture is published; run blocks on mLock until
            // mSurfaceTexture is set just below, or until halt is called.
            start();
            synchronized (mLock) {
                mSurfaceTexture = st;
                mLock.notify();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            VoipLog.d(TAG + "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
            updatePosition(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            VoipLog.d(TAG + "onSurfaceTextureDestroyed");
            // Stops the loop first and then drops the texture, so a run that is still waiting will
            // not pick it up.
            halt();
            synchronized (mLock) {
                mSurfaceTexture = null;
            }
            return true;  // caller should release ST
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }

        @Override
        public void run() {
            SurfaceTexture surfaceTexture = null;

            synchronized (mLock) {
                // Waits until a texture is published or halt clears mIsRunning; in the second case
                // surfaceTexture stays null and doAnimation returns early.
                while (mIsRunning && (surfaceTexture = mSurfaceTexture) == null) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);     // not expected
                    }
                }
            }
            VoipLog.d(TAG, "Got surfaceTexture=" + surfaceTexture);

            //真正开始工作
            doAnimation();

            VoipLog.d(TAG, "Renderer thread exiting");
        }

        private void doAnimation() {
            Surface surface = null;

            synchronized (mLock) {
                SurfaceTexture surfaceTexture = mSurfaceTexture;
                if (surfaceTexture == null) {
                    VoipLog.d(TAG, "ST null on entry");
                    return;
                }
                // Wraps the texture while mLock is held, so onSurfaceTextureDestroyed cannot null
                // it in between.
                surface = new Surface(surfaceTexture);
            }


            // 这里进入循环渲染
            while (mIsRunning) {
                Canvas canvas = surface.lockCanvas(null);
                if (canvas == null) {
                    VoipLog.d(TAG, "lockCanvas() failed");
                    break;
                }
                try {
                    if (canvas.getWidth() != mWidth || canvas.getHeight() != mHeight) {
                        VoipLog.d(TAG, "WEIRD: width/height mismatch");
                    }
                    // CLEAR mode wipes the previous frame to transparent before the ring and bars
                    // are redrawn.
                    canvas.drawRect(0, 0, mWidth, mWidth, mClearPaint);
                    canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2 - mWidth / 64, mCirclePaint);

                    for (int i = 0; i < mPosition.length; i++) {
                        float left = mPosition[i][1];
                        float top = mPosition[i][0];
                        float right = mPosition[i][1] + mPosition[i][2];
                        // Bar i reads queue index 5 - i, so the newest value is drawn leftmost and
                        // moves one bar to the right per frame as the queue shifts. Each bar
                        // reaches half its height above and below the vertical centre.
                        float bottom = mPosition[i][0] - mHeightQueue.get(COLUMN_COUNT - i - 1) / 2.0f;
                        canvas.drawRect(left, top + mHeightQueue.get(COLUMN_COUNT - i - 1) / 2.0f,
                                right, bottom, mColumnPaint);
                    }
                    updateHeightQueue();
                } finally {
                    try {
                        surface.unlockCanvasAndPost(canvas);
                        // About five frames a second; an interrupt is only logged, and the loop
                        // keeps going while mIsRunning holds.
                        Thread.sleep(200);
                    } catch (IllegalArgumentException iae) {
                        VoipLog.d(TAG, "unlockCanvasAndPost failed: " + iae.getMessage());
                        // A failed post ends the loop, and the surface is still released after it.
                        break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            surface.release();
        }
    }

}
