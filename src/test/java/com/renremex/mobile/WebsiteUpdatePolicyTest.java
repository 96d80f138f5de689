/*
 * Checks WebsiteUpdatePolicy.validate. A release that meets every rule must pass, and the same
 * release with any one field broken must throw UpdateFailure with the message "manifest_invalid".
 * Each release is checked against package com.renremex.mobile, SDK 35 and a device whose only ABI
 * is armeabi-v7a.
 */
package com.renremex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class WebsiteUpdatePolicyTest {
    /**
     * The device has a single ABI, so a release whose abis list lacks armeabi-v7a fails.
     */
    private static final List<String> DEVICE_ABIS = List.of("armeabi-v7a");

    /**
     * Several values sit at the edge of a limit. Size is 536870912 (2^29) and notes are 8000
     * characters; one more of either fails. versionCode 12003456 equals 12*1000000 + 3*1000 + 456
     * for version 12.3.456, and 12003457 fails.
     */
    private static Map<String, Object> valid() {
        Map<String, Object> release = new HashMap<>();
        release.put("schema", 1);
        release.put("channel", "android-direct");
        release.put("packageName", "com.renremex.mobile");
        release.put("version", "12.3.456");
        release.put("versionCode", 12003456L);
        release.put("minSdk", 26);
        release.put("abis", List.of("arm64-v8a", "armeabi-v7a"));
        release.put("url", "https://updates.example/downloads/android/exampleapp_12-3.apk");
        release.put("size", 536870912L);
        release.put("sha256", "AB".repeat(32));
        release.put("notes", "n".repeat(8000));
        return release;
    }

    /**
     * The casts fix the map's types: versionCode and size must be Long, and schema and minSdk
     * Integer. Any other boxed type throws ClassCastException, not UpdateFailure.
     */
    private static void validate(Map<String, Object> r) throws UpdateFailure {
        WebsiteUpdatePolicy.validate(new WebsiteRelease((int) r.get("schema"), (String) r.get("channel"), (String) r.get("packageName"),
            (String) r.get("version"), (long) r.get("versionCode"), (int) r.get("minSdk"), new ArrayList<>((List<?>) r.get("abis")),
            (String) r.get("url"), (long) r.get("size"), (String) r.get("sha256"), (String) r.get("notes")), "com.renremex.mobile", 35, DEVICE_ABIS);
    }

    private static void rejects(String field, Object value) {
        // Each case starts from a fresh valid map, so only the one named field is wrong. The
        // assertion message shows field=value.
        Map<String, Object> release = valid();
        release.put(field, value);
        assertEquals(field + "=" + value, "manifest_invalid", assertThrows(UpdateFailure.class, () -> validate(release)).message);
    }

    @Test
    public void releaseMustMeetEveryRule() throws Exception {
        validate(valid());

        rejects("schema", 2);
        rejects("channel", "google-play");
        rejects("packageName", "com.example.other");
        rejects("version", "1.10.0");
        rejects("version", "01.2.3");
        rejects("version", "1.2");
        rejects("versionCode", 12003457L);
        Map<String, Object> zero = valid();
        zero.put("version", "0.0.0");
        zero.put("versionCode", 0L);
        // Even a matching pair of version and code is refused at 0.0.0. Here any UpdateFailure
        // passes, because its message is not checked.
        assertThrows(UpdateFailure.class, () -> validate(zero));
        // 25 fails, and so does 36, which is above the device's SDK 35.
        rejects("minSdk", 25);
        rejects("minSdk", 36);
        // These abis lists fail: an empty list, an unknown ABI, a duplicate, and a list with no
        // ABI the device has.
        rejects("abis", List.of());
        rejects("abis", List.of("armeabi-v7a", "mips"));
        rejects("abis", List.of("armeabi-v7a", "armeabi-v7a"));
        rejects("abis", List.of("x86_64"));
        rejects("size", 0L);
        rejects("size", 536870913L);
        rejects("sha256", "ab".repeat(31) + "a");
        rejects("sha256", "g".repeat(64));
        rejects("notes", "n".repeat(8001));
        // A url fails when it uses http, another host, an explicit port, a query, a nested path, a
        // percent-escape or a suffix other than .apk.
        rejects("url", "http://updates.example/downloads/android/exampleapp.apk");
        rejects("url", "https://downloads.example/downloads/android/exampleapp.apk");
        rejects("url", "https://updates.example:443/downloads/android/exampleapp.apk");
        rejects("url", "https://updates.example/downloads/android/exampleapp.apk?v=2");
        rejects("url", "https://updates.example/downloads/android/a/b.apk");
        rejects("url", "https://updates.example/downloads/android/example%41pp.apk");
        rejects("url", "https://updates.example/downloads/android/exampleapp.zip");
    }
}
