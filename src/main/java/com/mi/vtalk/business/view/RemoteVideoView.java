/*
 * Turns touches on this layout into throttled screen-control messages. onTouchEvent feeds
 * touch-down, extra-pointer and release events into a shared PointsTrack. It acts on MOVE only
 * when more than MOVE_DURATION ms have passed since touch-down or the last sent move; it then
 * rebuilds the tracks from every pointer and sends a JSON array through ScreenControlManager. Each
 * entry holds a pointer id and coordinates divided by the view's width and height, written with
 * two decimals. The first sent move of a gesture also carries the start point, and the release
 * sends the last and final points; mIsFirstMove and mStartTime carry this state between events.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mi.vtalk.business.manager.ScreenControlManager;
import com.mi.vtalk.business.model.PointsTrack;
import com.mi.vtalk.log.VoipLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteVideoView extends RelativeLayout {
    private final static String TAG = RemoteVideoView.class.getSimpleName();

    /**
     * Minimum gap in ms between two sent moves; it is static and not final, so every instance
     * shares it. With touch-down at 1000, a MOVE at 1400 is ignored and one at 1600 is sent and
     * becomes the new reference, so the next send needs a MOVE after 2100.
     */
    private static long MOVE_DURATION = 500; // 两次move停顿时间ms

    /**
     * Uptime of touch-down or of the last sent move; both the throttle and the elapsed time passed
     * to ScreenControlManager are measured from it.
     */
    private long mStartTime = 0;
    /**
     * True from construction and after each release, and false after the first sent move, so only
     * one move per gesture goes out as the first move.
     */
    private boolean mIsFirstMove = true;

    /** 触摸点集合 */
    PointsTrack mTracks = new PointsTrack();
    /**
     * The ".00" pattern keeps two decimals and drops a leading zero, so 0.5 is written as ".50".
     * The separator is always a point, whatever the default locale, so the receiver can parse it.
     */
    DecimalFormat df = new DecimalFormat(".00", DecimalFormatSymbols.getInstance(Locale.US));

    public RemoteVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RemoteVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteVideoView(Context context) {
        super(context);
    }

    private String format(double value) {
        return df.format(value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger changed; any other action, ACTION_CANCEL included, is consumed
        // without effect.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            if (PointsTrack.IS_DEBUG)
                VoipLog.d("TouchTrace", describeEvent(event));
            // Starting the clock here makes the first MOVE wait MOVE_DURATION after touch-down.
            mStartTime = SystemClock.uptimeMillis();
            mTracks.invalidAll(); // 清除所有触点轨迹
            mTracks.saveCurrentFromEvent(event); // 记录当前轨迹
            break;
        }

        case MotionEvent.ACTION_POINTER_DOWN: {
            if (PointsTrack.IS_DEBUG)
                VoipLog.d("TouchTrace", describeEvent(event));
            mTracks.saveCurrentFromEvent(event); // 记录当前轨迹。
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            if (PointsTrack.IS_DEBUG)
                VoipLog.d("TouchTrace", describeEvent(event));
            mTracks.saveCurrentFromEvent(event);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            long now = SystemClock.uptimeMillis();
            // Moves that come sooner are dropped outright, and their points are not recorded.
            if (now - mStartTime > MOVE_DURATION) {
                if (PointsTrack.IS_DEBUG)
                    VoipLog.d("TouchTrace", describeEvent(event));
                mTracks.invalidAll(); // 清除所有触点轨迹
                JSONArray jsonArray = new JSONArray();
                // Each pointer present in this event is saved by its index after the reset above.
                int pointCount = event.getPointerCount(); // 触点个数
                for (int i = 0; i < pointCount; ++i) {
                    mTracks.saveCurrentFromEvent(event, i); // 记录当前轨迹
                }
                // The first move sends dx/dy from each track's last point beside mx/my from its
                // current point; later moves send mx/my only.
                if (mIsFirstMove) {
                    Iterator ite = mTracks.getAttentionId().iterator();
                    int i = 0;
                    while (ite.hasNext()) {
                        int id = (Integer)ite.next();

                        JSONObject jsObj = new JSONObject();

                        try {
                            jsObj.put("id", id);
                            PointsTrack.Track track = mTracks.getTrackById(id);
                            jsObj.put("dx", format(track.last.x / (getWidth())));
                            jsObj.put("dy", format(track.last.y / (getHeight())));
                            jsObj.put("mx", format(track.cur.x / (getWidth())));
                            jsObj.put("my", format(track.cur.y / (getHeight())));
                            // i advances only when this put is reached, so a pointer skipped by
                            // the catch leaves no gap in the array.
                            jsonArray.put(i++, jsObj);
                        } catch (JSONException e) {
                            // 跳过无法写入的触点
                        }

                    }
                    // The second argument is the time in ms since touch-down or the previous sent
                    // move.
                    ScreenControlManager.getsInstance().sendFirstMoveOnScreen(jsonArray,
                            SystemClock.uptimeMillis() - mStartTime);
                } else {
                    Iterator ite = mTracks.getAttentionId().iterator();
                    int i = 0;
                    while (ite.hasNext()) {
                        int id = (Integer)ite.next();

                        JSONObject jsObj = new JSONObject();

                        try {
                            jsObj.put("id", id);
                            PointsTrack.Track track = mTracks.getTrackById(id);
                            jsObj.put("mx", format(track.cur.x / (getWidth())));
                            jsObj.put("my", format(track.cur.y / (getHeight())));
                            jsonArray.put(i++, jsObj);
                        } catch (JSONException e) {
                            // 跳过无法写入的触点
                        }

                    }
                    ScreenControlManager.getsInstance().sendMoveOnScreen(jsonArray,
                            SystemClock.uptimeMillis() - mStartTime);
                }

                mIsFirstMove = false;
                // Using now, read before the JSON work, makes the next gap count from when this
                // move arrived.
                mStartTime = now;
            }

            break;
        }

        case MotionEvent.ACTION_UP: {
            if (PointsTrack.IS_DEBUG)
                VoipLog.d("TouchTrace", describeEvent(event));
            // The release's point is saved first; each entry then sends the track's last point as
            // mx/my and its current point as ux/uy.
            mTracks.saveCurrentFromEvent(event);
            JSONArray jsonArray = new JSONArray();

            Iterator ite = mTracks.getAttentionId().iterator();
            int i = 0;
            while (ite.hasNext()) {
                int id = (Integer)ite.next();

                JSONObject jsObj = new JSONObject();

                try {
                    jsObj.put("id", id);
                    PointsTrack.Track track = mTracks.getTrackById(id);
                    jsObj.put("mx", format(track.last.x / (getWidth())));
                    jsObj.put("my", format(track.last.y / (getHeight())));
                    jsObj.put("ux", format(track.cur.x / (getWidth())));
                    jsObj.put("uy", format(track.cur.y / (getHeight())));
                    jsonArray.put(i++, jsObj);
                } catch (JSONException e) {
                    // 跳过无法写入的触点
                }

            }
            ScreenControlManager.getsInstance().sendUpOnScreen(jsonArray,
                    SystemClock.uptimeMillis() - mStartTime);
            // Resetting here makes the next gesture's first sent move carry its start point again.
            mIsFirstMove = true;
            break;
        }
        }

        // Returning true for every action keeps this view receiving the rest of each gesture.
        return true;
    }

    /**
     * Builds a multi-line debug dump of an event: the raw action, then per pointer its index, id,
     * coordinates, pressure and size, followed by down time, event time, their difference and the
     * action index. It is only called when PointsTrack.IS_DEBUG is set.
     */
    protected static String describeEvent(MotionEvent event) {
        StringBuilder msg = new StringBuilder(500);
        msg.append("Action: ").append(event.getAction()).append("\n");
        int len = event.getPointerCount();
        msg.append("触点个数: ").append(len).append("\n");
        for (int i = 0; i < len; ++i) {
            msg.append("-------------------------").append("\n");
            int pointId = event.getPointerId(i);
            msg.append("触点序号: ").append(i).append("\n");
            msg.append("触点ID : ").append(pointId).append("\n");
            msg.append("相对坐标: ").append(event.getX(i)).append("  *  ")
                    .append(event.getY(i)).append("\n");
            msg.append("压力       : ").append(event.getPressure(i)).append("\n");
            msg.append("范围大小: ").append(event.getSize(i)).append("\n");
            msg.append("-------------------------").append("\n");
        }
        msg.append("按下时间: ").append(event.getDownTime()).append("ms   ");
        msg.append("结束时间: ").append(event.getEventTime()).append("ms   ");
        msg.append("运行时间: ").append(event.getEventTime() - event.getDownTime())
                .append("ms\n");
        msg.append("默认序号: ").append(event.getActionIndex()).append("\n");
        msg.append("********************").append("\n\n");
        return msg.toString();
    }
}
