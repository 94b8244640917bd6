/*
 * Reports the release channel name compiled into the class and whether it marks a MIUI_CTA build.
 */
package com.mi.vtalk.business.utils;

/**
 * The release channel this build is made for. "DEBUG" is the developers' channel; channels
 * starting with "MIUI_CTA" are the pre-installed package that asks for the user agreement first.
 */
public class ReleaseChannelUtils {

    // Set by the packaging of each channel's build.
    private static final String RELEASE_CHANNEL = "default";

    public static String getReleaseChannel() {
        return RELEASE_CHANNEL;
    }

    public static boolean isMIUICTAPkg() {
        // With the value "default" this is false; it is true only for a channel name that starts
        // with "MIUI_CTA".
        return RELEASE_CHANNEL.startsWith("MIUI_CTA");
    }
}
