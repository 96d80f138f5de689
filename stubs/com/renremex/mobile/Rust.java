// Stand-in for the Rust core's JNI surface (the native library is not in this repo). Each call the
// Java side makes is kept, in order, as the native side would receive it, for a test to read.
package com.renremex.mobile;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Rust {
    /** Each received call: its name, then its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    private static void received(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public static void onActivityCreate(WryActivity activity) { received("onActivityCreate", activity); }

    public static void onActivityDestroy(WryActivity activity) { received("onActivityDestroy", activity); }

    public static void onWebviewDestroy(WryActivity activity, String webviewId) { received("onWebviewDestroy", activity, webviewId); }

    public static void onActivityLowMemory() { received("onActivityLowMemory"); }

    public static void onActivitySaveInstanceState() { received("onActivitySaveInstanceState"); }

    public static void onNewIntent(Intent intent) { received("onNewIntent", intent); }

    public static void onWindowFocusChanged(WryActivity activity, boolean focused) { received("onWindowFocusChanged", activity, focused); }

    public static void onEval(String webviewId, int callbackId, String result) { received("onEval", webviewId, callbackId, result); }

    public static void create() { received("create"); }

    public static void wryCreate() { received("wryCreate"); }

    public static void start() { received("start"); }

    public static void resume() { received("resume"); }

    public static void pause() { received("pause"); }

    public static void stop() { received("stop"); }
}
