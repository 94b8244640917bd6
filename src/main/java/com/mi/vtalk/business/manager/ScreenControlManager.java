package com.mi.vtalk.business.manager;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.MakeCallController;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.log.VoipLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * Remote screen control. The controlling side sends its touches and key presses to the peer as
 * {"control_action": {"type", "points", "duration"}} in the call's pass-through info (points are
 * fractions of the remote video's size). The controlled side replays them on its own screen,
 * unless a dialog forbids it for now.
 */
public class ScreenControlManager {

    private static final String TAG = "ScreenControlManager";

    private static final String TYPE_FIRST_MOVE = "first_move";
    private static final String TYPE_MOVE = "move";
    private static final String TYPE_UP = "up";
    private static final String TYPE_HOME = "home";
    private static final String TYPE_BACK = "back";
    private static final String TYPE_MENU = "menu";
    private static final String TYPE_LONG_MENU = "long_menu";

    private static final ScreenControlManager sInstance = new ScreenControlManager();

    private final Instrumentation mInstrumentation = new Instrumentation();
    private volatile boolean mIsActionForbidden = false;
    private volatile boolean mIsLandscape = false;
    // Replay state of the gesture in progress on the controlled side.
    private long mDownTime = 0;
    private boolean mIsTouching = false;

    public static ScreenControlManager getsInstance() {
        return sInstance;
    }

    private ScreenControlManager() {
    }

    public void setIsActionForbidden(boolean forbidden) {
        mIsActionForbidden = forbidden;
    }

    public void setIsLandscape(boolean landscape) {
        mIsLandscape = landscape;
    }

    public synchronized void reset() {
        mIsActionForbidden = false;
        mIsLandscape = false;
        mIsTouching = false;
        mDownTime = 0;
    }

    // ---- controlling side ----

    public void sendFirstMoveOnScreen(JSONArray points, long duration) {
        sendAction(TYPE_FIRST_MOVE, points, duration);
    }

    public void sendMoveOnScreen(JSONArray points, long duration) {
        sendAction(TYPE_MOVE, points, duration);
    }

    public void sendUpOnScreen(JSONArray points, long duration) {
        sendAction(TYPE_UP, points, duration);
    }

    public void sendClickHome() {
        sendAction(TYPE_HOME, null, 0);
    }

    public void sendClickBack() {
        sendAction(TYPE_BACK, null, 0);
    }

    public void sendClickMenu() {
        sendAction(TYPE_MENU, null, 0);
    }

    public void sendLongPressMenu() {
        sendAction(TYPE_LONG_MENU, null, 0);
    }

    private void sendAction(String type, JSONArray points, long duration) {
        Vector<User> users = CallStateManager.getsInstance().getJoinedUsers();
        if (users == null || users.isEmpty()) {
            return;
        }
        try {
            JSONObject action = new JSONObject();
            action.put("type", type);
            if (points != null) {
                action.put("points", points);
            }
            action.put("duration", duration);
            JSONObject pass = new JSONObject();
            pass.put("control_action", action);
            MakeCallController.singlePassInfo(users.get(0), CallStateManager.getsInstance().isVideo(), pass.toString());
        } catch (JSONException e) {
            VoipLog.e(TAG, "control action not sent: " + e);
        }
    }

    // ---- controlled side ----

    /**
     * Replays a received action on this device's screen (the first pointer of a touch).
     */
    public void processControlAction(final JSONObject action) {
        if (mIsActionForbidden || action == null) {
            return;
        }
        ThreadPool.runOnWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    replay(action);
                } catch (RuntimeException e) {
                    // the system refuses events meant for windows of other apps
                    VoipLog.w(TAG, "control action not replayed: " + e);
                } catch (JSONException e) {
                    VoipLog.w(TAG, "bad control action: " + e);
                }
            }
        });
    }

    private synchronized void replay(JSONObject action) throws JSONException {
        String type = action.optString("type");
        switch (type) {
            case TYPE_HOME:
                RemoteControlManager.toHome();
                return;
            case TYPE_BACK:
                mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                return;
            case TYPE_MENU:
                mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
                return;
            case TYPE_LONG_MENU:
                mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_APP_SWITCH);
                return;
            default:
                break;
        }
        JSONArray points = action.optJSONArray("points");
        if (points == null || points.length() == 0) {
            return;
        }
        JSONObject p = points.getJSONObject(0);
        if (TYPE_FIRST_MOVE.equals(type)) {
            mDownTime = SystemClock.uptimeMillis();
            mIsTouching = true;
            touch(MotionEvent.ACTION_DOWN, p.getDouble("dx"), p.getDouble("dy"));
            touch(MotionEvent.ACTION_MOVE, p.getDouble("mx"), p.getDouble("my"));
        } else if (TYPE_MOVE.equals(type) && mIsTouching) {
            touch(MotionEvent.ACTION_MOVE, p.getDouble("mx"), p.getDouble("my"));
        } else if (TYPE_UP.equals(type)) {
            if (!mIsTouching) {
                // a tap: no move was sent before the release
                mDownTime = SystemClock.uptimeMillis();
                touch(MotionEvent.ACTION_DOWN, p.getDouble("mx"), p.getDouble("my"));
            }
            touch(MotionEvent.ACTION_UP, p.getDouble("ux"), p.getDouble("uy"));
            mIsTouching = false;
        }
    }

    private void touch(int action, double fx, double fy) {
        int w = mIsLandscape ? GlobalData.screenHeight : GlobalData.screenWidth;
        int h = mIsLandscape ? GlobalData.screenWidth : GlobalData.screenHeight;
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action,
                (float) (fx * w), (float) (fy * h), 0);
        try {
            mInstrumentation.sendPointerSync(event);
        } finally {
            event.recycle();
        }
    }
}
