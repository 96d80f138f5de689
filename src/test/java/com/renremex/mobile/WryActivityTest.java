/*
 * Checks MainActivity and RustWebView against the Rust stub, which records every call it gets.
 * Loads and script runs are read from the ShadowWebView after the main looper is idled. Lifecycle
 * events are read from the order of entries in Rust.calls, and plugin intents through a probe
 * plugin placed in PluginManager.c. Other tests cover where the activity id comes from across
 * recreation, an intent extra and startActivity.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WryActivityTest {
    @Test
    public void urlAndHtmlReachTheWebView() {
        RustWebView webView = AppStart.withWebView("wv-1").get().webView;

        webView.loadUrlMainThread("https://tauri.localhost/");
        // Idling runs whatever the call posted to the main looper, before the shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://tauri.localhost/", shadowOf(webView).getLastLoadedUrl());

        webView.loadHTMLMainThread("<p>hello</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>hello</p>", shadowOf(webView).getLastLoadData().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadData().mimeType);
    }

    @Test
    public void scriptResultReachesRustWithWebviewAndCallbackIds() {
        RustWebView webView = AppStart.withWebView("wv-1").get().webView;

        // 7 is the callback id; it comes back in onEval next to the web view id.
        webView.evalScript(7, "1 + 1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 + 1", shadowOf(webView).getLastEvaluatedJavascript());
        // Invoking the recorded callback plays the web view's answer, which should end up as the
        // last Rust call.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("2");

        assertEquals(Arrays.asList("onEval", "wv-1", 7, "2"), Rust.calls.get(Rust.calls.size() - 1));
    }

    @Test
    public void lifecycleIsForwardedToRustAndTheWebView() {
        ActivityController<MainActivity> controller = AppStart.withWebView("wv-1");
        MainActivity activity = controller.get();
        RustWebView webView = activity.webView;
        List<Intent> pluginIntents = new ArrayList<>();
        PluginManager.c.put("probe", new PluginHandle(new Plugin(activity) {
            @Override
            public void c(Intent intent) {
                pluginIntents.add(intent);
            }
        }));
        // Clearing drops the entries from start-up, so the fixed indexes read below count from the
        // first action.
        Rust.calls.clear();

        activity.onLowMemory();
        controller.windowFocusChanged(false);
        Intent intent = new Intent("com.renremex.mobile.TEST");
        controller.newIntent(intent);
        controller.pause();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        // Recreation saves state and destroys the old activity. Those entries are checked by
        // contains, since other calls may come between them.
        controller.recreate();

        // The probe plugin gets the new intent exactly once, and no other intent.
        assertEquals(List.of(intent), pluginIntents);
        assertEquals(Arrays.asList("onActivityLowMemory"), Rust.calls.get(0));
        assertEquals(Arrays.asList("onWindowFocusChanged", activity, false), Rust.calls.get(1));
        assertEquals(Arrays.asList("onNewIntent", intent), Rust.calls.get(2));
        assertTrue(Rust.calls.contains(Arrays.asList("onActivitySaveInstanceState")));
        assertTrue(Rust.calls.contains(Arrays.asList("onActivityDestroy", activity)));
        assertTrue(Rust.calls.contains(Arrays.asList("onWebviewDestroy", activity, "wv-1")));
        // The new instance keeps the old id.
        assertEquals(activity.getId(), controller.get().getId());

        // The recreated activity got no web view from the Rust side.
        controller.pause().stop().destroy();
        // The last entry names the new instance with an empty web view id.
        assertEquals(Arrays.asList("onWebviewDestroy", controller.get(), ""), Rust.calls.get(Rust.calls.size() - 1));
    }

    @Test
    public void activityIdComesFromSavedStateElseIntentElseInstance() {
        ActivityController<MainActivity> controller = AppStart.created();
        MainActivity first = controller.get();
        // With no saved state and no extra, the id is the instance's hashCode.
        assertEquals(first.hashCode(), first.getId());

        controller.recreate();
        assertEquals(first.getId(), controller.get().getId());

        Intent intent = new Intent().putExtra("__wryActivityId", 42);
        // The "__wryActivityId" extra sets the id when there is no saved state.
        assertEquals(42, Robolectric.buildActivity(MainActivity.class, intent).create().get().getId());
    }

    @Test
    public void newWindowGetsTheReturnedId() {
        MainActivity activity = AppStart.created().get();

        int id = activity.startActivity(MainActivity.class);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started intent carries the id that startActivity returned, so the new activity takes
        // that id.
        assertEquals(id, Robolectric.buildActivity(MainActivity.class, started).create().get().getId());
    }

    @Test
    public void appClassAndWebViewVersionAnswerTheRustSide() throws Exception {
        MainActivity activity = AppStart.created().get();
        assertSame(RustWebView.class, activity.getAppClass("com.renremex.mobile.RustWebView"));

        ShadowWebView.setCurrentWebViewPackage(null);
        // The version is empty when there is no web view package, and also when that package has
        // no versionName.
        assertEquals("", activity.getVersion());
        PackageInfo webViewPackage = new PackageInfo();
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        assertEquals("", activity.getVersion());
        webViewPackage.versionName = "131.0.6778.39";
        assertEquals("131.0.6778.39", activity.getVersion());
    }
}
