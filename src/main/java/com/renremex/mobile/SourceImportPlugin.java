/*
 * Lets the web layer pick one document through the system picker and get back its text, through
 * two commands that differ only in the size limit passed on. A command calls launchPicker, the
 * picker's result arrives in the @ActivityCallback method whose name launchPicker was given,
 * handleResult checks that result, and SourceReadTask reads the file on a new thread. The
 * readInProgress flag is shared by both commands, so only one pick-and-read runs at a time.
 */
package com.renremex.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

@TauriPlugin
public final class SourceImportPlugin extends Plugin {

    /**
     * Set by launchPicker's compareAndSet and cleared on cancel, on a rejected result, when
     * launching throws, or in SourceReadTask's finally block once the read ends.
     */
    public final AtomicBoolean readInProgress = new AtomicBoolean(false);

    public final Activity activity;

    public SourceImportPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public final void launchPicker(Invoke invoke, String result) {
        // The atomic test-and-set lets exactly one caller through, so a second pickSourceFile or
        // pickIndicatorBackup while the first is still open gets SOURCE_FILE_BUSY.
        if (!readInProgress.compareAndSet(false, true)) {
            invoke.b("SOURCE_FILE_BUSY");
            return;
        }
        try {
            // Asks for one openable document of any MIME type, with read permission granted on the
            // returned URI.
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            e(invoke, intent, result);
        } catch (Exception ignored) {
            readInProgress.set(false);
            invoke.b("SOURCE_FILE_READ_FAILED");
        }
    }

    public final void handleResult(Invoke invoke, ActivityResult result, boolean allowLarge) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        if (resultCode == Activity.RESULT_CANCELED) {
            readInProgress.set(false);
            JSObject response = new JSObject();
            response.put("cancelled", true);
            invoke.d(response);
            return;
        }

        // Only a RESULT_OK carrying a content-scheme URI goes on to reading; a missing intent, a
        // missing URI or any other scheme yields SOURCE_FILE_READ_FAILED.
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || uri == null || !Objects.equals(uri.getScheme(), "content")) {
            readInProgress.set(false);
            invoke.b("SOURCE_FILE_READ_FAILED");
            return;
        }

        // The document is read off the main thread; the task clears readInProgress when done.
        Thread thread = new Thread(new SourceReadTask(this, uri, allowLarge, invoke));
        thread.setName("document-source-read");
        thread.start();
    }

    @Command
    public final void pickSourceFile(Invoke invoke) {
        launchPicker(invoke, "sourceFileResult");
    }

    @ActivityCallback
    public final void sourceFileResult(Invoke invoke, ActivityResult result) {
        handleResult(invoke, result, false);
    }

    @Command
    public final void pickIndicatorBackup(Invoke invoke) {
        launchPicker(invoke, "indicatorBackupResult");
    }

    @ActivityCallback
    public final void indicatorBackupResult(Invoke invoke, ActivityResult result) {
        handleResult(invoke, result, true);
    }
}
