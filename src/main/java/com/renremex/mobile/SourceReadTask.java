/*
 * Reads the picked document on a background thread. It opens the document's stream, reads it
 * through readLimitedUtf8 under a size limit and looks up its display name, then passes fileName
 * and text to invoke.d, or passes an error code to invoke.b. The finally block clears the plugin's
 * readInProgress whatever the outcome.
 */
package com.renremex.mobile;

import kotlin.io.CloseableKt;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

final class SourceReadTask implements Runnable {

    public final SourceImportPlugin plugin;
    public final Uri uri;
    public final boolean allowLarge;
    public final Invoke invoke;

    public SourceReadTask(SourceImportPlugin plugin, Uri uri, boolean allowLarge, Invoke invoke) {
        this.plugin = plugin;
        this.uri = uri;
        this.allowLarge = allowLarge;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        String fileName = "";
        SourceImportPlugin plugin = this.plugin;
        try {
            Uri uri = this.uri;
            ContentResolver resolver = plugin.activity.getContentResolver();
            InputStream input = resolver.openInputStream(uri);
            if (input == null) throw new IOException("SOURCE_FILE_READ_FAILED");
            // The limit is 8000 * 4000 = 32,000,000 when allowLarge is set (indicator backups),
            // otherwise 1,000,000 (source files).
            String readLimitedUtf8 = this.allowLarge
                    ? SelectedDocumentReader.readLimitedUtf8(input, 8000 * 4000)
                    : SelectedDocumentReader.readLimitedUtf8(input, 1000000);
            // The name is queried only after the text has been read, so a failed read skips the
            // query.
            Cursor name = resolver.query(uri, new String[]{"_display_name"}, null, null, null);
            if (name != null) {
                try {
                    if (name.moveToFirst()) {
                        String str = name.getString(0);
                        if (str != null) {
                            // Display names are cut to at most 180 characters.
                            fileName = str.substring(0, Math.min(180, str.length()));
                        }
                    }
                } catch (Throwable failure) {
                    // closeFinally closes the cursor and attaches any close error to the original
                    // failure as a suppressed exception before that failure is rethrown.
                    CloseableKt.closeFinally(name, failure);
                    throw failure;
                }
                CloseableKt.closeFinally(name, null);
            }
            JSObject response = new JSObject();
            response.put("fileName", fileName);
            response.put("text", readLimitedUtf8);
            this.invoke.d(response);
        } catch (Exception e) {
            String message = e.getMessage();
            // Only these two messages pass through unchanged; any other message, null included,
            // becomes SOURCE_FILE_READ_FAILED.
            String error = Objects.equals(message, "SOURCE_FILE_TOO_LARGE")
                    || Objects.equals(message, "SOURCE_FILE_INVALID_UTF8")
                ? message
                : "SOURCE_FILE_READ_FAILED";
            this.invoke.b(error);
        } finally {
            plugin.readInProgress.set(false);
        }
    }
}
