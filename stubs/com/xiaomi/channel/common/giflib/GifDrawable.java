// Stand-in for the chat library's GifDrawable (com.xiaomi.channel.common.giflib): an animated GIF
// file drawn with Android's own android.graphics.Movie, scaled to the drawable's bounds.
package com.xiaomi.channel.common.giflib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GifDrawable extends Drawable implements Animatable {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Movie mMovie;
    private boolean mPlaying;
    private long mStartTime;
    private int mFrameTime;

    public GifDrawable(String filePath) throws IOException {
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        Movie movie;
        try {
            movie = Movie.decodeFile(filePath);
        } catch (RuntimeException | LinkageError e) {
            movie = null;
        }
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            throw new IOException("cannot decode GIF " + filePath);
        }
        mMovie = movie;
    }

    @Override
    public void draw(Canvas canvas) {
        Movie movie = mMovie;
        if (movie == null) {
            return;
        }
        int duration = movie.duration();
        if (mPlaying && duration > 0) {
            mFrameTime = (int) ((SystemClock.uptimeMillis() - mStartTime) % duration);
        }
        movie.setTime(mFrameTime);
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        movie.draw(canvas, 0, 0, mPaint);
        canvas.restore();
        if (mPlaying && duration > 0) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mMovie != null ? mMovie.width() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mMovie != null ? mMovie.height() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!mPlaying && mMovie != null) {
            // go on from the frame shown when it was stopped
            mStartTime = SystemClock.uptimeMillis() - mFrameTime;
            mPlaying = true;
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        mPlaying = false;
    }

    @Override
    public boolean isRunning() {
        return mPlaying;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Drops the decoded GIF; the drawable draws nothing afterwards. */
    public void recycle() {
        mPlaying = false;
        mMovie = null;
    }
}
