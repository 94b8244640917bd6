// Stand-in for the system service WhetstoneManager (com.miui.whetstone), which this device does
// not have: settings are kept in memory and screenshots are not available (null).
package com.miui.whetstone;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class WhetstoneManager {
    private static final Map<String, String> sSettings = new HashMap<String, String>();

    public static synchronized void putSetting(String table, String name, String value) {
        sSettings.put(table + "/" + name, value);
    }

    /** A screenshot needs the system; there is none here. */
    public static Bitmap screenShot(int width, int height) {
        return null;
    }
}
