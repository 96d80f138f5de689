/*
 * Runs the source-import plugin as the Rust side and the system picker would. Each test registers
 * the plugin under "source-import" and serves files from the activity's files folder through a
 * local provider. A test calls a command with a fresh Invoke, takes the ACTION_OPEN_DOCUMENT
 * intent that the command started, and feeds back a result. The answer comes from a read thread,
 * so pick waits on the Invoke and then on readInProgress before the next pick.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceImportPluginTest {
    /** The documents a person can pick: files of the app's files folder, named by the Uri's last segment. */
    public static class Documents extends ContentProvider {
        /**
         * Returning true tells Android that the provider loaded, so the resolver can route the
         * test authority to it.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file opens read-only; a name that is not in the folder throws
            // FileNotFoundException to the caller. getLastPathSegment decodes what Uri.encode
            // escaped, so the name matches the file on disk.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only DISPLAY_NAME is returned, in one row, whatever projection is asked for. The
            // full decoded name comes back, so the 200-character name is not cut here.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private MainActivity activity;
    private SourceImportPlugin plugin;

    @Before
    public void registerPlugin() {
        // The plugin is built on a resumed activity, so the picker it starts is recorded by that
        // activity's shadow.
        activity = AppStart.created().start().resume().get();
        plugin = new SourceImportPlugin(activity);
        // c is static, so put replaces any handle stored earlier under the same key.
        PluginManager.c.put("source-import", new PluginHandle(plugin));
        // This authority must match the one that document builds Uris with, or the resolver finds
        // no provider for them.
        Robolectric.buildContentProvider(Documents.class).create("com.renremex.mobile.test.documents");
    }

    private Uri document(String name, byte[] bytes) throws Exception {
        Files.write(new File(activity.getFilesDir(), name).toPath(), bytes);
        // Escaping keeps the name one path segment, even with a slash or a space in it.
        return Uri.parse("content://com.renremex.mobile.test.documents/" + Uri.encode(name));
    }

    /** Calls the command as the Rust side does and answers the picker as the system does. */
    private Invoke pick(Consumer<Invoke> command, int resultCode, Uri picked) throws Exception {
        Invoke invoke = new Invoke();
        // The command must start the picker before it returns. Otherwise
        // getNextStartedActivityForResult gives null and reading .intent throws.
        command.accept(invoke);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A null Uri sends no data intent, as the system does when a pick is cancelled.
        shadowOf(activity).receiveResult(picker, resultCode, picked == null ? null : new Intent().setData(picked));
        // The answer may come from another thread, so this waits for up to ten seconds instead of
        // expecting an answer at once.
        assertTrue(invoke.await(10));
        // The read thread lets the next pick in only after it has answered.
        while (plugin.readInProgress.get()) Thread.sleep(1);
        return invoke;
    }

    @Test
    public void pickedSourceFileComesBackWithItsNameAndText() throws Exception {
        // Ω is not ASCII, so the text only compares equal when it is decoded as UTF-8.
        Uri notes = document("notes.txt", "fn main() {}\nΩ\n".getBytes(StandardCharsets.UTF_8));

        Invoke invoke = pick(plugin::pickSourceFile, Activity.RESULT_OK, notes);

        assertNull(invoke.error);
        assertEquals("notes.txt", invoke.data.getString("fileName"));
        assertEquals("fn main() {}\nΩ\n", invoke.data.getString("text"));
    }

    @Test
    public void onePickAtATimeAndACancelledPickSaysSo() throws Exception {
        Invoke first = new Invoke();
        plugin.pickSourceFile(first);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        Invoke second = new Invoke();
        // A different command is refused too, so both commands share one busy state.
        plugin.pickIndicatorBackup(second);
        // await(0) only checks the latch, so the refusal must have been given before
        // pickIndicatorBackup returned.
        assertTrue(second.await(0));
        assertEquals("SOURCE_FILE_BUSY", second.error);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(first.await(0));
        // A cancel is answered as data with cancelled set, not as an error code.
        assertTrue(first.data.getBoolean("cancelled"));

        // This pick is accepted, which shows that the cancel freed the busy state.
        Invoke again = pick(plugin::pickSourceFile, Activity.RESULT_OK, document("a.txt", new byte[]{'a'}));
        assertEquals("a", again.data.getString("text"));
    }

    @Test
    public void readFailuresAndLimitsGiveTheirCodes() throws Exception {
        // A file: Uri to a path that is not there fails on open and gives the read-failure code.
        assertEquals("SOURCE_FILE_READ_FAILED", pick(plugin::pickSourceFile, Activity.RESULT_OK, Uri.parse("file:///sdcard/notes.txt")).error);
        // 0xC3 starts a two-byte UTF-8 sequence, but '(' is not a continuation byte, so the bytes
        // are malformed.
        assertEquals("SOURCE_FILE_INVALID_UTF8", pick(plugin::pickSourceFile, Activity.RESULT_OK, document("bad.txt", new byte[]{'a', (byte) 0xC3, '('})).error);

        // The file is one byte past a million, which is over the source-file cap.
        byte[] large = new byte[1_000_001];
        Arrays.fill(large, (byte) 'x');
        Uri largeFile = document("large.txt", large);
        assertEquals("SOURCE_FILE_TOO_LARGE", pick(plugin::pickSourceFile, Activity.RESULT_OK, largeFile).error);
        // The same file comes back whole, all 1,000,001 characters, through pickIndicatorBackup,
        // so that command has no cap at this size.
        assertEquals(1_000_001, pick(plugin::pickIndicatorBackup, Activity.RESULT_OK, largeFile).data.getString("text").length());

        String longName = "n".repeat(196) + ".txt";
        // The name is 196 'n's plus ".txt", 200 characters in all. Only the first 180 characters
        // come back, which drops the extension.
        assertEquals("n".repeat(180), pick(plugin::pickSourceFile, Activity.RESULT_OK, document(longName, new byte[]{'a'})).data.getString("fileName"));
    }
}
