/*
 * Chooses which call engine the app uses and keeps that choice in preferences. mType is loaded
 * lazily from preferences, defaulting to the VIDYO string, and getEngine, getEngineVersion,
 * getEngineName and getCurrEngineInfo all read it. setEngineType writes mType and can persist it.
 * setEngineFromRatio picks VIDYO or AGORA at random, using a ratio that setEngineRatio supplies or
 * that is read from preferences, so the ratio must be set or stored beforehand for the intended
 * split to apply.
 */
package com.mi.vtalk.engine;

import android.text.TextUtils;

import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.utils.HandlerUtils;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.PreferenceUtils;
import com.xiaomi.conferencemanager.ConferenceEngine;

import io.agora.rtc.xm.RtcEngineXM;

import java.util.Random;

public class EngineTypeUtils {

    private static EngineTypeUtils instance = new EngineTypeUtils();
    private String TAG = "EngineTypeUtils";
    private String EngineTypeKey = "engine_type";
    private String EngineRatioKey = "engine_ratio";

    /**
     * Empty until first read. The getters refill it from preferences whenever it is empty.
     */
    private String mType = "";

    /**
     * A value of -1 means the ratio is not known yet, in which case setEngineFromRatio loads it
     * from preferences.
     */
    private float mEngineRatio = -1;

    /**
     * Reading the preference here fills mType before getInstance first returns the instance.
     */
    private EngineTypeUtils() {
        getEngineType();
    }

    public static EngineTypeUtils getInstance() {
        return instance;
    }

    /**
     * Values outside 0..1 are dropped with no effect, and so is NaN, because every comparison with
     * it is false. A valid value takes effect in memory at once and is written to preferences
     * later, on the handler.
     */
    public void setEngineRatio(final float engineRatio) {
        if (!(engineRatio >= 0 && engineRatio <= 1)) {
            return;
        }
        mEngineRatio = engineRatio;
        HandlerUtils.post(new Runnable() {
            @Override
            public void run() {
                VoipLog.d(TAG, "mEngineRatio :" + mEngineRatio);
                setEngineRatioToPreference(engineRatio);
            }
        });
    }

    public void setEngineFromRatio() {
        if (mEngineRatio < 0) {
            mEngineRatio = getEngineRatioFromPreference();
        }

        Random random = new Random(System.currentTimeMillis());

        float randomFloat = random.nextFloat();
        VoipLog.d("setEngineFromRatio mEngineRatio = " + mEngineRatio + ", randomFloat=" + randomFloat);
        // The ratio is the share of calls given to VIDYO. With 0.3, a draw of 0.25 picks VIDYO and
        // a draw of 0.7 picks AGORA. The stored default of 1 always picks VIDYO, because nextFloat
        // is always below 1.
        if (randomFloat < mEngineRatio) {
            setEngineType(EngineType.VIDYO, 0);
        } else {
            setEngineType(EngineType.AGORA, 0);
        }
    }

    /**
     * A from of 0 also persists the choice asynchronously, 1 only logs it, and any other value
     * only changes memory. In every case the new type is visible at once.
     */
    public void setEngineType(final EngineType engineType, int from) {
        mType = engineType.getEngineType();
        if (from == 0) {
            HandlerUtils.post(new Runnable() {
                @Override
                public void run() {
                    VoipLog.d(TAG, "EngineType set mType = " + mType);
                    setEngineToPreference(engineType);
                }
            });
        } else if (from == 1) {
            VoipLog.d(TAG, "EngineType set mType = " + mType);
        }
    }

    public EngineType getEngine() {
        if (TextUtils.isEmpty(mType)) {
            getEngineType();
        }

        // Any stored string other than the VIDYO string maps to AGORA, including an unknown one.
        if (EngineType.VIDYO.getEngineType().equals(mType)) {
            return EngineType.VIDYO;
        } else {
            return EngineType.AGORA;
        }
    }

    public String getEngineType() {
        if (TextUtils.isEmpty(mType)) {
            VoipLog.d(TAG, "tuning test getEngine mType = null ,and getPreference");
            mType = getEngineTypeFromPreference();
        }
        return mType;
    }

    /**
     * Re-reads the stored type, replacing any in-memory choice that was not yet, or never,
     * persisted.
     */
    public void resetEngine() {
        mType = getEngineTypeFromPreference();
    }

    public String getEngineVersion() {
        String versionNumber = "unknown";
        EngineType mEngineType = getEngine();
        switch (mEngineType) {
            case VIDYO:
                versionNumber = ConferenceEngine.getInstance().getEngineVersion();
                break;
            case AGORA:
                versionNumber = RtcEngineXM.getSdkVersion();
                break;
            default:
                versionNumber = ConferenceEngine.getInstance().getEngineVersion();
                break;
        }

        return versionNumber;
    }

    public String getEngineName() {
        String engineName = "";
        EngineType mEngineType = getEngine();
        switch (mEngineType) {
            case VIDYO:
                engineName = "Galileo";
                break;
            case AGORA:
                engineName = "Agora";
                break;
            default:
                engineName = "Galileo";
                break;
        }

        return engineName;
    }


    /**
     * An empty argument falls back to the current mType, which is compared as it stands, without
     * the lazy preference load.
     */
    public boolean isAgora(String mEngineType) {
        if (TextUtils.isEmpty(mEngineType)) {
            if (EngineType.AGORA.getEngineType().equals(mType)) {
                return true;
            }
        } else {
            if (EngineType.AGORA.getEngineType().equals(mEngineType)) {
                return true;
            }
        }
        return false;
    }

    private void setEngineToPreference(EngineType engineType) {
        PreferenceUtils.setEngineType(EngineTypeKey, engineType.getEngineType());
    }

    /**
     * When nothing is stored, the VIDYO string is returned.
     */
    private String getEngineTypeFromPreference() {
        return PreferenceUtils.getEngineType(EngineTypeKey, EngineType.VIDYO.engineType);
    }


    private void setEngineRatioToPreference(float engineRatio) {
        PreferenceUtils.setSettingFloat(GlobalData.app(), EngineRatioKey, engineRatio);
    }

    private float getEngineRatioFromPreference() {
        return PreferenceUtils.getSettingFloat(GlobalData.app(), EngineRatioKey, 1);
    }


    /**
     * Builds a label from the engine name, an underscore and the version that engine's SDK
     * reports. It returns an empty string for any constant not handled in the switch.
     */
    public static String getEngineInfo(EngineType engineType) {
        String mType = "";
        switch (engineType) {
            case VIDYO:
                mType += "Galileo_" + ConferenceEngine.getInstance().getEngineVersion();
                break;
            case AGORA:
                mType += "Agora_" + RtcEngineXM.getSdkVersion();
                break;
            default:
                break;

        }
        return mType;
    }

    public static String getCurrEngineInfo() {
        EngineType mType = EngineTypeUtils.getInstance().getEngine();
        return getEngineInfo(mType);
    }


    /**
     * Each constant carries the string that is stored in preferences and compared against mType.
     */
    public enum EngineType {
        VIDYO("vidyo"),
        AGORA("agora");

        private String engineType;

        EngineType(String type) {
            engineType = type;
        }

        public String getEngineType() {
            return engineType;
        }
    }

}
