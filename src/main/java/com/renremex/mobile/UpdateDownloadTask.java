/*
 * Does blocking network and file work for the website updater, with mode choosing one of two jobs.
 * Mode 0 downloads a release into a temporary file and checks its size, SHA-256 and apk. It then
 * renames the file into place, writes the manifest, and marks the updater ready. Any other mode
 * re-verifies an already downloaded apk and, on success, posts a WebsiteCheckTask to the UI
 * thread. Both jobs share the updater's lock-guarded state, progress and busy fields, and report
 * errors as UpdateFailure codes through recordFailure.
 */
package com.renremex.mobile;

import kotlin.io.CloseableKt;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class UpdateDownloadTask implements Runnable {
    /**
     * 0 runs downloadUpdate; any other value verifies the existing apkFile.
     */
    public final int mode;
    public final WebsiteRelease release;
    public final AndroidWebsiteUpdater updater;

    public UpdateDownloadTask(AndroidWebsiteUpdater updater, WebsiteRelease release, int mode) {
        this.mode = mode;
        this.updater = updater;
        this.release = release;
    }

    private final void downloadUpdate() {
        AndroidWebsiteUpdater androidWebsiteUpdater = this.updater;
        // Temporary download target; the outer finally deletes it in every outcome, and after a
        // successful rename it no longer exists, so that delete does nothing.
        File file = new File(androidWebsiteUpdater.updateDir, "update.part");
        try {
            String packageName = androidWebsiteUpdater.activity.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            WebsiteUpdatePolicy.validate(release, packageName, sdkInt, Arrays.asList(supportedAbis));
            if (!androidWebsiteUpdater.updateDir.exists() && !androidWebsiteUpdater.updateDir.mkdirs()) {
                throw new UpdateFailure("download_error");
            }
            // Earlier apk and manifest files are removed before downloading, so the pair on disk
            // never mixes two releases.
            androidWebsiteUpdater.apkFile.delete();
            androidWebsiteUpdater.manifestFile.delete();
            file.delete();
            // Require the download size plus 32 MiB of free space.
            if (androidWebsiteUpdater.updateDir.getUsableSpace() < release.size + 33554432L) {
                throw new UpdateFailure("storage_full");
            }
            HttpURLConnection connection = AndroidWebsiteUpdater.openConnection(release.url);
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new UpdateFailure("download_error");
                }
                // A content length of -1 means unknown and skips this check; a known length must
                // equal release.size.
                if (connection.getContentLengthLong() >= 0 && connection.getContentLengthLong() != release.size) {
                    throw new UpdateFailure("download_error");
                }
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
                            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
                                throw new UpdateFailure("download_error");
                            }
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            downloaded += read;
                            // Fails as soon as the server sends more bytes than the release
                            // declares, before the excess is written.
                            if (downloaded > release.size) {
                                throw new UpdateFailure("checksum_invalid");
                            }
                            fileOutputStream.write(buffer, 0, read);
                            messageDigest.update(buffer, 0, read);
                            synchronized (androidWebsiteUpdater.lock) {
                                // Capped at 99, so 100 appears only once state is "ready"; 30 MB
                                // of 60 MB gives 50. A zero size never divides here, because any
                                // positive read already exceeded it above.
                                androidWebsiteUpdater.progress = Math.min(99, (int) ((downloaded * 100) / release.size));
                            }
                        }
                    } catch (Throwable th) {
                        // closeFinally closes the stream with the pending throwable, keeping any
                        // close error as suppressed, and the original is rethrown.
                        CloseableKt.closeFinally(fileOutputStream, th);
                        throw th;
                    }
                    fileOutputStream.close();
                } catch (Throwable th) {
                    CloseableKt.closeFinally(inputStream, th);
                    throw th;
                }
                inputStream.close();
                // A short download, like an oversized one, is reported as checksum_invalid.
                if (downloaded != release.size) {
                    throw new UpdateFailure("checksum_invalid");
                }
                byte[] digest = messageDigest.digest();
                String hex = AndroidWebsiteUpdater.Companion.toHex(digest);
                String expectedHash = release.sha256;
                Locale locale = Locale.ROOT;
                // Lowercased with Locale.ROOT so uppercase hex in the release still matches, and
                // locale-specific case rules do not apply.
                String lowerCase = expectedHash.toLowerCase(locale);
                if (!hex.equals(lowerCase)) {
                    throw new UpdateFailure("checksum_invalid");
                }
                // The apk is verified while still under its temporary name, so apkFile only ever
                // holds a file that passed hash and apk checks.
                androidWebsiteUpdater.verifyApk(file, release);
                if (!file.renameTo(androidWebsiteUpdater.apkFile)) {
                    throw new UpdateFailure("download_error");
                }
                // The manifest is written to its own temporary file and renamed after the apk, so
                // a manifestFile on disk implies its apk was already in place.
                File manifestPart = new File(androidWebsiteUpdater.updateDir, "update.json.part");
                String json = AndroidWebsiteUpdater.Companion.toJson(release).toString();
                Charset charset = StandardCharsets.UTF_8;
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
                // State and progress change together under the lock, so a reader never sees
                // "ready" with a partial percentage.
                synchronized (androidWebsiteUpdater.lock) {
                    androidWebsiteUpdater.state = "ready";
                    androidWebsiteUpdater.progress = 100;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including policy rejection and I/O errors, removes both final files
            // before the failure is recorded.
            androidWebsiteUpdater.apkFile.delete();
            androidWebsiteUpdater.manifestFile.delete();
            androidWebsiteUpdater.recordFailure(e);
        } finally {
            file.delete();
            synchronized (androidWebsiteUpdater.lock) {
                // busy is cleared on both success and failure, so another job can start.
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
                try {
                    // A missing file or wrong length fails before any hashing.
                    if (!androidWebsiteUpdater.apkFile.isFile() || androidWebsiteUpdater.apkFile.length() != release.size) {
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
                    String expectedHash = release.sha256;
                    Locale locale = Locale.ROOT;
                    String lowerCase = expectedHash.toLowerCase(locale);
                    if (!hex.equals(lowerCase)) {
                        throw new UpdateFailure("checksum_invalid");
                    }
                    androidWebsiteUpdater.verifyApk(androidWebsiteUpdater.apkFile, release);
                    // On success busy stays set; clearing it is left to the posted task or whoever
                    // runs next.
                    androidWebsiteUpdater.activity.runOnUiThread(new WebsiteCheckTask(androidWebsiteUpdater, 1));
                    return;
                } catch (Exception e) {
                    // Only integrity failures delete the files; other errors, such as a read
                    // failure, keep them. A non-UpdateFailure maps to null, which is never in the
                    // list.
                    if (Arrays.asList("checksum_invalid", "apk_invalid", "signature_invalid").contains(e instanceof UpdateFailure ? ((UpdateFailure) e).message : null)) {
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
