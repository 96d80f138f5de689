/*
 * Runs the updater end to end under Robolectric, as the page uses it. A loopback HTTP server plays
 * the release host, manifests are built as JSON text, and package archive info is faked so the
 * signature and version checks see controlled values. Each test starts the app afresh through
 * AppStart, calls download, install or statusJson, and waits in settle until busy clears. It then
 * checks the reported phase, the error and the files left in the update cache folder. Together the
 * tests cover a good download, starting the installer, restoring a leftover, Play Store installs
 * and the rejection cases.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebsiteUpdaterTest {
    private static final byte[] APK = "an APK of release 1.2.0".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;

    /** Serves the release on this machine; https://updates.example/ is pointed at it. */
    @BeforeClass
    public static void serveRelease() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/downloads/android/", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
        server.start();
        // The JVM accepts only one URL stream handler factory and throws on a second, so it is set
        // in the once-per-class setup. Returning null for other protocols keeps their default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Every https URL goes to the local server on its chosen port with its path and
                // query kept, so the manifest's download URL reaches the handler above.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    private Application app;
    private File updateDir;
    private final Signature appSigner = new Signature("0a1b2c3d");

    /**
     * Produces lower-case hex, two digits per byte, so a SHA-256 gives 64 characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * size and sha256 are computed from APK itself, so an unchanged manifest passes the download
     * checks; tests break it by replacing one field.
     */
    static JSONObject release() throws Exception {
        return new JSONObject()
            .put("schema", 1).put("channel", "android-direct").put("packageName", "com.renremex.mobile")
            .put("version", "1.2.0").put("versionCode", 1002000).put("minSdk", 26)
            .put("abis", new JSONArray().put("arm64-v8a").put("armeabi-v7a"))
            .put("url", "https://updates.example/downloads/android/exampleapp.apk")
            .put("size", APK.length).put("sha256", sha256(APK)).put("notes", "Faster start");
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{signer});
        return signingInfo;
    }

    /** Plays the host's parse of the downloaded archive, at the paths verifyApk reads. */
    private void archiveSignedBy(Signature signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.renremex.mobile";
        archive.versionName = "1.2.0";
        archive.setLongVersionCode(1002000);
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 26;
        archive.signingInfo = signedBy(signer);
        // Registered under both file names, so whichever one is checked yields the same archive.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updateDir, "update.part").getAbsolutePath(), archive);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updateDir, "update.apk").getAbsolutePath(), archive);
    }

    @Before
    public void installFromTheWebsite() {
        app = RuntimeEnvironment.getApplication();
        updateDir = new File(app.getCacheDir(), "exampleapp-update");
        // The installed app and, by default, the downloaded archive share one signer, which a
        // valid update needs; another signer is rejected further down.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.renremex.mobile").signingInfo = signedBy(appSigner);
        archiveSignedBy(appSigner);
    }

    /** The updater the page sees, as MainActivity registers it with its web view. */
    private static AndroidWebsiteUpdater pageUpdater(ActivityController<MainActivity> controller) {
        return (AndroidWebsiteUpdater) shadowOf(controller.get().webView).getJavascriptInterface("AndroidWebsiteUpdater");
    }

    private static JSONObject settle(AndroidWebsiteUpdater updater) throws Exception {
        // Waits up to 20 seconds of wall time, in 10 ms sleeps, for busy to clear. Idling the main
        // looper on each turn runs the tasks posted to the UI thread, such as WebsiteCheckTask.
        for (long deadline = System.nanoTime() + 20_000_000_000L; updater.busy && System.nanoTime() < deadline; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Hitting the deadline while still busy fails here, rather than reading a half-finished
        // status.
        assertFalse(updater.busy);
        return new JSONObject(updater.statusJson());
    }

    @Test
    public void downloadOfAValidReleaseIsReadyToInstall() throws Exception {
        AndroidWebsiteUpdater updater = pageUpdater(AppStart.withWebView("wv-1"));

        updater.download(release().toString());
        JSONObject status = settle(updater);

        assertEquals("ready", status.getString("phase"));
        assertEquals("android-direct", status.getString("channel"));
        assertEquals(100, status.getInt("progress"));
        assertEquals("1.2.0", status.getString("version"));
        assertEquals("Faster start", status.getString("notes"));
        assertEquals("1.1.999", status.getString("installedVersion"));
        // A good download leaves update.apk and update.json behind, and update.json stores the
        // manifest's versionCode.
        assertTrue(new File(updateDir, "update.apk").isFile());
        assertEquals(1002000, new JSONObject(new String(Files.readAllBytes(new File(updateDir, "update.json").toPath()), StandardCharsets.UTF_8)).getLong("versionCode"));
    }

    @Test
    public void installStartsTheSystemInstaller() throws Exception {
        ActivityController<MainActivity> controller = AppStart.withWebView("wv-1");
        AndroidWebsiteUpdater updater = pageUpdater(controller);
        updater.download(release().toString());
        settle(updater);

        updater.install();
        settle(updater);

        // The installer intent is read off the activity that started it, and it carries the
        // FileProvider URI for update.apk.
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.renremex.mobile.fileprovider/update/update.apk", installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Writes the files as an earlier download would have left them, before the app starts.
     */
    private void leave(JSONObject manifest) throws Exception {
        updateDir.mkdirs();
        Files.write(new File(updateDir, "update.apk").toPath(), APK);
        Files.write(new File(updateDir, "update.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startRestoresAValidLeftoverAndDeletesAStaleOne() throws Exception {
        leave(release());
        // Each AppStart.created call builds a new activity and so a new updater, which looks at
        // the leftover when it is constructed.
        assertEquals("ready", new JSONObject(AppStart.created().get().websiteUpdater.statusJson()).getString("phase"));

        // The same files with a manifest at 1.1.999, the installed version the first test reports:
        // the leftover is dropped and both files are deleted.
        leave(release().put("version", "1.1.999").put("versionCode", 1001999));
        assertEquals("idle", new JSONObject(AppStart.created().get().websiteUpdater.statusJson()).getString("phase"));
        assertFalse(new File(updateDir, "update.apk").exists());
        assertFalse(new File(updateDir, "update.json").exists());
    }

    @Test
    public void playStoreInstallReportsStore() throws Exception {
        // Marks the installed app as coming from the Play Store's installer package.
        app.getPackageManager().setInstallerPackageName("com.renremex.mobile", "com.android.vending");

        JSONObject status = new JSONObject(AppStart.created().get().websiteUpdater.statusJson());

        assertEquals("store", status.getString("phase"));
        assertEquals("google-play", status.getString("channel"));
    }

    @Test
    public void damagedOrForeignDownloadsAreRejected() throws Exception {
        AndroidWebsiteUpdater updater = pageUpdater(AppStart.withWebView("wv-1"));

        // The checksum belongs to other bytes, so the download is refused and neither file is
        // kept.
        updater.download(release().put("sha256", sha256(new byte[]{1})).toString());
        JSONObject status = settle(updater);
        assertEquals("error", status.getString("phase"));
        assertEquals("checksum_invalid", status.getString("error"));
        assertFalse(new File(updateDir, "update.apk").exists());
        assertFalse(new File(updateDir, "update.json").exists());

        // A second download on the same updater, this time against an archive from another signer.
        archiveSignedBy(new Signature("0e0f"));
        updater.download(release().toString());
        assertEquals("signature_invalid", settle(updater).getString("error"));
    }

    @Test
    public void manifestIntegersMustBeJsonIntegers() throws Exception {
        AndroidWebsiteUpdater updater = pageUpdater(AppStart.withWebView("wv-1"));

        // Manifest integers must be JSON integers: 1.5 and the string "5" both fail, and so does
        // text that is not JSON.
        updater.download(release().put("versionCode", 1.5).toString());
        JSONObject status = settle(updater);
        assertEquals("error", status.getString("phase"));
        assertEquals("manifest_invalid", status.getString("error"));

        updater.download(release().put("minSdk", "5").toString());
        assertEquals("manifest_invalid", settle(updater).getString("error"));
        updater.download("{");
        assertEquals("manifest_invalid", settle(updater).getString("error"));
    }
}
