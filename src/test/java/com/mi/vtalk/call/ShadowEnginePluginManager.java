package com.mi.vtalk.call;

import com.mi.vtalk.engine.EnginePluginManager;

import org.robolectric.annotation.Implements;

/**
 * The host's part for the native library libEnginePluginManager (the engines' video/audio packet
 * plug-in and screen buffer), which these machines lack: naming the class here has Robolectric
 * instrument it, so its native methods do what they do on a device with no media to process,
 * nothing, and return 0.
 */
@Implements(EnginePluginManager.class)
public class ShadowEnginePluginManager {
}
