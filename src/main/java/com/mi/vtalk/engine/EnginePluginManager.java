/*
 * Eagerly created singleton whose every method is native: it registers and toggles video and audio
 * packet plugins, writes, reads and clears a screen buffer, and starts and stops a native
 * recording. Nothing here loads a library, so the native code must already be loaded before any
 * call.
 */
package com.mi.vtalk.engine;

public class EnginePluginManager {
    private static EnginePluginManager sInstance = new EnginePluginManager();

    public static EnginePluginManager getInstance() {
        return sInstance;
    }

    public native int registerVideoPacketPlugin(String filePath);

    public native int registerAudioPacketPlugin(String filePath);

    public native void setVideoPacketPluginOn(boolean isOn);

    public native void setAudioPacketPluginOn(boolean isOn);

    public native void writeScreenBuffer(int[] buffer, int bufferSize);

    public native int readScreenBuffer(byte[] buffer, int bufferSize);

    public native int clearScreenBuffer();

    public native int startNativeRecord(int filePathLength, boolean isOn, int sample,int channel);

    public native int stopNativeRecord();
}
