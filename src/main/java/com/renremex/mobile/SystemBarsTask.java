/*
 * Paints the window decor, the content view, the status bar and the navigation bar one colour,
 * then sets the bar icon appearance through WindowInsetsControllerCompat. It calls view and window
 * methods, so it must run on the UI thread.
 */
package com.renremex.mobile;

import androidx.core.view.WindowInsetsControllerCompat;

import android.view.View;
import android.view.Window;

public final class SystemBarsTask implements Runnable {
    public final MainActivity activity;
    public final int color;
    /**
     * Passed to both setAppearanceLight calls; true marks the bars as light, so the system draws
     * dark icons on them.
     */
    public final boolean lightIcons;

    public SystemBarsTask(MainActivity activity, int color, boolean lightIcons) {
        this.activity = activity;
        this.color = color;
        this.lightIcons = lightIcons;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.getWindow().getDecorView().setBackgroundColor(this.color);
        // The content root gets the same colour as the decor view, so no other colour shows
        // between the app's content and the bars.
        this.activity.findViewById(android.R.id.content).setBackgroundColor(this.color);
        this.activity.getWindow().setStatusBarColor(this.color);
        this.activity.getWindow().setNavigationBarColor(this.color);
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        controller.setAppearanceLightStatusBars(this.lightIcons);
        controller.setAppearanceLightNavigationBars(this.lightIcons);
    }
}
