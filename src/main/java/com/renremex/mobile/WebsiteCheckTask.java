/*
 * Opens the system package installer on the updater's stored APK. It always ends the updater's
 * busy state, so anything waiting on busy, such as the tests' settle loop, sees the task finish.
 */
package com.renremex.mobile;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

/**
 * Runs on the UI thread once UpdateDownloadTask has re-checked the stored APK: mode 1 hands apkFile
 * to the system installer. busy is cleared whether or not the installer could be started.
 */
public final class WebsiteCheckTask implements Runnable {
    public final AndroidWebsiteUpdater updater;
    public final int mode;

    public WebsiteCheckTask(AndroidWebsiteUpdater updater, int mode) {
        this.updater = updater;
        this.mode = mode;
    }

    @Override
    public final void run() {
        AndroidWebsiteUpdater androidWebsiteUpdater = this.updater;
        try {
            // The authority is the package name plus ".fileprovider", which has to match the app's
            // declared provider. getUriForFile throws for an unknown authority or for a file
            // outside the provider's paths, and that error goes to recordFailure.
            Uri uri = FileProvider.getUriForFile(androidWebsiteUpdater.activity, androidWebsiteUpdater.activity.getPackageName() + ".fileprovider", androidWebsiteUpdater.apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Without this grant, the installer could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            androidWebsiteUpdater.activity.startActivity(intent);
        } catch (Exception e) {
            androidWebsiteUpdater.recordFailure(e);
        } finally {
            synchronized (androidWebsiteUpdater.lock) {
                androidWebsiteUpdater.busy = false;
            }
        }
    }
}
