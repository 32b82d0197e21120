/*
 * A custom View that holds one wallpaper bitmap and draws it center-cropped to fill its bounds,
 * painting a solid dark color when it holds none. The bitmap is decoded either from one of the
 * RES_IDS drawables or from a file path; a custom path that cannot be decoded falls back to the
 * built-in image at the last used index. When setWallpaperIndex, setCustomPath or clear replaces
 * the bitmap, the previous one is recycled and a scaled-down copy (or null) is handed to
 * PlainGlass.Backdrop, so the backdrop follows what is drawn. Static helpers decode power-of-two
 * downsampled thumbnails, and renderToBitmap repeats the onDraw crop offscreen.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.garnevel.carglass.glass.PlainGlass;
import com.jalbevo.link.R;

public class WallpaperView extends View {

    /**
     * Order matters: setWallpaperIndex and decodeBuiltinThumb address this array by position, so
     * valid indices run from 0 to 3.
     */
    public static final int[] RES_IDS = {
            R.drawable.wallpaper_1,
            R.drawable.wallpaper_2,
            R.drawable.wallpaper_3,
            R.drawable.wallpaper_4
    };

    /**
     * FILTER_BITMAP_FLAG gives smoothed sampling when the crop rectangle is scaled into the
     * destination.
     */
    private final Paint     mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangles filled by computeCenterCrop and read by drawBitmap; renderToBitmap
     * overwrites them with offscreen sizes until the next onDraw recomputes them.
     */
    private final Rect      mSrc   = new Rect();
    private final Rect      mDst   = new Rect();
    private Bitmap          mBitmap;
    /**
     * -1 means no built-in wallpaper has been loaded; clear sets it, and reloadBuiltIn sets it
     * briefly to force a fresh decode.
     */
    private int             mIndex = -1;
    private String          mCustomPath;
    /**
     * True only while mBitmap was decoded from mCustomPath; any built-in load resets it.
     */
    private boolean         mCustomActive;

    public WallpaperView(Context ctx)                              { super(ctx); }
    public WallpaperView(Context ctx, AttributeSet a)               { super(ctx, a); }
    public WallpaperView(Context ctx, AttributeSet a, int d)        { super(ctx, a, d); }

    // ============================================================
    // 壁纸索引操作
    // ============================================================

    public void setWallpaperIndex(int index) {
        // Out-of-range indices are clamped rather than rejected, e.g. -3 becomes 0 and 9 becomes
        // 3.
        if (index < 0) index = 0;
        if (index >= RES_IDS.length) index = RES_IDS.length - 1;
        // Skips decoding only when the same built-in image is already held and live; a custom
        // image at the same index still forces a reload because mCustomActive is true.
        if (mIndex == index && mBitmap != null && !mBitmap.isRecycled() && !mCustomActive) return;
        mIndex = index;
        mCustomActive = false;
        mCustomPath = null;
        Bitmap old = mBitmap;
        try {
            // On OutOfMemoryError the view holds no bitmap and draws the fallback color, and the
            // old bitmap is still recycled below.
            mBitmap = BitmapFactory.decodeResource(getResources(), RES_IDS[index]);
        } catch (OutOfMemoryError e) {
            mBitmap = null;
        }
        // The identity check keeps the bitmap that was just assigned from being recycled.
        if (old != null && old != mBitmap && !old.isRecycled()) old.recycle();
        // Null is published too, so a failed decode clears the glass backdrop instead of leaving
        // the previous image.
        publishBackdrop(mBitmap);
        invalidate();
    }

    public int getWallpaperIndex() { return mIndex; }

    public Bitmap getCurrentBitmap() {
        // Returns null rather than a recycled bitmap; the object stays owned by this view and a
        // later change will recycle it.
        return (mBitmap != null && !mBitmap.isRecycled()) ? mBitmap : null;
    }

    /** 清除当前壁纸及所有状态。 */
    public void clear() {
        Bitmap old = mBitmap;
        mBitmap = null;
        mIndex = -1;
        mCustomActive = false;
        mCustomPath = null;
        // The field is cleared before recycling, so mBitmap never points at a recycled bitmap.
        if (old != null && !old.isRecycled()) old.recycle();
        publishBackdrop(null);
        invalidate();
    }

    // ============================================================
    // 自定义壁纸管理
    // ============================================================

    /**
     * 从文件路径加载自定义壁纸，替换当前壁纸显示。
     * 如果加载失败，恢复到内置壁纸。返回 true 表示加载成功。
     */
    public boolean setCustomPath(String path) {
        // The flag is cleared first so that no failure path can leave it true.
        mCustomActive = false;
        // Stored before decoding, but each failure path calls reloadBuiltIn, which nulls it again,
        // so getCustomPath returns a path only after a successful load.
        mCustomPath = path;
        if (path == null || path.length() == 0) {
            reloadBuiltIn();
            return false;
        }
        Bitmap bmp = null;
        try {
            bmp = decodeFileSampled(path);
        } catch (Throwable ignore) {
        }
        if (bmp == null) {
            reloadBuiltIn();
            return false;
        }
        // swap recycles the previous bitmap and republishes the backdrop; mIndex is left alone so
        // reloadBuiltIn can later return to the same built-in image.
        swap(bmp);
        mCustomActive = true;
        invalidate();
        return true;
    }

    /** 恢复到内置壁纸（清除自定义壁纸状态）。 */
    public void reloadBuiltIn() {
        mCustomActive = false;
        mCustomPath = null;
        // Falls back to index 0 when nothing has been loaded yet.
        int idx = (mIndex >= 0) ? mIndex : 0;
        // Resetting to -1 defeats the early return in setWallpaperIndex, which would otherwise
        // keep a custom bitmap at the same index now that mCustomActive is false.
        mIndex = -1;
        setWallpaperIndex(idx);
    }

    public boolean isCustomActive() { return mCustomActive; }
    public String getCustomPath()  { return mCustomPath; }

    // ============================================================
    // 玻璃背景小图
    // ============================================================

    private static final int BACKDROP_SIDE = 72;

    private void publishBackdrop(Bitmap source) { publishBackdrop(BACKDROP_SIDE, source); }

    private void publishBackdrop(int side, Bitmap source) {
        try {
            if (source == null || source.isRecycled()) {
                PlainGlass.Backdrop.set(null);
                return;
            }
            int w = source.getWidth(), h = source.getHeight();
            if (w <= 0 || h <= 0) { PlainGlass.Backdrop.set(null); return; }
            // The scale only shrinks, so images already within the side length keep their size.
            // Example: 1920x1080 gives 72/1920 = 0.0375, producing 72x41 (40.5 rounds up).
            float scale = Math.min(1f, (float) side / Math.max(w, h));
            // Math.max(1, …) keeps very thin images at least one pixel high or wide, e.g. 4000x10
            // gives 72x1 instead of 72x0.
            int tw = Math.max(1, Math.round(w * scale));
            int th = Math.max(1, Math.round(h * scale));
            PlainGlass.Backdrop.set(Bitmap.createScaledBitmap(source, tw, th, true));
        } catch (Throwable ignore) {
            PlainGlass.Backdrop.set(null);
        }
    }

    private void swap(Bitmap newBmp) {
        Bitmap old = mBitmap;
        mBitmap = newBmp;
        if (old != null && old != newBmp && !old.isRecycled()) old.recycle();
        publishBackdrop(newBmp);
    }

    // ============================================================
    // Cover-fill 裁剪（等比放大溢出部分裁掉）
    // ============================================================

    private void computeCenterCrop(int bmpW, int bmpH, int viewW, int viewH) {
        float scale;
        // Compares aspect ratios by cross-multiplying: images wider than the view are scaled to
        // the view height, all others to the view width, so the image always covers the view.
        // Example: a 2000x1000 bitmap in a 1000x1000 view gives scale 1, a 1000x1000 crop, left
        // 500 and top 0, showing the middle half.
        if (bmpW * viewH > viewW * bmpH) scale = viewH / (float) bmpH;
        else scale = viewW / (float) bmpW;
        // The crop size is the view size mapped back into bitmap pixels by dividing by the scale.
        int cropW = Math.round(viewW / scale);
        int cropH = Math.round(viewH / scale);
        // Centers the crop; integer division drops half a pixel when the leftover is odd.
        int left = (bmpW - cropW) / 2;
        int top  = (bmpH - cropH) / 2;
        mSrc.set(left, top, left + cropW, top + cropH);
        mDst.set(0, 0, viewW, viewH);
    }

    // ============================================================
    // 缩略图解码（降采样防 OOM）
    // ============================================================

    public static Bitmap decodeBuiltinThumb(Context ctx, int index, int maxSide) {
        if (ctx == null || index < 0 || index >= RES_IDS.length) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeResource(ctx.getResources(), RES_IDS[index], o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // A non-positive maxSide falls back to 360 here and to 320 in decodeThumb.
        int max = maxSide > 0 ? maxSide : 360;
        int sample = 1;
        while (o.outWidth / sample > max || o.outHeight / sample > max) sample <<= 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeResource(ctx.getResources(), RES_IDS[index], opts);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Bitmap decodeThumb(String path, int maxSide) {
        if (path == null || path.length() == 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int max = maxSide > 0 ? maxSide : 320;
        int sample = 1;
        while (o.outWidth / sample > max || o.outHeight / sample > max) sample <<= 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable t) {
            return null;
        }
    }

    private Bitmap decodeFileSampled(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        // The cap is 1600, lowered to 1.25 times the longer screen side when that is smaller, e.g.
        // a 1024-pixel side gives 1280; a 1080x2400 screen gives 3000, so 1600 stays.
        int maxSide = 1600;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (dm != null && dm.widthPixels > 0 && dm.heightPixels > 0) {
                int screenMax = (int) (Math.max(dm.widthPixels, dm.heightPixels) * 1.25f);
                if (screenMax <= 1600) maxSide = screenMax;
            }
        } catch (Throwable ignore) {
        }
        int sample = 1;
        while (o.outWidth / sample > maxSide || o.outHeight / sample > maxSide) sample <<= 1;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Errors here are not caught locally; setCustomPath catches them.
        return BitmapFactory.decodeFile(path, opts);
    }

    // ============================================================
    // 离屏渲染
    // ============================================================

    public Bitmap renderToBitmap(int w, int h) {
        // A non-positive size returns null before any allocation.
        if (w <= 0 || h <= 0) return null;
        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oom) {
            return null;
        }
        Canvas c = new Canvas(bmp);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            computeCenterCrop(mBitmap.getWidth(), mBitmap.getHeight(), w, h);
            c.drawBitmap(mBitmap, mSrc, mDst, mPaint);
        } else {
            // Same fallback color as onDraw, so offscreen and onscreen output match when no bitmap
            // is held.
            c.drawColor(0xFF0A0E18);
        }
        return bmp;
    }

    // ============================================================
    // View 生命周期
    // ============================================================

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the pixels on detach. Nothing reloads them on reattach, so the view draws the
        // fallback color until a setter runs; setWallpaperIndex with the old index still decodes
        // again because mBitmap is null.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled()) {
            canvas.drawColor(0xFF0A0E18);
            return;
        }
        // Recomputed every frame from the current size, so layout changes need no separate size
        // handling.
        computeCenterCrop(mBitmap.getWidth(), mBitmap.getHeight(), getWidth(), getHeight());
        canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
    }
}
