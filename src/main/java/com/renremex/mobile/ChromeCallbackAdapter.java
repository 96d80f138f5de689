/*
 * Routes two AndroidX callbacks through one object. As an activity-result callback, it either
 * reduces a permission-request map to a single granted flag or forwards an ActivityResult, and in
 * both cases it hands the outcome to a listener stored on the owning RustWebChromeClient. As a
 * window-insets listener, it turns the status bar, cutout, navigation bar, gesture and keyboard
 * insets into view padding. It then restyles the system bars when the keyboard is hidden and the
 * navigation bar is shown.
 */
package com.renremex.mobile;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

import java.util.Iterator;
import java.util.Map;

/**
 * kind picks the behaviour. owner is a RustWebChromeClient for onActivityResult and a MainActivity for onApplyWindowInsets.
 */
public final class ChromeCallbackAdapter implements ActivityResultCallback, OnApplyWindowInsetsListener {
    /**
     * Only onActivityResult reads this: 0 means the result is a permission map, and any other
     * value means it is an ActivityResult.
     */
    public final int kind;
    /**
     * Cast on every call, so an owner of the wrong type throws ClassCastException when the
     * callback fires.
     */
    public final Object owner;

    public ChromeCallbackAdapter(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onActivityResult(Object obj) {
        int kind = this.kind;
        RustWebChromeClient rustWebChromeClient = (RustWebChromeClient) this.owner;
        switch (kind) {
            case 0:
                Map map = (Map) obj;
                // With no listener registered, the permission result is dropped.
                if (rustWebChromeClient.permissionListener != null) {
                    // Starts true, so an empty map reports granted; the loop keeps going after a
                    // denial but cannot set the flag back.
                    boolean allGranted = true;
                    Iterator it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        // Each value is cast to Boolean, so a non-Boolean value throws.
                        if (!((Boolean) ((Map.Entry) it.next()).getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = rustWebChromeClient.permissionListener;
                    permissionListener.onPermissionResult(allGranted);
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                RustWebChromeClient.ActivityResultListener activityResultListener = rustWebChromeClient.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
        }
    }

    // Pads the view so its content stays clear of the system bars and the keyboard.
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity mainActivity = (MainActivity) this.owner;
        // Status bar and cutout insets are merged into one Insets; its left, top and right sides
        // feed the padding below.
        Insets statusAndCutout = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
        Insets navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        int hNavBarSize = navBar.bottom;
        Insets navGestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        float density = mainActivity.getResources().getDisplayMetrics().density;
        // A 4 dp margin in pixels, for example 8 px at density 2.0.
        int navBarPadding = (int) (4.0f * density);
        // Gesture inset capped at 8 dp, for example a 48 px gesture area at density 2.0 becomes 16
        // px.
        int hNavCutoutSize = Math.min(navGestures.bottom, (int) (8.0f * density));
        int hImeHeightMax = imeInsets.bottom;
        int bottomPadding;
        // Keyboard open: nav 48 px and IME 800 px give 800 with no extra margin; keyboard closed
        // at density 2.0: max(48, 16) + 8 gives 56.
        if (hImeHeightMax > 0) {
            bottomPadding = Math.max(hNavBarSize, hImeHeightMax);
        } else {
            bottomPadding = Math.max(hNavBarSize, hNavCutoutSize) + navBarPadding;
        }
        view.setPadding(statusAndCutout.left, statusAndCutout.top + navBarPadding, statusAndCutout.right, bottomPadding);
        // Bar styling is reapplied only when the keyboard is hidden and the navigation bar is
        // visible.
        if (!insets.isVisible(WindowInsetsCompat.Type.ime()) && insets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
            mainActivity.applySystemBarStyle();
        }
        // Report the insets handled above as consumed.
        return new WindowInsetsCompat.Builder(insets).setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.systemGestures() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE).build();
    }
}
