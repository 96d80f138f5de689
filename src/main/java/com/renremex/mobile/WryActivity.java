/*
 * Base activity that links the Android activity and its web view to static methods on Rust.
 * Lifecycle, focus, low-memory, intent and save-state events are forwarded there, and the web view
 * is resumed and paused along with the activity. Each instance carries an activityId that survives
 * recreation through the saved state and can be handed to a new activity through startActivity.
 * setWebView stores the web view and, when isBackCallbackEnabled allows it, makes Back walk the
 * web view history.
 */
package com.renremex.mobile;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.activity.OnBackPressedCallback;

import kotlin.random.Random;

public abstract class WryActivity extends AppCompatActivity {

    public RustWebView webView;
    public int activityId;
    /**
     * Always true here; subclasses change the outcome by overriding isBackCallbackEnabled, as
     * TauriActivity does to return false.
     */
    public final boolean backCallbackEnabled;

    public WryActivity() {
        backCallbackEnabled = true;
    }

    public final Class<?> getAppClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public final int getId() {
        return this.activityId;
    }

    @SuppressLint({"WebViewApiAvailability", "ObsoleteSdkInt"})
    public final String getVersion() {
        // Reports the version name of the current WebView provider package, or an empty string
        // when there is no provider or it has no version name.
        PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
        String versionName = currentWebViewPackage != null ? currentWebViewPackage.versionName : null;
        return versionName == null ? "" : versionName;
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        Rust.onActivityLowMemory();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The id comes from the saved state, else from the launching intent, else from this instance.
        int id;
        // A Bundle without the key yields 0 from getInt, so an activity started with other extras
        // but no __wryActivityId gets id 0.
        if (bundle == null && (bundle = getIntent().getExtras()) == null) {
            id = hashCode();
        } else {
            id = bundle.getInt("__wryActivityId");
        }
        this.activityId = id;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        Rust.onActivityCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Rust.onActivityDestroy(this);
        RustWebView rustWebView = this.webView;
        // When no web view is attached, Rust.onWebviewDestroy gets an empty id.
        String str = "";
        if (rustWebView != null) {
            str = rustWebView.getWebviewId();
        }
        Rust.onWebviewDestroy(this, str);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Rust.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        RustWebView rustWebView = this.webView;
        if (rustWebView != null) {
            rustWebView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        RustWebView rustWebView = this.webView;
        if (rustWebView != null) {
            rustWebView.onPause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        Rust.onWindowFocusChanged(this, z);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Storing the id here lets onCreate give the recreated activity the same id.
        bundle.putInt("__wryActivityId", this.activityId);
        Rust.onActivitySaveInstanceState();
    }

    public final void setWebView(RustWebView rustWebView) {
        this.webView = rustWebView;
        if (isBackCallbackEnabled()) {
            // Back navigates the web view history first, then falls back to the default behaviour.
            OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
                @Override
                public final void handleOnBackPressed() {
                    WryActivity activity = WryActivity.this;
                    WebView view = activity.webView;
                    // When no web view is set, the press is consumed and nothing else happens.
                    if (view != null) {
                        if (view.canGoBack()) {
                            activity.webView.goBack();
                            return;
                        }
                        // The default back behaviour runs between setEnabled(false) and setEnabled(true), after the
                        // web view history is exhausted.
                        setEnabled(false);
                        activity.onBackPressed();
                        setEnabled(true);
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(this, backCallback);
        }
    }

    public final int startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // The random id goes into the extras that the new activity's onCreate reads, and is
        // returned so the caller can match it to that activity.
        int nextInt = Random.Default.nextInt();
        intent.putExtra("__wryActivityId", nextInt);
        startActivity(intent);
        return nextInt;
    }

    public boolean isBackCallbackEnabled() {
        return this.backCallbackEnabled;
    }
}
