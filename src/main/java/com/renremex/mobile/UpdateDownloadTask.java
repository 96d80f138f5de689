package com.renremex.mobile;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Mode 0 downloads and verifies a new release; any other mode re-checks the stored APK and then
 * posts WebsiteCheckTask mode 1 to the UI thread.
 */
public final class UpdateDownloadTask implements Runnable {
    public final int mode;
    public final Ref.ObjectRef releaseHolder;
    public final AndroidWebsiteUpdater updater;

    public UpdateDownloadTask(AndroidWebsiteUpdater updater, Ref.ObjectRef releaseHolder, int mode) {
        this.mode = mode;
        this.updater = updater;
        this.releaseHolder = releaseHolder;
    }

    /**
     * Streams into update.part, then promotes it to apkFile and writes the manifest. On any
     * failure both are deleted, so no half-written pair survives. The part file is always removed
     * and busy always cleared.
     */
    private final void downloadUpdate() {
        AndroidWebsiteUpdater androidWebsiteUpdater = this.updater;
        Ref.ObjectRef releaseHolder = this.releaseHolder;
        File file = new File(androidWebsiteUpdater.updateDir, "update.part");
        try {
            String packageName = androidWebsiteUpdater.activity.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            // The release is validated against package, SDK level and ABIs before any file is
            // touched.
            WebsiteUpdatePolicy.validate((WebsiteRelease) releaseHolder.element, packageName, sdkInt, ArraysKt.toList(supportedAbis));
            if (!androidWebsiteUpdater.updateDir.exists() && !androidWebsiteUpdater.updateDir.mkdirs()) {
                throw new UpdateFailure("download_error");
            }
            // Old APK and manifest go first so a failed download can't leave the previous pair
            // looking current.
            androidWebsiteUpdater.apkFile.delete();
            androidWebsiteUpdater.manifestFile.delete();
            file.delete();
            // Require the download size plus 32 MiB of free space.
            if (androidWebsiteUpdater.updateDir.getUsableSpace() < ((WebsiteRelease) releaseHolder.element).size + 33554432L) {
                throw new UpdateFailure("storage_full");
            }
            HttpURLConnection connection = AndroidWebsiteUpdater.openConnection(((WebsiteRelease) releaseHolder.element).url);
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new UpdateFailure("download_error");
                }
                // A length of -1 means the server sent none; only a declared length that differs
                // is rejected.
                if (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != ((WebsiteRelease) releaseHolder.element).size) {
                    throw new UpdateFailure("download_error");
                }
                // Hashing while streaming avoids reading the file back afterwards.
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                // The download may take at most ten minutes.
                long deadline = System.nanoTime() + 600000000000L;
                long downloaded = 0;
                InputStream inputStream = connection.getInputStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            // Cancellation and the deadline are checked once per chunk, before
                            // each read.
                            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
                                throw new UpdateFailure("download_error");
                            }
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            downloaded += read;
                            // Checked before writing, so an oversized body never grows the file
                            // past the declared size. For a size of 0 the first byte throws here,
                            // so the division below never sees zero.
                            if (downloaded > ((WebsiteRelease) releaseHolder.element).size) {
                                throw new UpdateFailure("checksum_invalid");
                            }
                            fileOutputStream.write(buffer, 0, read);
                            messageDigest.update(buffer, 0, read);
                            synchronized (androidWebsiteUpdater.lock) {
                                // Capped at 99 until the APK and manifest are in place; 100 is set
                                // only together with "ready". Example: 30 MB of 60 MB gives 50.
                                androidWebsiteUpdater.progress = Math.min(99, (int) ((downloaded * 100) / ((WebsiteRelease) releaseHolder.element).size));
                            }
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(inputStream, th);
                    throw th;
                }
                inputStream.close();
                // A body that ends early is rejected here.
                if (downloaded != ((WebsiteRelease) releaseHolder.element).size) {
                    throw new UpdateFailure("checksum_invalid");
                }
                byte[] digest = messageDigest.digest();
                String hex = AndroidWebsiteUpdater.Companion.toHex(digest);
                String expectedHash = ((WebsiteRelease) releaseHolder.element).sha256;
                Locale locale = Locale.ROOT;
                // Lowercased under Locale.ROOT so the device locale cannot change the letters.
                String lowerCase = expectedHash.toLowerCase(locale);
                if (!hex.equals(lowerCase)) {
                    throw new UpdateFailure("checksum_invalid");
                }
                // verifyApk runs on the part file, so apkFile is only ever produced from a file
                // that passed the size, hash and verifyApk checks.
                androidWebsiteUpdater.verifyApk(file, (WebsiteRelease) releaseHolder.element);
                if (!file.renameTo(androidWebsiteUpdater.apkFile)) {
                    throw new UpdateFailure("download_error");
                }
                // The manifest is written after the APK and swapped in by rename, so manifestFile
                // appears only once the APK is in place.
                File manifestPart = new File(androidWebsiteUpdater.updateDir, "update.json.part");
                String json = AndroidWebsiteUpdater.Companion.toJson((WebsiteRelease) releaseHolder.element).toString();
                Charset charset = Charsets.UTF_8;
                FileOutputStream manifestStream = new FileOutputStream(manifestPart);
                try {
                    manifestStream.write(json.getBytes(charset));
                } catch (Throwable th) {
                    CloseableKt.closeFinally(manifestStream, th);
                    throw th;
                }
                manifestStream.close();
                if (!manifestPart.renameTo(androidWebsiteUpdater.manifestFile)) {
                    throw new UpdateFailure("download_error");
                }
                // State and progress change together under the lock so readers never see "ready"
                // below 100.
                synchronized (androidWebsiteUpdater.lock) {
                    androidWebsiteUpdater.state = "ready";
                    androidWebsiteUpdater.progress = 100;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            androidWebsiteUpdater.apkFile.delete();
            androidWebsiteUpdater.manifestFile.delete();
            androidWebsiteUpdater.recordFailure(e);
        } finally {
            file.delete();
            synchronized (androidWebsiteUpdater.lock) {
                androidWebsiteUpdater.busy = false;
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                downloadUpdate();
                return;
            default:
                AndroidWebsiteUpdater androidWebsiteUpdater = this.updater;
                Ref.ObjectRef releaseHolder = this.releaseHolder;
                try {
                    // A length mismatch fails fast, without hashing the file.
                    if (!androidWebsiteUpdater.apkFile.isFile() || androidWebsiteUpdater.apkFile.length() != ((WebsiteRelease) releaseHolder.element).size) {
                        throw new UpdateFailure("checksum_invalid");
                    }
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    FileInputStream fileInputStream = new FileInputStream(androidWebsiteUpdater.apkFile);
                    try {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            messageDigest.update(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(fileInputStream, th);
                        throw th;
                    }
                    fileInputStream.close();
                    byte[] digest = messageDigest.digest();
                    String hex = AndroidWebsiteUpdater.Companion.toHex(digest);
                    String expectedHash = ((WebsiteRelease) releaseHolder.element).sha256;
                    Locale locale = Locale.ROOT;
                    String lowerCase = expectedHash.toLowerCase(locale);
                    if (!hex.equals(lowerCase)) {
                        throw new UpdateFailure("checksum_invalid");
                    }
                    androidWebsiteUpdater.verifyApk(androidWebsiteUpdater.apkFile, (WebsiteRelease) releaseHolder.element);
                    androidWebsiteUpdater.activity.runOnUiThread(new WebsiteCheckTask(androidWebsiteUpdater, 1));
                    return;
                } catch (Exception e) {
                    // Only integrity failures discard the stored files; other errors keep them for
                    // a later attempt.
                    if (CollectionsKt.listOf(new String[]{"checksum_invalid", "apk_invalid", "signature_invalid"}).contains(e instanceof UpdateFailure ? ((UpdateFailure) e).message : null)) {
                        androidWebsiteUpdater.apkFile.delete();
                        androidWebsiteUpdater.manifestFile.delete();
                    }
                    androidWebsiteUpdater.recordFailure(e);
                    synchronized (androidWebsiteUpdater.lock) {
                        androidWebsiteUpdater.busy = false;
                    }
                    return;
                }
        }
    }
}
