/*
 * Image view that, while it has no drawable, paints a pie-style progress indicator: a filled
 * circle with a wedge growing clockwise from the top. setProgress queues target values.
 * drawProgress then raises mProgress by one every 10 ms on GlobalData's UI handler until it
 * reaches the current target, and then takes the next queued target. When the queue is empty,
 * mProgress is at least 100 and a listener was set through setUpdatePhotoLoadProcessListener, it
 * reports the ChatMessage, hides the view and resets to 0. mIsRunning keeps more than one stepping
 * chain from being started.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.model.PhotoUploadItem;

import java.util.LinkedList;
import java.util.Queue;

public class ArcProgressView extends ImageView {

    private Paint mCirclePaint;

    private Paint mArcPaint;

    private int mProgress;

    private String TAG = "ArcProgressView";

    private int mValue;

    /**
     * Pending targets, reached in the order they were offered.
     */
    private Queue<Integer> mQueue = new LinkedList<Integer>();

    private boolean mIsRunning;

    public interface UpdatePhotoUploadProcessListener{
        void updatePhotoSuccess(ChatMessage message);
    }
    private UpdatePhotoUploadProcessListener updatePhotoUploadProcessListener;
    private ChatMessage chatMessage;

    public void setUpdatePhotoLoadProcessListener(PhotoUploadItem photoUploadItem, ChatMessage chatMessage){
       updatePhotoUploadProcessListener = photoUploadItem.getUpdateChatViewDataChangeListener();
        this.chatMessage  = chatMessage;
    }

    public ArcProgressView(Context context) {
        super(context);
        init(context,null,0);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0);
    }

    public ArcProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context,AttributeSet attributeSet,int defStyle){
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);

        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);

        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                    R.styleable.ArcProgressView, defStyle, 0);
            // Indexes 0 and 1 of the styleable array give the circle and arc color resources. A
            // missing or 0 id falls back to gray or white.
            int circleColorId = typedArray.getResourceId(0, 0);
            int arcColorId = typedArray.getResourceId(1, 0);
            mCirclePaint.setColor(circleColorId > 0 ? getResources().getColor(circleColorId) : Color.GRAY);
            mArcPaint.setColor(arcColorId > 0 ? getResources().getColor(arcColorId) : Color.WHITE);
            typedArray.recycle();
        } else {
            mCirclePaint.setColor(Color.GRAY);
            mArcPaint.setColor(Color.WHITE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable drawable = getDrawable();
        // Any drawable suppresses the progress drawing completely, leaving only the image.
        if (drawable != null) return;

        int width = getWidth();
        int height = getHeight();
        // r is the diameter of the largest centered circle. For a 200x100 view, r = 100: a radius
        // of 50 at (100, 50), inside the square (50, 0, 150, 100).
        int r = Math.min(width,height);
        canvas.drawCircle(width / 2, height / 2, r / 2, mCirclePaint);

        RectF rectF = new RectF(width/2 - r/2,height/2 - r/2,width/2 + r/2,height/2 + r/2);
        // 270 degrees is the top. The sweep uses integer math, so 33 gives 33*360/100 = 118
        // degrees, and useCenter true draws a pie wedge.
        canvas.drawArc(rectF,270,mProgress * 360 / 100, true,mArcPaint);
    }

    public void setProgress(int progress) {
        Log.d(TAG, "tuning test process value = " + progress);
        mQueue.offer(progress);

        // Only the first call starts the chain. Later calls just queue their value for the running
        // chain to pick up.
        if (!mIsRunning) {
            mIsRunning = true;
            // The value is taken straight back out, so the queue holds only later targets.
            mValue = mQueue.poll();
            Log.d(TAG, "tuning test process mValue = " + mValue);
            drawProgress();

        }
    }

    public void drawProgress() {
        GlobalData.globalUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "tuning test process = " + mProgress);
                // Counts only upward. A target below the current value, such as 30 while at 50,
                // counts as already reached and the next target is taken. A full 0 to 100 run
                // takes about 100 steps of 10 ms.
                if (mProgress < mValue) {
                    mProgress = mProgress + 1;
                    invalidate();

                    drawProgress();
                } else {
                    if (!mQueue.isEmpty()) {
                        mValue = mQueue.poll();
                        drawProgress();
                    } else {
                        mIsRunning = false;
                        // Without a listener, the view stays at 100 and is not hidden, and later
                        // targets up to 100 are reached at once.
                        if (mProgress >= 100){

                            //update the message data structure
                            Log.d(TAG, "tuning test process 100%");
                            if(updatePhotoUploadProcessListener != null){
                                 updatePhotoUploadProcessListener.updatePhotoSuccess(chatMessage);
                                 setVisibility(GONE);
                                 // The reset lets a reused view start again from an empty arc.
                                 mProgress = 0;
                            }
                        }
                    }
                }
            }
        }, 10);

    }

}
