/*
 * Decides whether a WebsiteRelease may be offered on this device. validate returns normally only
 * when every check passes, and otherwise throws UpdateFailure with manifest_invalid. The checks
 * run in this order: schema, channel and package, version format and derived code, SDK range, ABI
 * list, a device ABI match, size, digest, notes length, and download URL. versionCodeOf supplies
 * the derived code.
 */
package com.renremex.mobile;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class WebsiteUpdatePolicy {

    public static void validate(
        WebsiteRelease release,
        String packageName,
        int maxSdk,
        List<String> installedAbis
    ) throws UpdateFailure {
        ArrayList abis = release.abis;
        if (release.schema == 1 && release.channel.equals("android-direct") && release.packageName.equals(packageName)) {
            long versionCode = release.versionCode;
            String version = release.version;
            // Major runs from 0 to 9999 and patch from 0 to 999 with no leading zeros, and minor
            // is a single digit, so 1.2.30 matches but 01.2.3 and 1.10.0 do not.
            Pattern versionPattern = Pattern.compile("(0|[1-9][0-9]{0,3})\\.[0-9]\\.(0|[1-9][0-9]{0,2})");
            if (!versionPattern.matcher(version).matches()) {
                throw new UpdateFailure("manifest_invalid");
            }
            long expectedVersionCode = versionCodeOf(version);
            // Rejects 0.0.0 (code 0) and any code above 2100000000, so 2100.0.0 passes but
            // 2100.0.1 (2100000001) does not.
            if (1L > expectedVersionCode || expectedVersionCode >= 2100000001L) {
                throw new UpdateFailure("manifest_invalid");
            }
            int minSdk = release.minSdk;
            // minSdk must lie between 26 and the caller's maxSdk, and the ABI list must be
            // non-empty with no duplicates, which the LinkedHashSet size comparison detects.
            if (
                versionCode == expectedVersionCode &&
                26 <= minSdk &&
                minSdk <= maxSdk &&
                !abis.isEmpty() &&
                new LinkedHashSet<>(abis).size() == abis.size()
            ) {
                // Every listed ABI must be a known Android ABI.
                for (Object obj : abis) {
                    String abi = (String) obj;
                    List knownAbis = Arrays.asList("arm64-v8a", "armeabi-v7a", "x86_64", "x86");
                    if (!knownAbis.contains(abi)) {
                        throw new UpdateFailure("manifest_invalid");
                    }
                }

                // At least one listed ABI must be supported by this device.
                for (Object obj2 : abis) {
                    if (!installedAbis.contains((String) obj2)) {
                        continue;
                    }
                    long size = release.size;
                    // 536870913 is 2^29 + 1, so size must be 1 to 536870912; a failed size, digest
                    // or notes check reaches the break and then the final throw.
                    if (1 <= size && size < 536870913L) {
                        String sha256 = release.sha256;
                        Pattern pattern = Pattern.compile("[a-fA-F0-9]{64}");
                        if (pattern.matcher(sha256).matches() && release.notes.length() <= 8000) {
                            URI uri;
                            try {
                                uri = new URI(release.url);
                            } catch (Exception e) {
                                throw new UpdateFailure("manifest_invalid");
                            }
                            // Requires https on the fixed host with no explicit port (getPort
                            // gives -1 when there is none), and no user info, query or fragment.
                            if (
                                Objects.equals(uri.getScheme(), "https") &&
                                    Objects.equals(uri.getHost(), "updates.example") &&
                                    uri.getPort() == -1 &&
                                    uri.getRawUserInfo() == null &&
                                    uri.getRawQuery() == null &&
                                    uri.getRawFragment() == null
                            ) {
                                String rawPath = uri.getRawPath();
                                // The whole raw path must match: /downloads/android/app_1-2.apk
                                // passes, while /downloads/android/a/b.apk or a percent-encoded
                                // name fails.
                                Pattern compile = Pattern.compile("/downloads/android/[A-Za-z0-9_-]+\\.apk");
                                if (compile.matcher(rawPath).matches()) {
                                    return;
                                }
                            }
                            throw new UpdateFailure("manifest_invalid");
                        }
                    }
                    break;
                }
            }
        }
        throw new UpdateFailure("manifest_invalid");
    }

    // Turns "major.minor.patch" into major * 1000000 + minor * 1000 + patch.
    private static long versionCodeOf(String versionName) {
        // Splits on every dot by hand. validate calls this only after the version regex has
        // matched, so there are exactly three numeric parts. Example: 12.3.45 gives 45 + 3000 +
        // 12000000 = 12003045.
        String separator = ".";
        int index = versionName.indexOf(separator);
        List parts;
        if (index != -1) {
            ArrayList pieces = new ArrayList<>(10);
            parts = pieces;
            int start = 0;
            do {
                pieces.add(versionName.subSequence(start, index).toString());
                start = separator.length() + index;
                index = versionName.indexOf(separator, start);
            } while (index != -1);
            pieces.add(versionName.subSequence(start, versionName.length()).toString());
        } else {
            parts = Collections.singletonList(versionName);
        }
        ArrayList numbers = new ArrayList<>(parts.size());
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            numbers.add(Long.valueOf(Long.parseLong((String) it.next())));
        }
        return ((Number) numbers.get(2)).longValue() +
            (((Number) numbers.get(1)).longValue() * 1000 +
                ((Number) numbers.get(0)).longValue() * 1000000);
    }
}
