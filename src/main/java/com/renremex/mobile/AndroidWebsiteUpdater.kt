/*
 * Runs in-app updates for a directly installed build and exposes them to a web page through
 * JavascriptInterface methods. A JSON manifest is parsed into a WebsiteRelease, and the work is
 * queued on one background thread as an UpdateDownloadTask. verifyApk checks a downloaded archive
 * against the installed package. A manifest and APK left in the cache directory are restored as a
 * ready update when the object is built. The state, busy, progress, errorCode and pendingRelease
 * fields are shared between the bridge thread and the executor, and the bridge methods and
 * recordFailure change them only while holding lock.
 */
package com.renremex.mobile

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

internal class AndroidWebsiteUpdater(@JvmField val activity: Activity) {
    @JvmField val lock = Any()
    /**
     * With a single thread, queued download and install tasks run one after another in submission
     * order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @JvmField val updateDir = File(activity.cacheDir, "exampleapp-update")
    @JvmField val apkFile = File(updateDir, "update.apk")
    @JvmField val manifestFile = File(updateDir, "update.json")

    /**
     * The shown code sets idle, ready, downloading and error; statusJson reports this value as the
     * phase.
     */
    @JvmField var state = "idle"
    @JvmField var busy = false
    @JvmField var progress = 0
    private var errorCode = ""
    private var pendingRelease: WebsiteRelease? = null

    init {
        restorePendingUpdate()
    }

    /**
     * Only direct installs restore. If the manifest is over 65536 bytes or either file is missing,
     * the method returns and leaves the files alone. A manifest that fails to parse deletes both
     * files, so a damaged cache is not retried on the next start.
     */
    private fun restorePendingUpdate() {
        val release = try {
            if (installerChannel() != "android-direct" ||
                !manifestFile.isFile ||
                manifestFile.length() > 64 * 1024L ||
                !apkFile.isFile
            ) return
            parseRelease(JSONObject(manifestFile.readText()))
        } catch (e: Exception) {
            manifestFile.delete(); apkFile.delete(); return
        }
        try {
            WebsiteUpdatePolicy.validate(
                release,
                activity.packageName,
                Build.VERSION.SDK_INT,
                Build.SUPPORTED_ABIS.toList()
            )
            val installedVersionCode = getVersionCode(getInstalledPackageInfo())
            // A release that is not newer is discarded, e.g. versionCode 5 with 5 installed. So is
            // a cached APK whose length differs from the declared size.
            if (release.versionCode <= installedVersionCode || apkFile.length() != release.size) {
                manifestFile.delete(); apkFile.delete(); return
            }
        } catch (e: Exception) {
            manifestFile.delete(); apkFile.delete(); return
        }
        pendingRelease = release
        state = "ready"
        progress = 100
    }

    @JavascriptInterface
    fun statusJson(): String = synchronized(lock) {
        JSONObject().apply {
            // Play installs always report the phase store, whatever the internal state is.
            put("phase", if (installerChannel() == "google-play") "store" else state)
            put("channel", installerChannel())
            put("installedVersion", getInstalledPackageInfo().versionName ?: "1.1.999")
            put("installedVersionCode", getVersionCode(getInstalledPackageInfo()))
            put("progress", progress)
            put("error", errorCode)
            pendingRelease?.let {
                put("version", it.version)
                put("notes", it.notes)
            }
        }.toString()
    }

    /** Does nothing while busy; a manifest that does not parse is recorded as manifest_invalid. */
    @JavascriptInterface
    fun download(manifestJson: String) {
        // The busy check and the reset happen under one hold of the lock, so two concurrent calls
        // cannot both queue a task.
        val release = synchronized(lock) {
            if (busy) return
            val parsed = try {
                parseRelease(JSONObject(manifestJson))
            } catch (e: Exception) {
                // An UpdateFailure keeps its own code, while any other exception, such as a
                // missing key from JSONObject, becomes manifest_invalid. recordFailure takes lock
                // again, which works because JVM monitors are reentrant.
                recordFailure(e as? UpdateFailure ?: UpdateFailure("manifest_invalid")); return
            }
            pendingRelease = parsed
            state = "downloading"
            progress = 0
            errorCode = ""
            busy = true
            parsed
        }
        executor.execute(UpdateDownloadTask(this, release, 0))
    }

    /** Installs only a ready download, and only while nothing else runs. */
    @JavascriptInterface
    fun install() {
        val release = synchronized(lock) {
            if (state != "ready" || busy) return
            busy = true
            pendingRelease
        }
        // This is the same task type as download uses, told apart only by the last argument: 1
        // here and 0 there.
        executor.execute(UpdateDownloadTask(this, release, 1))
    }

    /**
     * Signals failure by throwing UpdateFailure. It throws apk_invalid if the archive cannot be
     * read, its package, version name or code differ from the manifest, it is not newer than the
     * installed app, it needs a higher SDK or it is debuggable. It throws signature_invalid if its
     * signer digests are not exactly the installed set.
     */
    fun verifyApk(file: File, release: WebsiteRelease) {
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val archive = activity.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw UpdateFailure("apk_invalid")
        val installed = getInstalledPackageInfo()
        val installedVersionCode = getVersionCode(installed)
        val installedSignatures = getSignatureDigests(installed)
        val archiveSignatures = getSignatureDigests(archive)
        if (archive.packageName != release.packageName || archive.versionName != release.version ||
            getVersionCode(archive) != release.versionCode || getVersionCode(archive) <= installedVersionCode
        ) throw UpdateFailure("apk_invalid")
        // An empty installed set is rejected too; otherwise two empty sets would compare equal.
        if (installedSignatures.isEmpty() || archiveSignatures != installedSignatures) {
            throw UpdateFailure("signature_invalid")
        }
        // A missing applicationInfo yields Int.MAX_VALUE as minSdk, which always fails this check.
        if ((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT ||
            ((archive.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        ) throw UpdateFailure("apk_invalid")
    }

    /**
     * An exception that is not an UpdateFailure, or an UpdateFailure with a null message, is
     * reported as network_error.
     */
    fun recordFailure(error: Exception) { synchronized(lock) { state = "error"; errorCode = (error as? UpdateFailure)?.message ?: "network_error" } }

    private fun installerChannel(): String =
        if (activity.packageManager.getInstallerPackageName(activity.packageName) == "com.android.vending") "google-play" else "android-direct"

    @Suppress("DEPRECATION")
    private fun getInstalledPackageInfo(): PackageInfo = activity.packageManager.getPackageInfo(
        activity.packageName,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
    )

    companion object {
        @Suppress("DEPRECATION")
        private fun getVersionCode(info: PackageInfo): Long =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

        private fun getSignatureDigests(info: PackageInfo): Set<String> {
            @Suppress("DEPRECATION")
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
            // Each signer certificate is hashed with SHA-256 and hex-encoded, and collecting them
            // into a set makes order and duplicates irrelevant to the comparison.
            return signatures.orEmpty().map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }.toSet()
        }

        // Formatting a signed byte with %02x gives two lowercase hex digits, e.g. -1 becomes ff.
        fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
        @JvmStatic fun openConnection(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx response reaches the caller as it is. Timeouts
            // are 15 s to connect and 30 s per read.
            instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 30_000
            useCaches = false; setRequestProperty("Cache-Control", "no-cache")
            // Asks the server for an uncompressed body.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("User-Agent", "ExampleApp-Android/1.1.999")
        }

        // Writes exactly the keys parseRelease reads, so its output can be parsed back by it.
        fun toJson(release: WebsiteRelease) = JSONObject().apply {
            put("schema", release.schema); put("channel", release.channel); put("packageName", release.packageName)
            put("version", release.version); put("versionCode", release.versionCode); put("minSdk", release.minSdk)
            put("abis", JSONArray(release.abis)); put("url", release.url); put("size", release.size)
            put("sha256", release.sha256); put("notes", release.notes)
        }

        private fun parseRelease(json: JSONObject): WebsiteRelease {
            // A missing key throws JSONException from JSONObject; a wrong type or an out-of-range
            // number throws UpdateFailure with manifest_invalid.
            val abiArray = json.getJSONArray("abis")
            return WebsiteRelease(
                json.getLongField("schema").also { if (it !in 0..Int.MAX_VALUE.toLong()) throw UpdateFailure("manifest_invalid") }.toInt(),
                json.getStringField("channel"),
                json.getStringField("packageName"),
                json.getStringField("version"),
                json.getLongField("versionCode"),
                json.getLongField("minSdk").also { if (it !in 0..Int.MAX_VALUE.toLong()) throw UpdateFailure("manifest_invalid") }.toInt(),
                ArrayList(List(abiArray.length()) { index -> abiArray.get(index) as? String ?: throw UpdateFailure("manifest_invalid") }),
                json.getStringField("url"), json.getLongField("size"),
                json.getStringField("sha256"), json.getStringField("notes")
            )
        }

        private fun JSONObject.getLongField(name: String): Long = get(name).let {
            // Only integral JSON numbers pass: 1.0 parses as a Double and is rejected, as is a
            // quoted "5".
            if (it is Int || it is Long) (it as Number).toLong() else throw UpdateFailure("manifest_invalid")
        }

        private fun JSONObject.getStringField(name: String): String =
            get(name) as? String ?: throw UpdateFailure("manifest_invalid")
    }
}
