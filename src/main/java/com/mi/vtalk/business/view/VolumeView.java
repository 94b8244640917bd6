/*
 * Draws the same ring and six shifting bars as VolumeColumnView, but here the view itself is both
 * the surface listener and the frame task. onSurfaceTextureAvailable lays out the bars from the
 * view's size, sets mIsRunning and queues run on the ThreadPool. That thread then draws a frame
 * every 160ms until onSurfaceTextureDestroyed clears the flag. The layout and height fields are
 * written by the UI thread callbacks and read by the pool thread.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.log.VoipLog;

import java.util.LinkedList;

public class VolumeView extends TextureView implements TextureView.SurfaceTextureListener, Runnable {

    private static final String TAG = "VolumeView";

    private static final int COLUMN_COUNT = 6;
    private static final double ARC_UNIT = 2 * Math.PI / COLUMN_COUNT;
    private static final double ARC_OFFSET = Math.PI / 8;
    private static final double SQRT_TWO = Math.sqrt(2.0);

    private Thread mThread;
    private boolean mIsRunning = false;

    private int mWidth;
    private int mHeight;
    private float mRectMargin;
    private Paint mCirclePaint;
    private Paint mColumnPaint;
    private Paint mClearPaint;

    private float mMaxHeight;
    private float mMaxFactor = 0.8f;
    private float[][] mPosition = new float[COLUMN_COUNT][3]; //（y（cy）, x,w）

    private LinkedList<Float> mHeightQueue;
    private double mCurrentX = 0;

    public VolumeView(Context context) {
        super(context);
        init();
    }

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(1.67f);

        mColumnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColumnPaint.setColor(Color.WHITE);

        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mThread = new Thread(this);
        initHeightQueue();
    }

    @Override
    public void run() {
        VoipLog.d(TAG, "run : " + mIsRunning);
        while (mIsRunning) {
            try {
                // TextureView.lockCanvas returns null when the surface cannot be drawn; the
                // NullPointerException that follows is caught below, and the loop carries on.
                Canvas canvas = lockCanvas();
                canvas.drawRect(0, 0, mWidth, mWidth, mClearPaint);
                canvas.drawCircle(mWidth / 2, mHeight / 2, mWidth / 2 - mWidth / 64, mCirclePaint);

                for (int i = 0; i < mPosition.length; i++) {
                    float left = mPosition[i][1];
                    float top = mPosition[i][0];
                    float right = mPosition[i][1] + mPosition[i][2];
                    // Bar i reads queue index 5 - i, so heights travel one bar to the right per
                    // frame; each bar is centred on mHeight / 2.
                    float bottom = mPosition[i][0] - mHeightQueue.get(COLUMN_COUNT - i - 1) / 2.0f;
                    canvas.drawRect(left, top + mHeightQueue.get(COLUMN_COUNT - i - 1) / 2.0f,
                            right, bottom, mColumnPaint);
                }
                updateHeightQueue();
                unlockCanvasAndPost(canvas);
                Thread.sleep(160);
            } catch (InterruptedException e) {
                VoipLog.e(TAG, e);
            } catch (NullPointerException e) {
                VoipLog.e(TAG, e);
            }

        }
    }

    /**
     * Uses the same layout as VolumeColumnView: the inset of the inner square plus width/32, split
     * into 26 units with 1-unit bars at units 5, 8, ..., 20. A 100-pixel square gives a margin of
     * 14.64 + 3 = 17.64, a bar width of 2.49 and a maximum height of 51.8.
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

    /**
     * init calls this while mMaxHeight is still 0, so all six seed heights start at 0.
     */
    private void initHeightQueue() {
        mHeightQueue = new LinkedList<Float>();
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
        // The new height lies between 1/6 of mMaxHeight and the full value: two thirds comes from
        // the sine, one sixth is random and one sixth is fixed.
        mHeightQueue.offer((float) (mMaxHeight * tempHeight * 2.0 / 3.0 + mMaxHeight * Math.random() / 6.0 + mMaxHeight / 6.0f));
        mCurrentX--;
        if (mCurrentX == -COLUMN_COUNT) {
            mCurrentX = 0;
        }
    }

    public void setMax(float max) {
        mMaxHeight = max;
    }

    /**
     * SurfaceTexture准备好了，可以渲染了
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        VoipLog.d(TAG, "onSurfaceTextureAvailable");
        // Takes the view's own size rather than the callback's, then starts the frame loop; the
        // flag is set before queuing so that run does not exit at once.
        updatePosition(getWidth(), getHeight());
        try {
            mIsRunning = true;
            ThreadPool.runOnPool(this);
        } catch (Exception e) {
            VoipLog.e(TAG, e);
        }
    }

    /**
     * SurfaceTexture的大小发生了变化
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updatePosition(width, height);
    }

    /**
     * SurfaceTexture被销毁了
     * 如果返回false，需要由我们自己释放SurfaceTexture对象
     * 我这里TextureView返回true即可，该方法运行之后, 将不能在进行任何绘制
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // run's loop ends after the frame it is drawing, since the flag is checked only at the top
        // of each pass.
        mIsRunning = false;
        return true;
    }

    /**
     * SurfaceTexture通过调用updateTexImage更新自身图像时被调用
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
