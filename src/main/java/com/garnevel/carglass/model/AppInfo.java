package com.garnevel.carglass.model;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * App drawer data model. Icons are loaded lazily from PackageManager on first request.
 */
public class AppInfo {
    /** Virtual phone entry with its own label and icon (not resolved through PackageManager). */
    public boolean isPhoneApp;
    public CharSequence label;
    public String packageName;
    public String className;
    public ComponentName component;
    public boolean isSystem;
    /** Lower-cased label + " " + package name, used for sorting and search. */
    public String sortKey;

    // Lazily loaded icon, cached until dropIcon().
    private Drawable icon;
    /**
     * Set before the lookup, so a failed lookup returns null without retrying until dropIcon()
     * clears it.
     */
    private boolean iconLoaded;
    private Drawable phoneIcon;
    private CharSequence phoneLabel;

    public AppInfo(CharSequence label, String packageName, String className) {
        this.label = label != null ? label : "";
        this.packageName = packageName;
        this.className = className;
        if (packageName != null && className != null) {
            this.component = new ComponentName(packageName, className);
        }
        // Example: label "Maps" and package "a.b" give the key "maps a.b".
        this.sortKey = (this.label.toString() + " " + packageName).toLowerCase();
    }

    /** Builds a phone entry; an empty label falls back to the package name. */
    public static AppInfo phoneApp(String packageName, CharSequence label, Drawable icon) {
        CharSequence visibleLabel = label != null && label.length() > 0
                ? label
                : packageName;
        AppInfo info = new AppInfo(visibleLabel, packageName, null);
        info.isPhoneApp = true;
        info.phoneLabel = info.label;
        info.phoneIcon = icon;
        info.sortKey = (info.label.toString() + " " + packageName).toLowerCase();
        return info;
    }

    /** Releases the cached icon; it is reloaded on the next getIcon call. */
    public void dropIcon() {
        icon = null;
        iconLoaded = false;
    }

    /**
     * Phone entries return their fixed icon. Others try the activity icon, then the application
     * icon if that throws, and cache the result, null included.
     */
    public Drawable getIcon(PackageManager pm) {
        if (isPhoneApp) return phoneIcon;
        if (!iconLoaded) {
            iconLoaded = true;
            try {
                icon = pm.getActivityIcon(component);
            } catch (Exception e) {
                try {
                    icon = pm.getApplicationIcon(packageName);
                } catch (Exception ignore) {
                    icon = null;
                }
            }
        }
        return icon;
    }

    /**
     * For regular apps this only reflects an icon already loaded by getIcon, so it is false before
     * the first call.
     */
    public boolean hasIcon() {
        return isPhoneApp ? phoneIcon != null : icon != null;
    }

    /**
     * Null for regular apps; only phoneApp() sets it.
     */
    public CharSequence phoneLabelOrNull() {
        return phoneLabel;
    }
}
