// Stand-in for the MiLink SDK's process priority helper; the MIUI system call it makes does not exist here.
package com.mi.milink.sdk.base.os;

public class LevelPromote {

    public static void promoteApplicationLevelInMIUI() {
        // Nothing to promote outside MIUI.
    }
}
