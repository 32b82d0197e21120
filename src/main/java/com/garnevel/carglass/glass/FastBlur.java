/*
 * Blurs bitmaps on the CPU by running a separable box blur several times over an int pixel array.
 * blur first shrinks the source to a new bitmap and makes three passes, while blurInPlace keeps
 * the size and makes two. Both methods do nothing in safe mode, where blur returns null. boxBlur
 * is the shared kernel, and both callers run it repeatedly because stacked box passes approximate
 * a Gaussian.
 */
package com.garnevel.carglass.glass;

import android.graphics.Bitmap;

import com.garnevel.carglass.util.CrashLog;

// 降采样 + 盒式模糊（近似高斯）
public final class FastBlur {

    private FastBlur() {}

    /**
     * Returns a new bitmap sized src/downsample, or null. For example, 1080×400 at 4 gives
     * 270×100. When the size is unchanged the result is a copy, so src itself is never blurred.
     */
    public static Bitmap blur(Bitmap src, float radius, float downsample) {
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) return null;
        if (CrashLog.isSafeMode()) return null; // 安全模式跳过模糊
        // Sizes never drop below 1 pixel, so a 3×2 source at factor 4 yields 1×1.
        int w = Math.max(1, Math.round(src.getWidth() / downsample));
        int h = Math.max(1, Math.round(src.getHeight() / downsample));
        Bitmap small = Bitmap.createScaledBitmap(src, w, h, true);
        if (small == src) small = src.copy(Bitmap.Config.ARGB_8888, true);
        if (small == null) return null;

        // The radius is rounded with a floor of 1: 2.4 becomes 2 and 0.3 becomes 1, so at least
        // one real pass always happens.
        int r = Math.max(1, Math.round(radius));
        int[] pix = new int[w * h];
        small.getPixels(pix, 0, w, 0, 0, w, h);
        // Three equal passes approximate a Gaussian more closely than one; each pass allocates its
        // own temporary array.
        boxBlur(pix, w, h, r);
        boxBlur(pix, w, h, r);
        boxBlur(pix, w, h, r);
        small.setPixels(pix, 0, w, 0, 0, w, h);
        return small;
    }

    /** 不降采样原地模糊 */
    public static void blurInPlace(Bitmap bmp, int radius) {
        if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0 || radius < 1) return;
        if (CrashLog.isSafeMode()) return;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pix = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, radius);
        boxBlur(pix, w, h, radius);
        bmp.setPixels(pix, 0, w, 0, 0, w, h);
    }

    /**
     * Runs a horizontal pass from pix into tmp, then a vertical pass from tmp back into pix. Each
     * output is the mean of 2r+1 samples, with out-of-range indices clamped to the edge pixel.
     * With r = 1, div is 3, and pixel 0 averages samples 0, 0 and 1. Each channel, alpha included,
     * is divided separately with integer truncation.
     */
    public static void boxBlur(int[] pix, int w, int h, int radius) {
        if (radius < 1) return;
        int[] tmp = new int[pix.length];
        int div = radius * 2 + 1;

        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int x = -radius; x <= radius; x++) {
                int c = pix[row + clamp(x, 0, w - 1)];
                sa += c >>> 24; sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            for (int x = 0; x < w; x++) {
                tmp[row + x] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                // The running sum drops the sample leaving the window and adds the one entering,
                // so the cost per pixel does not grow with the radius.
                int c0 = pix[row + clamp(x - radius, 0, w - 1)];
                int c1 = pix[row + clamp(x + radius + 1, 0, w - 1)];
                sa += (c1 >>> 24) - (c0 >>> 24);
                sr += ((c1 >> 16) & 0xff) - ((c0 >> 16) & 0xff);
                sg += ((c1 >> 8) & 0xff) - ((c0 >> 8) & 0xff);
                sb += (c1 & 0xff) - (c0 & 0xff);
            }
        }
        for (int x = 0; x < w; x++) {
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int y = -radius; y <= radius; y++) {
                int c = tmp[clamp(y, 0, h - 1) * w + x];
                sa += c >>> 24; sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            for (int y = 0; y < h; y++) {
                pix[y * w + x] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int c0 = tmp[clamp(y - radius, 0, h - 1) * w + x];
                int c1 = tmp[clamp(y + radius + 1, 0, h - 1) * w + x];
                sa += (c1 >>> 24) - (c0 >>> 24);
                sr += ((c1 >> 16) & 0xff) - ((c0 >> 16) & 0xff);
                sg += ((c1 >> 8) & 0xff) - ((c0 >> 8) & 0xff);
                sb += (c1 & 0xff) - (c0 & 0xff);
            }
        }
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }
}
