/*
 * Sets up the launcher activity's window and gives the page one updater. onCreate builds the
 * updater and styles the bars. onContentChanged, which Android calls when setContentView installs
 * content, registers that same instance with the web view, so the updater must exist before
 * content is set.
 */
package com.renremex.mobile;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

/**
 * The activity Android starts. It draws edge to edge, pads its content clear of the system bars
 * (ChromeCallbackAdapter kind 2) and offers the website updater to the page.
 */
public class MainActivity extends TauriActivity {
    AndroidWebsiteUpdater websiteUpdater;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets content draw under the system bars; the inset listener set next pads it back out.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new ChromeCallbackAdapter(2, this));
        applySystemBarStyle();
        // Restores a leftover download at start.
        websiteUpdater = new AndroidWebsiteUpdater(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The web view has to be set before setContentView, as AppStart.withWebView does, or the
        // page gets no updater bridge.
        if (webView != null) {
            webView.addJavascriptInterface(websiteUpdater, "AndroidWebsiteUpdater");
        }
    }

    // Day: white bars with dark icons (lightIcons true); night: black bars with light icons.
    public final void applySystemBarStyle() {
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        runOnUiThread(new SystemBarsTask(this, night ? Color.BLACK : Color.WHITE, !night));
    }
}
