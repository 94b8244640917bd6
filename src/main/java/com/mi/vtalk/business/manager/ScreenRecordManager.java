/*
 * Captures the screen as bitmaps and feeds them to EnginePluginManager so the call engine can send
 * screen video. isSupportMIUIScreenShot probes once which capture path works: the hidden
 * Surface.screenshot reached by reflection, or WhetstoneManager.screenShot. It sets the flags that
 * runRecordProcess and stopRecordProcess later branch on, so it must be called before recording
 * starts. Recording either hands off to a native recorder or runs a Java loop on the handler
 * thread that grabs frames until stopJavaRecordProcess clears mIsRecording. Capture size follows
 * the device resolution tier chosen in updateScreenRecordParameters.
 */
package com.mi.vtalk.business.manager;

import android.graphics.Bitmap;
import android.os.Message;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.DeviceUtils;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.engine.EnginePluginManager;
import com.mi.vtalk.engine.EngineTypeUtils;
import com.mi.vtalk.engine.MiEngineAdapter;
import com.mi.vtalk.log.VoipLog;
import com.miui.whetstone.WhetstoneManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenRecordManager {
    private final static String CLASS_TAG = "ScreenRecordManager";
    /**
     * The single instance, created lazily by getsInstance under the class lock.
     */
    private static ScreenRecordManager sInstance = null;
    private CustomHandlerThread mHandlerThread;

    private File mFlag;
    private File mScreenPicture;

    /**
     * Loop condition of the Java record loop; it is set on the handler thread when the loop starts
     * and cleared by stopJavaRecordProcess from the caller's thread.
     */
    private boolean mIsRecording = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Pixel count of one frame, mVideoWidth times mVideoHeight, used as the size of each frame's
     * int buffer.
     */
    private int mBufferSize = 0;

    private String mScreenPicturePath;

    public static ScreenRecordManager getsInstance() {
        // Creation happens inside the class lock, so concurrent first calls still produce one
        // instance.
        synchronized (ScreenRecordManager.class) {
            if (null == sInstance) {
                sInstance = new ScreenRecordManager();
            }
        }
        return sInstance;
    }


    /**
     * Queues r on the same handler thread that the record loops are posted to.
     */
    public void runOnThread(Runnable r) {
        if (mHandlerThread != null) {
            mHandlerThread.post(r);
        }
    }

    private ScreenRecordManager() {
        if (mHandlerThread == null) {
            mHandlerThread = new CustomHandlerThread(CLASS_TAG) {
                @Override
                protected void processMessage(Message msg) {
                }
            };
        }
        mFlag = new File(GlobalData.app().getCacheDir() + "/flag");
        mScreenPicturePath = GlobalData.app().getCacheDir() + "/ScreenPicture.png";
        mScreenPicture = new File(mScreenPicturePath);
        // The picture file is created only if absent and then given mode 777 by running chmod; the
        // constructor waits for that process, and failures are only printed.
        if (!mScreenPicture.exists()) {
            try {
                mScreenPicture.createNewFile();
                ProcessBuilder builder = new ProcessBuilder("chmod", "777", mScreenPicturePath);
                Process process = builder.start();
                process.waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateScreenRecordParameters() {
        // Picks a landscape size by device tier, e.g. 1280 by 720 on high-resolution devices,
        // giving mBufferSize 921600.
        if (DeviceUtils.isSupportHighResolution()) {
            mVideoWidth = 1280;
            mVideoHeight = 720;
        } else if (DeviceUtils.isSupportMiddleResolution()) {
            mVideoWidth = 960;
            mVideoHeight = 540;
        } else {
            mVideoWidth = 640;
            mVideoHeight = 360;
        }

        mBufferSize = mVideoWidth * mVideoHeight;
    }

    private boolean mIsRoot = false;
    private boolean mIsSupportMIUIScreenShot = false;
    private boolean mIsSysSigned = false;
    private boolean mIsSupportNative = false;
    private boolean mIsInit = false;

    public boolean isSupportMIUIScreenShot() {
        // The probe below runs only once; later calls reuse its flags but still push the
        // resolution to the engine.
        if (!mIsInit) {
            mIsInit = true;
            updateScreenRecordParameters();

            try {
                Bitmap screenBitmap = getSystemScreenShot();

                // Frames are captured in portrait, so a valid bitmap has width mVideoHeight and
                // height mVideoWidth, e.g. 720 wide by 1280 tall; a null or other-sized system
                // shot falls back to WhetstoneManager.
                if (screenBitmap == null || !(screenBitmap.getHeight() == mVideoWidth && screenBitmap.getWidth() == mVideoHeight)) {
                    screenBitmap = WhetstoneManager.screenShot(mVideoHeight, mVideoWidth);
                    if (screenBitmap != null && screenBitmap.getHeight() == mVideoWidth && screenBitmap.getWidth() == mVideoHeight) {
                        VoipLog.v(CLASS_TAG, "use whetstone screenshot");
                        screenBitmap.recycle();
                        // Support through this path leaves mIsSysSigned false, so the Java loop
                        // takes its frames from WhetstoneManager.
                        mIsSupportMIUIScreenShot = true;
                    }
                } else {
                    VoipLog.v(CLASS_TAG, "use sys screenshot");
                    screenBitmap.recycle();
                    mIsSysSigned = true;
                    mIsSupportMIUIScreenShot = true;
                    // The native recorder is enabled only for the system screenshot path on API
                    // levels 19 and 21 to 23; every other case uses the Java loop.
                    if (android.os.Build.VERSION.SDK_INT == 19 || android.os.Build.VERSION.SDK_INT == 21 || android.os.Build.VERSION.SDK_INT == 22 || android.os.Build.VERSION.SDK_INT == 23) {
                        mIsSupportNative = true;
                    }
                }
            } catch (Exception e) {
                // Any exception or error from either capture leaves support false, so recording
                // later does nothing.
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

        // Runs on every call, so the engine is told the current capture size each time support is
        // confirmed.
        if (mIsSupportMIUIScreenShot) {
            MiEngineAdapter mEngineAdapter = CallStateManager.getsInstance().getEngineAdapter();
            if (mEngineAdapter != null) {
                mEngineAdapter.setScreenRecordResolution(mVideoWidth, mVideoHeight);
            }
        }
        return mIsSupportMIUIScreenShot;
    }

    private Bitmap getSystemScreenShot() {
        int seqId = VoipLog.ps("getSystemScreenShot");
        try {
            // hidden Surface.screenshot(int, int), reachable only via reflection
            Class<?> demo = Class.forName("android.view.Surface");
            Method screenShot = demo.getMethod("screenshot", int.class, int.class);
            // Height then width are passed to produce a portrait bitmap; a null return or any
            // reflective failure makes this method return null.
            return (Bitmap) screenShot.invoke(null, mVideoHeight, mVideoWidth);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        VoipLog.pe(seqId);
        return null;
    }

    public int[] getScreenRecordResolution() {
        // Fills in the size lazily if the probe has not run yet.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            updateScreenRecordParameters();
        }

        return new int[]{mVideoWidth, mVideoHeight};
    }

    public void runRecordProcess() {
        // When support was never confirmed, start and stop both do nothing.
        if (mIsSupportMIUIScreenShot) {
            if (mIsSupportNative) {
                runNativeRecordProcess();
            } else {
                runJavaRecordProcess();
            }
        }
    }

    public void stopRecordProcess() {
        if (mIsSupportMIUIScreenShot) {
            if (mIsSupportNative) {
                stopNativeRecordProcess();
            } else {
                stopJavaRecordProcess();
            }
        }
    }

    private void runNativeRecordProcess() {
        if (mHandlerThread != null) {
            mHandlerThread.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.v(CLASS_TAG, "native record start width is " + mVideoWidth + ", height is " + mVideoHeight);
                    // Passes the API level, the engine-type flag from EngineTypeUtils and the
                    // portrait size, height first, to the native recorder.
                    EnginePluginManager.getInstance().startNativeRecord(android.os.Build.VERSION.SDK_INT, EngineTypeUtils.getInstance().isAgora(""), mVideoHeight, mVideoWidth);
                }
            });
        }
    }

    private void stopNativeRecordProcess() {
        VoipLog.v(CLASS_TAG, "native record stop");
        // Called directly on the caller's thread, not posted to the handler thread.
        EnginePluginManager.getInstance().stopNativeRecord();
    }

    private void runJavaRecordProcess() {
        if (mHandlerThread != null) {
            mHandlerThread.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.v(CLASS_TAG, "java record start width is " + mVideoWidth + ", height is " + mVideoHeight);
                    mIsRecording = true;
                    // The loop has no sleep, so it captures frames as fast as the chosen path
                    // allows until mIsRecording turns false.
                    while (mIsRecording) {
                        Bitmap mScreenShot = null;

                        // mIsSysSigned, set by the probe, selects the reflective system shot;
                        // otherwise WhetstoneManager supplies the frame.
                        if (mIsSysSigned) {
                            mScreenShot = getSystemScreenShot();
                        } else {
                            mScreenShot = WhetstoneManager.screenShot(mVideoHeight, mVideoWidth);
                        }

                        if (mScreenShot != null) {
                            // A new buffer is allocated for each frame; getPixels uses stride
                            // mVideoHeight, so at the high tier 1280 rows of 720 pixels fill all
                            // 921600 entries.
                            int[] pixels = new int[mBufferSize];
                            mScreenShot.getPixels(pixels, 0, mVideoHeight, 0, 0, mVideoHeight, mVideoWidth);
                            EnginePluginManager.getInstance().writeScreenBuffer(pixels, mBufferSize);
                            mScreenShot.recycle();
                        } else {
                            VoipLog.e(CLASS_TAG, "can't read screen data");
                        }
                    }
                    // Runs once the loop exits, clearing the engine's screen buffer after the last
                    // frame.
                    EnginePluginManager.getInstance().clearScreenBuffer();
                }
            });
        }
    }

    private void stopJavaRecordProcess() {
        VoipLog.v(CLASS_TAG, "java record stop");
        // Only clears the flag; the loop on the handler thread sees it at its next iteration, then
        // clears the engine's buffer.
        mIsRecording = false;
    }
}
