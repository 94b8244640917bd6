/*
 * Static helpers for network state, a duration formatter, a default image for an ImageView, a
 * saved play-time value and a cache directory lookup. The class holds no state; each method reads
 * from the given Context, the application instance or the default SharedPreferences.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.ImageView;

import com.mi.vtalk.business.base.VTalkApplication;

import java.io.File;

public class VoipSDKkit {

    /**
     * Result codes of getAPNType.
     */
    public static final int NET_NO_NET = -1;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;

    public static boolean checkNet(Context context) {
        // True only for an active network that is connected and reports the CONNECTED state; any
        // exception is swallowed and gives false.
        try {
            ConnectivityManager mgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mgr != null) {
                NetworkInfo info = mgr.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets the default image on the view.
     *
     * @param view
     * @param url
     */
    public static void loadImage(ImageView view, String url) {
        // Resources come from the application instance, not from the view's own context.
        Context context = VTalkApplication.getInstance();
        Resources r = context.getResources();
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                r.getDimension(2131362171), r.getDisplayMetrics());
        Drawable roundDrawable = r.getDrawable(2130837828);
        view.setImageDrawable(roundDrawable);
    }

    public static boolean isWiFiActive(Context context) {
        // Scans every network rather than only the active one, matching the type name "WIFI"
        // exactly; a null context gives false.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo aInfo : info) {
                    if (aInfo.getTypeName().equals("WIFI") &&
                            aInfo.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes line feed (10) and carriage return (13) characters, so "a\r\nb" becomes "ab"; a null
     * argument throws inside the try and yields the empty string.
     */
    private static String filter(String str) {
        try {
            String output = "";

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                int asc = str.charAt(i);
                if (asc != 10 && asc != 13) {
                    sb.append(str.subSequence(i, i + 1));
                }
            }
            output = new String(sb);
            return output;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String changeTime(long time) {
        long hour = 0, min = 0, sec = 0;
        String mHour, mMin, mSec;
        // Formats a count of seconds as mm:ss, with an hh: prefix once at least an hour; 3725
        // gives hour 1, min 2, sec 5 and "01:02:05", while 65 gives "01:05".
        hour = time / 60 / 60;
        min = (time - hour * 60 * 60) / 60;
        sec = (time - hour * 60 * 60) % 60;

        // Hours above 24 wrap modulo 24, so 25 hours shows as "01:".
        if (hour > 24) {
            hour = hour % 24;
        }
        if (hour <= 0) {
            mHour = "";
        } else {
            if (0 < hour && hour < 10) {
                mHour = "0" + hour + ":";
            } else {
                mHour = hour + ":";
            }
        }

        if (min < 10) {
            mMin = "0" + min;
        } else {
            mMin = min + "";
        }

        if (sec < 10) {
            mSec = "0" + sec;
        } else {
            mSec = sec + "";
        }

        return mHour + mMin + ":" + mSec;

    }

    /**
     * Returns the carrier code derived from the IMSI prefix.
     *
     * @param context context
     * @return 1, 2 or 3 for a known prefix, otherwise 0
     */
    private static int getNetworkProvider(Context context) {
        String IMSIStr;
        int provider = 0;
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing subscriber ID is treated as empty, which matches no prefix and yields 0.
        if (manager.getSubscriberId() == null) {
            IMSIStr = "";
        } else {
            IMSIStr = manager.getSubscriberId();
        }
        // Only the leading digits are compared, and the first matching group decides the code.
        if (IMSIStr.startsWith("46000") || IMSIStr.startsWith("46002")
                || IMSIStr.startsWith("46007")) {
            provider = 1;
        } else if (IMSIStr.startsWith("46001") || IMSIStr.startsWith("46006")) {
            provider = 2;
        } else if (IMSIStr.startsWith("46003") || IMSIStr.startsWith("46005")) {
            provider = 3;
        } else {
            provider = 0;
        }
        return provider;
    }

    private static String getCacheDirs(String dirName) {
        // Prefers a readable, writable subdirectory of the external cache dir, creating it if
        // absent, and falls back to the same name under the internal cache dir; null means neither
        // worked.
        String path = null; // final file will be in this folder
        File cacheDir_ext = VTalkApplication.getInstance().getExternalCacheDir(); // external cache dir
        if (cacheDir_ext != null) {
            File cacheDir_img = new File(cacheDir_ext, dirName);
            if (!cacheDir_img.exists())
                cacheDir_img.mkdirs();

            if (cacheDir_img.canRead() && cacheDir_img.canWrite()) {
                path = cacheDir_img.getAbsolutePath();
            }
        }

        if (path == null) { // didn't get path yet, use internal storage engine
            File cacheDir_int = VTalkApplication.getInstance().getCacheDir(); // internal storage cache dir
            if (cacheDir_int != null) {
                File cacheDir_img = new File(cacheDir_int, dirName);
                if (!cacheDir_img.exists())
                    cacheDir_img.mkdirs();

                if (cacheDir_img.canRead() && cacheDir_img.canWrite()) {
                    path = cacheDir_img.getAbsolutePath();
                }
            }
        }
        return path;
    }

    public static void savePlayTimes(Context context, int value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Stored under PLAY_TIME with a synchronous commit; getPlayTimes returns -1 when nothing
        // was saved.
        prefs.edit().putInt("PLAY_TIME", value).commit();
    }

    public static int getPlayTimes(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getInt("PLAY_TIME", -1);
    }

    /**
     * Returns the type of the active network.
     *
     * @param context context
     * @return network type: {@link #NET_NO_NET}, {@link #NET_2G} , {@link #NET_3G}
     * , {@link #NET_WIFI} , {@link #NET_4G}
     */
    public static int getAPNType(Context context) {
        // An active network that is neither mobile nor Wi-Fi also reports no network.
        int netType = NET_NO_NET;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony network type is read even for Wi-Fi, but only the mobile branch uses it.
        int subType = mTelephonyManager.getNetworkType();

        if (networkInfo == null) {
            return NET_NO_NET;
        } else {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {

                // Subtypes not listed, including an unknown type, fall to the default and count as
                // 2G.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        netType = NET_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NET_4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        netType = NET_2G;
                        break;
                    default:
                        netType = NET_2G;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NET_WIFI;
            }
        }
        return netType;

    }

}
