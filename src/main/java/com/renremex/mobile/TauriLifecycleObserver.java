package com.renremex.mobile;

import androidx.lifecycle.u_2;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

/**
 * Walks every registered plugin handle on callbacks a, d and f. It keeps no state of its own.
 */
public final class TauriLifecycleObserver implements androidx.lifecycle.f_2 {
    @Override
    public final void a(u_2 owner) {
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }

    @Override
    public final void d(u_2 owner) {
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }

    @Override
    public final void f(u_2 owner) {
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }
}
