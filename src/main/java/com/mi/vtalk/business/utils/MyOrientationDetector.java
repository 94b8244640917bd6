/*
 * Turns raw sensor angles from OrientationEventListener into one of four orientation codes and
 * pushes the chosen code to the call engine. The first usable reading is applied at once. After
 * that, a candidate from a narrower window must stay unchanged for 500 ms on the global UI handler
 * before mUpdateOrientationRunnable commits it and updateOrientation sends it. setOrientation
 * turns on a ±90° correction of the raw angle. Unknown angles, remote control sessions and
 * readings that fall between windows cancel a pending commit.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.RemoteControlManager;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;

/**
 * monitor device orientation and pass it to the engine
 * 
 */
public class MyOrientationDetector extends OrientationEventListener {

    private static final String TAG = "MyOrientationDetector";

    public static final int ORIENTATION_UP = 0;
    public static final int ORIENTATION_RIGHT = 3;
    public static final int ORIENTATION_LEFT = 2;
    public static final int ORIENTATION_DOWN = 1;
    public static final int ORIENTATION_DEFAULT = -1;

    public static final int ORIENTATION_FLAG_DEFAULT = 0;
    public static final int ORIENTATION_FLAG_LEFT = 1;
    public static final int ORIENTATION_FLAG_RIGHT = 2;

    /**
     * Orientation last committed to the engine. It stays ORIENTATION_DEFAULT until the first
     * usable reading, and that value selects the immediate-apply branch.
     */
    private int mCurrentOrientation = ORIENTATION_DEFAULT;
    /**
     * Latest candidate from the windowed branch; the runnable copies it into mCurrentOrientation
     * when the delay ends.
     */
    private int mEngineOrientation = ORIENTATION_DEFAULT;
    /**
     * True while a commit is posted, so repeated readings of the same candidate do not post it
     * again.
     */
    private boolean mIsRotating = false;
    private int mOrientation = ORIENTATION_DOWN;
    /**
     * Side chosen for the ±90° correction; it stays set across readings until setOrientation
     * resets it.
     */
    private int mOrientationFlag = ORIENTATION_FLAG_DEFAULT;

    private Runnable mUpdateOrientationRunnable = new Runnable() {

        @Override
        public void run() {
            // The candidate must be copied before updateOrientation, which sends
            // mCurrentOrientation to the engine.
            mCurrentOrientation = mEngineOrientation;
            updateOrientation();
            mIsRotating = false;
        }

    };

    public MyOrientationDetector(Context context, int rate) {
        super(context, rate);
    }

    /**
     * Stores the mode checked at the top of onOrientationChanged and clears the correction side,
     * so the next reading in 45–135 or 225–315 picks it again.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
        mOrientationFlag = ORIENTATION_FLAG_DEFAULT;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // In ORIENTATION_LEFT mode the raw angle is shifted a quarter turn. For example, a reading
        // of 270 sets the right flag and becomes 360, which later lands in the UP window; 80 sets
        // the left flag and becomes 350.
        if (mOrientation == ORIENTATION_LEFT && orientation != ORIENTATION_UNKNOWN) {
            if (orientation > 225 && orientation < 315) {
                mOrientationFlag = ORIENTATION_FLAG_RIGHT;
            } else if (orientation > 45 && orientation < 135) {
                mOrientationFlag = ORIENTATION_FLAG_LEFT;
            }

            if (mOrientationFlag == ORIENTATION_FLAG_LEFT) {
                orientation -= 90;
                if (orientation < 0) {
                    orientation += 360;
                }
            } else if (mOrientationFlag == ORIENTATION_FLAG_RIGHT) {
                orientation += 90;
                if (orientation > 360) {
                    orientation -= 360;
                }
            }
        }

        if (ORIENTATION_UNKNOWN == orientation) {
            // orientation unknown (e.g. device lying flat).
            GlobalData.globalUIHandler.removeCallbacks(mUpdateOrientationRunnable);
            mIsRotating = false;
        } else if (RemoteControlManager.getInstance().isControlledOrControlling()) {
            // Do not support orientation when controlling or been
            // controlled.
            GlobalData.globalUIHandler.removeCallbacks(mUpdateOrientationRunnable);
            mIsRotating = false;
        } else if (ORIENTATION_DEFAULT == mCurrentOrientation) {
            // The first reading uses 90° sectors with no dead zone and is sent at once. For
            // example, 100 gives ORIENTATION_LEFT, 200 gives ORIENTATION_DOWN, and 10 or 320 give
            // ORIENTATION_UP.
            if (orientation < 315 && orientation > 45) {
                if (orientation > 45 && orientation < 135) {
                    mCurrentOrientation = ORIENTATION_LEFT;
                } else if (orientation >= 135 && orientation <= 225) {
                    mCurrentOrientation = ORIENTATION_DOWN;
                } else if (orientation > 225 && orientation < 315) {
                    mCurrentOrientation = ORIENTATION_RIGHT;
                } else {
                    return;
                }
            } else {
                mCurrentOrientation = ORIENTATION_UP;
            }
            updateOrientation();
        } else {
            // Later readings use 60° windows around each direction; the 30° gaps such as 30–60 act
            // as a dead zone that cancels a pending commit.
            if (orientation > 330 || orientation < 30) {
                checkOrientation(ORIENTATION_UP);
            } else if (orientation > 60 && orientation < 120) {
                checkOrientation(ORIENTATION_LEFT);
            } else if (orientation > 150 && orientation < 210) {
                checkOrientation(ORIENTATION_DOWN);
            } else if (orientation > 240 && orientation < 300) {
                checkOrientation(ORIENTATION_RIGHT);
            } else {
                GlobalData.globalUIHandler.removeCallbacks(mUpdateOrientationRunnable);
                mIsRotating = false;
                return;
            }

            // apply a new orientation only after it has been stable for a while
            if (!mIsRotating && mCurrentOrientation != mEngineOrientation) {
                mIsRotating = true;
                // Because checkOrientation removes the posted runnable whenever the candidate
                // changes, the 500 ms wait restarts on every change.
                GlobalData.globalUIHandler.postDelayed(mUpdateOrientationRunnable, 500);
            }
        }
    }

    private void checkOrientation(int orientation) {

        // Only a new candidate cancels the pending commit and clears mIsRotating; the same
        // candidate leaves the running timer alone.
        if (mEngineOrientation != orientation) {
            GlobalData.globalUIHandler.removeCallbacks(mUpdateOrientationRunnable);
            mIsRotating = false;
            mEngineOrientation = orientation;
        }
    }

    private void updateOrientation() {
        VoipLog.d("MyOrientationDetector" + " mCurrentOrientation is " + mCurrentOrientation);
        // Reads the system auto-rotate setting, defaulting to 0 (off) when it is absent.
        int flag = Settings.System.getInt(GlobalData.app().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        MiEngineAdapter engineAdapter = CallStateManager.getsInstance().getEngineAdapter();
        // With auto-rotate off, rotation is turned off on the engine and no orientation is sent.
        // With it on, the orientation is sent only during a one-to-one or group call. A null
        // adapter skips both.
        if (flag == 0) {
            if (engineAdapter != null) {
                engineAdapter.enableCameraRotation(false);
                engineAdapter.enableRotation(false);
            }
        } else {
            if (engineAdapter != null && (CallStateManager.getsInstance().isSpeaking() || CallStateManager
                    .getsInstance().isGroupSpeaking())) {
                engineAdapter.enableCameraRotation(true);
                engineAdapter.enableRotation(true);
                engineAdapter.setOrientation(mCurrentOrientation);
            }
        }
    }

}
