package com.mi.vtalk.engine;

import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library libEnginePluginManager (the engines' video and audio packet
 * plug-ins, the screen buffer and native recording), which can't be had here. Robolectric's
 * configuration names it, so Robolectric instruments EnginePluginManager and its native methods do
 * what they do on a device with no media to process: nothing, returning 0.
 */
@Implements(EnginePluginManager.class)
public class LibEnginePluginManager {
}
