package com.renremex.mobile;

import H0.o_2;

import N.A0_2;
import N.y0_2;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Paints window, content and both system bars in one colour and sets the bar icon appearance.
 */
public final class SystemBarsTask implements Runnable {
    public final MainActivity activity;
    public final int color;
    public final boolean lightIcons;

    public SystemBarsTask(MainActivity activity, int color, boolean lightIcons) {
        this.activity = activity;
        this.color = color;
        this.lightIcons = lightIcons;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Decor and content backgrounds match the bars so no other colour shows behind them.
        this.activity.getWindow().getDecorView().setBackgroundColor(this.color);
        this.activity.findViewById(android.R.id.content).setBackgroundColor(this.color);
        this.activity.getWindow().setStatusBarColor(this.color);
        this.activity.getWindow().setNavigationBarColor(this.color);
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        A.b_2 keyboardController = new A.b_2(decorView);
        o_2 controller;
        // Window.getInsetsController exists from API 30, hence the split.
        if (Build.VERSION.SDK_INT >= 30) {
            A0_2 controller30 = new A0_2(window.getInsetsController(), keyboardController);
            controller30.b = window;
            controller = controller30;
        } else {
            controller = new y0_2(window, keyboardController);
        }
        // The same lightIcons flag goes to both calls.
        controller.v(this.lightIcons);
        controller.u(this.lightIcons);
    }
}
