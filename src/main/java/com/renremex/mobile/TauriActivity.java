/*
 * Extends WryActivity with setup that runs only on its first creation. It records itself in
 * PluginManager.b, adds a TauriLifecycleObserver to the process lifecycle and registers three
 * activity-result launchers, keeping two of them in PluginManager.d and PluginManager.e. New
 * intents reach each registered plugin handle after WryActivity has passed them on. Returning
 * false from isBackCallbackEnabled stops WryActivity.setWebView from installing its back callback.
 */
package com.renremex.mobile;

import a0.F_2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

public abstract class TauriActivity extends WryActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Only the first TauriActivity created does the setup below; later ones return here
        // because PluginManager.b is already set.
        if (PluginManager.b != null) {
            return;
        }
        PluginManager.b = this;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new TauriLifecycleObserver());
        // Launchers have to be registered in onCreate, before the activity is started, or
        // registerForActivityResult throws.
        PluginManager.d = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new F_2(2));
        registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new F_2(3));
        PluginManager.e = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new F_2(1));
    }

    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            pluginHandle.a.c(intent);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        PluginManager pluginManager = PluginManager.a;
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            pluginHandle.a.getClass();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PluginManager pluginManager = PluginManager.a;
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            pluginHandle.a.getClass();
        }
    }

    @Override
    public final boolean isBackCallbackEnabled() {
        return false;
    }
}
