/*
 * Draws three layered sine waves across the view's full width as short white line segments, each
 * wave with its own amplitude share, stroke width, cycle count and phase. start() sets the running
 * flag, shows the view and begins a self-rescheduling 50 ms callback on the shared UI handler.
 * Each tick advances every wave's phase angle, invalidates, and reschedules itself while the flag
 * is still set. stop() clears the flag and hides the view, so the chain ends after the next tick.
 * setAmplitudeFactor scales all three waves together.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mi.vtalk.business.base.GlobalData;

/**
 * 语音对讲小米波浪动画
 */
public class WaveView extends ImageView {
	
	// 振幅系数  从小到大
	private static final float[] AMPLITUDE_FACTORS = new float[] {0.4f, 0.7f, 1.0f};
	// 线宽设置  从小到大
	private static final float[] STROKE_WIDTHS = new float[] {1f, 1f, 2f};
	// 波浪数量  从小到大
	private static final float[] WAVE_CYCLES =  new float[] {1.0f, 2.0f, 2.0f};

	// 波浪运动速度 从小到大 (y轴运动角度)
	private static final int[] WAVE_SPEEDS = new int[] {8, 8, 10};
	
	// 波浪  
	private int[] angles = new int[] {0, 0, 0};
	
	private Paint mPaint;
	
	/**
	 * Read by repeat() before each post. After stop() clears it, the pending callback still runs
	 * once, then posts nothing more.
	 */
	private boolean mIsRunning = false;
	
	// 间隔
	private int mStep = 4;
	private float mWidth;
	private float mHeight;

	/**
	 * Scales half the view height before the per-wave factors are applied. It is read only in
	 * onDraw, so a new value shows on the next redraw.
	 */
	private float mAmplitudeFactor = 1.0f;
	
	public WaveView(Context context) {
		super(context);
		
		init();
	}
	
	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	/**
	 * A single shared Paint serves all three waves; onDraw changes only its stroke width per wave.
	 */
	private void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.rgb(0xFF, 0xFF, 0xFF));
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mWidth = getWidth();
		mHeight = getHeight();
		float centerY = mHeight / 2;
		// With a height of 100 and a factor of 1.0, the amplitude is 50 - 10 = 40, so the three
		// waves peak at 16, 28 and 40 px from the centre line.
		float amplitude = mHeight / 2 * mAmplitudeFactor - 10;
		
		int index = mStep;
		// Each pass draws one segment per wave, ending at index. With a width of 200 and a step of
		// 4, that is 50 passes and 150 lines.
		while (index <= mWidth) {
			for (int i = 0; i < AMPLITUDE_FACTORS.length; i++) {
				mPaint.setStrokeWidth(STROKE_WIDTHS[i]); // 前面
				drawOneLine(index, centerY, amplitude * AMPLITUDE_FACTORS[i], angles[i], WAVE_CYCLES[i], canvas);
			}

			index += mStep;
		}
	}
	
	/**
	 * 画1条线
	 * @param x
	 * @param baseHeight
	 * @param height
	 * @param angle
	 * @param waveNum
	 * @param canvas
	 */
	private void drawOneLine(int x, float baseHeight, float height, int angle, float waveNum, Canvas canvas) {
		// The pixel x is used directly as degrees, shifted by the phase angle and then multiplied
		// by the cycle count. With waveNum 1, x = 90 and angle 0, sin(90°) = 1, so y = baseHeight
		// + height.
		double radian_A = (x - mStep + angle) * Math.PI / 180;
		radian_A = radian_A * waveNum;
		float tempY1 = height * (float) Math.sin(radian_A) + baseHeight;
		radian_A = (x + angle) * Math.PI / 180;
		radian_A = radian_A * waveNum;
		float tempY2 = height * (float) Math.sin(radian_A) + baseHeight;
		
		// Joins the previous sample point to the current one, giving a polyline built from
		// mStep-wide pieces.
		canvas.drawLine(x - mStep, tempY1, x, tempY2, mPaint);
	}
	
	public void setAmplitudeFactor(float factor) {
		mAmplitudeFactor = factor;
	}
	
	
	private void repeat() {
		// The delay between animation ticks, in milliseconds.
		float delay = 50; // 更新频率  ms
		if (mIsRunning) {
			GlobalData.globalUIHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < WAVE_SPEEDS.length; i++) {
						angles[i] = angles[i] + WAVE_SPEEDS[i];
						// The phase wraps at 360 × cycles. Because the phase is multiplied by the
						// cycle count, the wrap is a whole number of periods. Speeds 8 and 10 land
						// exactly on 360 and 720 (45, 90 and 72 ticks), so the reset to 0 causes
						// no jump.
						if (angles[i] >= 360 * WAVE_CYCLES[i]) {
							angles[i] = 0;
						}
					}
					invalidate();
					// Reschedules the next tick, which keeps the loop going only while mIsRunning
					// is true.
					repeat();
				}
			}, (long)delay);
		}
	}
	
	public void start() {
		// The guard stops a second start() from launching a parallel tick chain that would double
		// the animation speed.
		if (!mIsRunning) {
			mIsRunning = true;
			setVisibility(VISIBLE);
			repeat();
		}
	}

	public void stop() {
		if (mIsRunning) {
			mIsRunning = false;
			setVisibility(GONE);
		}
	}

}
