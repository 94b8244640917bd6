// Stand-in for the system service WhetstoneManager (com.miui.whetstone), which this device does
// not have: settings are not kept and screenshots are not available (null).
package com.miui.whetstone;

import android.graphics.Bitmap;

public class WhetstoneManager {
    public static void putSetting(String table, String name, String value) {
    }

    /** A screenshot needs the system; there is none here. */
    public static Bitmap screenShot(int width, int height) {
        return null;
    }
}
