// Stand-in for the MiLink SDK's address checks.
package com.mi.milink.sdk.util;

public class CommonUtils {

    /** A dotted IPv4 address, four parts of 0..255. */
    public static boolean isLegalIp(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLegalPort(int port) {
        return port > 0 && port <= 65535;
    }
}
