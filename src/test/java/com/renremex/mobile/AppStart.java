/*
 * Gives each test a newly created MainActivity after wiping static state, and optionally the web
 * view that the Rust side would add during creation.
 */
package com.renremex.mobile;

import androidx.startup.InitializationProvider;

import app.tauri.plugin.PluginManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does (the process's start-up provider, then MainActivity) with a clean
 * process: the plugin manager and the Rust stand-in keep static state between tests.
 */
final class AppStart {
    private AppStart() {}

    static ActivityController<MainActivity> created() {
        // This static state outlives a single test, so it is reset before every start.
        PluginManager.b = null;
        PluginManager.c.clear();
        PluginManager.pendingResult = null;
        Rust.calls.clear();
        Robolectric.setupContentProvider(InitializationProvider.class);
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** The Rust side makes the web view while the activity is created, as the host does. */
    static ActivityController<MainActivity> withWebView(String webviewId) {
        ActivityController<MainActivity> controller = created();
        MainActivity activity = controller.get();
        RustWebView webView = new RustWebView(activity, webviewId);
        // setWebView comes before setContentView because onContentChanged registers the updater
        // only when a web view is already set.
        activity.setWebView(webView);
        activity.setContentView(webView);
        return controller.start().resume().visible();
    }
}
