package com.garnevel.carglass.glass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;

/** All adjustable parameters. Persisted to SharedPreferences. */
public class GlassConfig {

    // Performance tiers: 0=LOW, 1=MEDIUM, 2=HIGH.
    public static final int PERF_LOW = 0;
    public static final int PERF_MEDIUM = 1;
    public static final int PERF_HIGH = 2;

    /**
     * Renaming this file name leaves earlier saved settings unread.
     */
    private static final String PREFS = "glass_config";

    /**
     * A single process-wide instance. Only the first Context passed to get() is used for loading.
     */
    private static GlassConfig sInstance;

    // Blur: higher downsample is faster but blurrier; radius is the blur strength at the downsampled resolution.
    public float downsample = 6.0f;
    /**
     * The blur spread in full-resolution px is blurRadius × downsample. For example, 8 × 6 = 48.
     */
    public float blurRadius = 8.0f;
    // Tint: the lower the alpha, the more the background shows through.
    public float tintAlpha = 0.14f;
    public int tintColor = 0xFFFFFFFF;
    // Refraction strength.
    public float refraction = 1.12f;
    // Specular highlight strength.
    public float specular = 0.60f;
    // Frame border brightness.
    public float border = 0.50f;
    // Edge chromatic-dispersion strength.
    public float dispersion = 0.40f;
    // Saturation after blur, 1=none, >1 blur backdrop becomes more vivid.
    public float saturation = 1.20f;
    // Drop shadow strength, 0=none, 1=strongest.
    public float shadow = 0.6f;
    // Animated flow effect.
    public boolean flowAnimation = true;
    // Whether to enable edge refraction (lens effect).
    public boolean edgeRefraction = true;
    /** Liquid edge effect. On by default; off in the LOW and MEDIUM tiers. */
    public boolean liquidEdge = true;

    // Performance tier (PERF_LOW, PERF_MEDIUM or PERF_HIGH).
    public int perfLevel = PERF_HIGH;

    private GlassConfig() {
    }

    /** Heuristically estimate default performance tier by device archetype / screen pixels, to protect i.MX6 and other old SoCs. */
    public static int defaultTier(android.content.Context ctx) {
        try {
            int pw = ctx.getResources().getDisplayMetrics().widthPixels;
            int ph = ctx.getResources().getDisplayMetrics().heightPixels;
            // 1280×720 = 921,600 stays under the threshold, while 1920×1080 = 2,073,600 forces
            // LOW.
            long pixels = (long) pw * (long) ph;
            int cores = Runtime.getRuntime().availableProcessors();
            // The whole string is lowercased with Locale.US so that matching does not depend on
            // the device locale.
            String hw = (Build.HARDWARE + " " + Build.BOARD + " " + Build.DEVICE
                    + " " + Build.PRODUCT + " " + cpuHardwareLine()).toLowerCase(java.util.Locale.US);
            // Plain substring matching. A hit in any of the concatenated fields counts.
            boolean weakSoC = hw.contains("imx6") || hw.contains("imx5") || hw.contains("freescale")
                    || hw.contains("sabresd") || hw.contains("allwinner") || hw.contains("sunxi")
                    || hw.contains("rk30") || hw.contains("rk31") || hw.contains("mt65")
                    || hw.contains("msm8x") || hw.contains("cortex-a7") || hw.contains("cortex-a9");
            // Force LOW on weak SoCs, high pixel counts (1.3M and up), few cores,
            // or systems with insufficient RAM/heap; otherwise MEDIUM.
            boolean lowRam = totalRamMb() <= 1536;
            boolean lowHeap = heapLimitMb() <= 96;
            // This heuristic returns only LOW or MEDIUM, never HIGH.
            boolean low = weakSoC || pixels >= 1_300_000L || cores <= 2 || lowRam || lowHeap;
            return low ? PERF_LOW : PERF_MEDIUM;
        } catch (Throwable t) {
            // Any failure during detection falls back to MEDIUM.
            return PERF_MEDIUM;
        }
    }

    /** read the Hardware/model name line from /proc/cpuinfo (reads at most 64 lines). */
    private static String cpuHardwareLine() {
        java.io.BufferedReader br = null;
        try {
            br = new java.io.BufferedReader(new java.io.FileReader("/proc/cpuinfo"));
            String line;
            int limit = 0;
            // readLine runs before the counter check, so at most 64 lines are examined.
            while ((line = br.readLine()) != null && limit++ < 64) {
                String l = line.toLowerCase(java.util.Locale.US);
                // The first matching line is returned, already lowercased.
                if (l.startsWith("hardware") || l.startsWith("model name")) return l;
            }
        } catch (Throwable ignored) {
            // /proc/cpuinfo unreadable; CPU name falls back to an empty string.
        } finally {
            // Close failures are swallowed so they cannot hide the result.
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
        }
        // The empty string adds no markers to the weak-SoC match.
        return "";
    }

    /** Physical memory (MB) from /proc/meminfo. */
    private static long totalRamMb() {
        java.io.BufferedReader br = null;
        try {
            br = new java.io.BufferedReader(new java.io.FileReader("/proc/meminfo"));
            String line;
            int limit = 0;
            while ((line = br.readLine()) != null && limit++ < 16) {
                if (line.startsWith("MemTotal")) {
                    // line like "MemTotal:        1523456 kB"
                    String[] parts = line.split("\\s+");
                    for (int i = 1; i < parts.length; i++) {
                        if (parts[i].length() > 0 && Character.isDigit(parts[i].charAt(0))) {
                            // Integer division: 1523456 / 1024 = 1487 MB, which counts as lowRam.
                            // A parse failure is caught and returns the fallback.
                            return Long.parseLong(parts[i]) / 1024L;   // kB -> MB
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // conservative fallback: unknown RAM treated as large to avoid mis-forcing LOW.
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
        }
        // 4096 is above the 1536 MB threshold, so unknown RAM never forces LOW.
        return 4096;
    }

    /** App-visible max heap (MB). */
    private static long heapLimitMb() {
        // maxMemory is in bytes. For example, 100,663,296 / 1,048,576 = 96 MB, which counts as
        // lowHeap.
        try { return Runtime.getRuntime().maxMemory() / (1024L * 1024L); }
        catch (Throwable ignored) { return 512; }
    }

    /** Apply a tier's parameter bundle. LOW is safe for old devices (high downsample + no edge refraction). */
    public void applyPerf(int level) {
        // Only the listed fields change. tintColor, border and saturation are kept. Nothing is
        // persisted until save() is called.
        perfLevel = level;
        if (level == PERF_LOW) {
            downsample = 12.0f;
            blurRadius = 5.0f;
            tintAlpha = 0.10f;
            refraction = 1.00f;
            dispersion = 0.0f;
            edgeRefraction = false;
            liquidEdge = false;
            flowAnimation = false;
            specular = 0.30f;
            shadow = 0.25f;
        } else if (level == PERF_MEDIUM) {   // MEDIUM
            downsample = 10.0f;
            blurRadius = 6.0f;
            tintAlpha = 0.14f;
            refraction = 1.02f;
            dispersion = 0.06f;
            edgeRefraction = true;
            liquidEdge = false;
            flowAnimation = false;
            specular = 0.36f;
            shadow = 0.28f;
        } else {
            // HIGH: all effects enabled.
            downsample = 8.0f;
            blurRadius = 7.0f;
            tintAlpha = 0.17f;
            refraction = 1.05f;
            dispersion = 0.12f;
            edgeRefraction = true;
            liquidEdge = true;
            flowAnimation = true;
            specular = 0.42f;
            shadow = 0.30f;
        }
    }

    /** Effective blur pixel radius = radius * downsample (larger downsample spreads the same radius wider). */
    public float effectiveBlurPx() {
        return blurRadius * downsample;
    }

    public static GlassConfig get(Context ctx) {
        // Created and loaded once. Later calls ignore their Context.
        if (sInstance == null) {
            sInstance = new GlassConfig();
            sInstance.load(ctx);
        }
        return sInstance;
    }

    public void load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        downsample = sp.getFloat("downsample", downsample);
        blurRadius = sp.getFloat("blurRadius", blurRadius);
        tintAlpha = sp.getFloat("tintAlpha", tintAlpha);
        tintColor = sp.getInt("tintColor", tintColor);
        refraction = sp.getFloat("refraction", refraction);
        specular = sp.getFloat("specular", specular);
        border = sp.getFloat("border", border);
        dispersion = sp.getFloat("dispersion", dispersion);
        saturation = sp.getFloat("saturation", saturation);
        shadow = sp.getFloat("shadow", shadow);
        flowAnimation = sp.getBoolean("flowAnimation", flowAnimation);
        edgeRefraction = sp.getBoolean("edgeRefraction", edgeRefraction);
        liquidEdge = sp.getBoolean("liquidEdge", liquidEdge);
        // The MEDIUM default only matters briefly, because a missing key is replaced by the
        // detected tier below.
        perfLevel = sp.getInt("perfLevel", GlassConfig.PERF_MEDIUM);
        // First run (no recorded performance level): auto-detect by device and apply matching defaults.
        if (!sp.contains("perfLevel")) {
            applyPerf(GlassConfig.defaultTier(ctx));
        }
    }

    public void save(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply() writes asynchronously. Values are visible to this process at once, but may not
        // be on disk yet.
        sp.edit()
                .putFloat("downsample", downsample)
                .putFloat("blurRadius", blurRadius)
                .putFloat("tintAlpha", tintAlpha)
                .putInt("tintColor", tintColor)
                .putFloat("refraction", refraction)
                .putFloat("specular", specular)
                .putFloat("border", border)
                .putFloat("dispersion", dispersion)
                .putFloat("saturation", saturation)
                .putFloat("shadow", shadow)
                .putBoolean("flowAnimation", flowAnimation)
                .putBoolean("edgeRefraction", edgeRefraction)
                .putBoolean("liquidEdge", liquidEdge)
                .putInt("perfLevel", perfLevel)
                .apply();
    }
}
