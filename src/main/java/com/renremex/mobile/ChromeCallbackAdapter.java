package com.renremex.mobile;

import N.m0_2;
import N.n0;
import N.o0_2;
import N.p0_2;
import N.r_2;
import N.v0_2;
import N.x0_2;

import android.os.Build;
import android.view.View;

import java.util.Iterator;
import java.util.Map;

/**
 * kind picks the behaviour. owner is a RustWebChromeClient for b and a MainActivity for t.
 */
public final class ChromeCallbackAdapter implements d.b_2, r_2 {
    public final int kind;
    public final Object owner;

    public ChromeCallbackAdapter(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Kind 0 gets a permission map: granted only if every value is true, so an empty map counts as
     * granted. Other kinds forward an activity result. Without a listener the result is dropped.
     */
    @Override // d.b_2
    public void b(Object obj) {
        int kind = this.kind;
        RustWebChromeClient rustWebChromeClient = (RustWebChromeClient) this.owner;
        switch (kind) {
            case 0:
                Map map = (Map) obj;
                if (rustWebChromeClient.permissionListener != null) {
                    boolean allGranted = true;
                    Iterator it = map.entrySet().iterator();
                    while (it.hasNext()) {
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
                d.a_2 activityResult = (d.a_2) obj;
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
    public x0_2 t(View view, x0_2 insets) {
        MainActivity mainActivity = (MainActivity) this.owner;
        v0_2 insetsImpl = insets.a;
        F.c_2 statusAndClutout = insetsImpl.f(129);
        F.c_2 navBar = insetsImpl.f(2);
        int hNavBarSize = navBar.d;
        F.c_2 navCutout = insetsImpl.f(16);
        F.c_2 imeInsets = insetsImpl.f(8);
        // Example at density 3: 12 px extra padding and a 24 px cap on the cutout height.
        float density = mainActivity.getResources().getDisplayMetrics().density;
        int navBarPadding = (int) (4.0f * density);
        int hNavCutoutSize = Math.min(navCutout.d, (int) (8.0f * density));
        int hImeHeightMax = imeInsets.d;
        int bottomPadding;
        // With the keyboard up, bottom padding covers whichever is taller, keyboard or nav bar,
        // with no extra. Otherwise: nav 48 and cutout 40 at density 3 give max(48, 24) + 12 = 60.
        if (hImeHeightMax > 0) {
            bottomPadding = Math.max(hNavBarSize, hImeHeightMax);
        } else {
            bottomPadding = Math.max(hNavBarSize, hNavCutoutSize) + navBarPadding;
        }
        // The top gets the same extra padding as the bottom.
        view.setPadding(statusAndClutout.a, statusAndClutout.b + navBarPadding, statusAndClutout.c, bottomPadding);
        if (!insetsImpl.o(8) && insetsImpl.o(2)) {
            mainActivity.applySystemBarStyle();
        }
        p0_2 windowInsetsCompat;
        // The insets builder variant is chosen by API level.
        if (Build.VERSION.SDK_INT >= 30) {
            windowInsetsCompat = new o0_2(insets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            windowInsetsCompat = new n0(insets);
        } else {
            windowInsetsCompat = new m0_2(insets);
        }
        // Report the insets handled above as consumed.
        windowInsetsCompat.c(159, F.c_2.e);
        return windowInsetsCompat.b();
    }
}
