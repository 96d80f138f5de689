/*
 * Holds one release entry of the website update manifest in eleven final fields. Equality, the
 * hash and a readable string are built over all eleven fields in declaration order.
 * WebsiteUpdatePolicy.validate checks the contents.
 */
package com.renremex.mobile;

import java.util.ArrayList;

public final class WebsiteRelease {

    public final int schema;
    public final String channel;
    public final String packageName;
    public final String version;
    /**
     * validate requires this to equal the code derived from version, for example 2003015 for
     * 2.3.15.
     */
    public final long versionCode;
    public final int minSdk;
    public final ArrayList abis;
    public final String url;
    /**
     * validate accepts only values from 1 to 536870912.
     */
    public final long size;
    /**
     * validate requires exactly 64 hexadecimal characters, in either case.
     */
    public final String sha256;
    public final String notes;

    public WebsiteRelease(int schema, String channel, String packageName, String version, long versionCode, int minSdk,
                          ArrayList abis, String url, long size, String sha256, String notes) {
        this.schema = schema;
        this.channel = channel;
        this.packageName = packageName;
        this.version = version;
        this.versionCode = versionCode;
        this.minSdk = minSdk;
        this.abis = abis;
        this.url = url;
        this.size = size;
        this.sha256 = sha256;
        this.notes = notes;
    }

    @Override
    public final boolean equals(Object obj) {
        // Reference fields are compared by calling equals on this object's values, so all of them
        // must be non-null; abis is compared element by element in order.
        if (this == obj) return true;
        if (!(obj instanceof WebsiteRelease)) return false;
        WebsiteRelease websiteRelease = (WebsiteRelease) obj;
        if (schema != websiteRelease.schema) return false;
        if (!channel.equals(websiteRelease.channel)) return false;
        if (!packageName.equals(websiteRelease.packageName)) return false;
        if (!version.equals(websiteRelease.version)) return false;
        if (versionCode != websiteRelease.versionCode) return false;
        if (minSdk != websiteRelease.minSdk) return false;
        if (!abis.equals(websiteRelease.abis)) return false;
        if (!url.equals(websiteRelease.url)) return false;
        if (size != websiteRelease.size) return false;
        if (!sha256.equals(websiteRelease.sha256)) return false;
        if (!notes.equals(websiteRelease.notes)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order as h = h * 31 + field hash, starting with h =
        // schema, so equal objects give equal hashes; int overflow wraps silently.
        return notes.hashCode() + (sha256.hashCode() + (Long.hashCode(size) + (url.hashCode() + (abis.hashCode() + (Integer.hashCode(minSdk) + (Long.hashCode(versionCode) + (version.hashCode() + (packageName.hashCode() + (channel.hashCode() + Integer.hashCode(schema) * 31) * 31) * 31) * 31) * 31) * 31) * 31) * 31) * 31) * 31;
    }

    @Override
    public final String toString() {
        return "WebsiteRelease(schema=" + schema + ", channel=" + channel + ", packageName=" + packageName + ", version=" + version + ", versionCode=" + versionCode + ", minSdk=" + minSdk + ", abis=" + abis + ", url=" + url + ", size=" + size + ", sha256=" + sha256 + ", notes=" + notes + ")";
    }
}
