package com.garnevel.carglass.model;

import java.util.List;

/**
 * One installable app in the market list.
 * {@link #downloadUrl} is the ready absolute URL; when it is empty the URL is resolved
 * via {@code base + /download.php?id=id}.
 */
public final class MarketApp {
    public int id;
    public String name = "";
    public String pkg = "";
    public int versionCode;
    public String version = "";
    public long size;
    public String description = "";
    public int downloads;
    public long updatedAt;
    public int forceUpdate;
    public String iconUrl = "";
    /** Absolute download URL; empty = resolve via download.php?id. */
    public String downloadUrl = "";
    public boolean hasHistory;
    /** Other versions of this app; {@link #version} is the current one. */
    public List<Version> history;

    /** The direct download URL, falling back to the download.php endpoint. */
    public String resolveDownloadUrl(String base) {
        // A null or empty downloadUrl falls through to the endpoint: base "B" and id 42 give
        // "B/download.php?id=42". base is used as given, so a trailing slash yields a double
        // slash.
        if (downloadUrl != null && downloadUrl.length() > 0) return downloadUrl;
        return base + "/download.php?id=" + id;
    }

    /** One version entry of an app. */
    public static final class Version {
        public String version = "";
        public int versionCode;
        public long size;
        public long updatedAt;
        public boolean latest;
        /** Absolute download URL; empty = resolve via download.php?id. */
        public String downloadUrl = "";
        public int id;

        /** The direct download URL, falling back to the download.php endpoint. */
        public String resolveDownloadUrl(String base) {
            // Same rule as MarketApp.resolveDownloadUrl, using this version's own id.
            if (downloadUrl != null && downloadUrl.length() > 0) return downloadUrl;
            return base + "/download.php?id=" + id;
        }
    }
}
