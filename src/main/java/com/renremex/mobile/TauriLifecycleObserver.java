/*
 * Added to ProcessLifecycleOwner by the first TauriActivity created, alongside the
 * WryLifecycleObserver that WryActivity.onCreate adds.
 */
package com.renremex.mobile;

import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

/**
 * Walks every registered plugin handle on onResume, onPause and onStop. It keeps no state of its own.
 */
public final class TauriLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {
    /**
     * ProcessLifecycleOwner reports on the app process as a whole, so these callbacks follow the
     * first activity resuming and the last one pausing or stopping, not each activity.
     */
    @Override
    public final void onResume(LifecycleOwner owner) {
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }
}
