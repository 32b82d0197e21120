/*
 * Draws a set of single-color stroked glyphs, each fitting within about -0.42 to 0.42 around the
 * origin, and renders them to square bitmaps that are cached. glyphForSlot turns a negative slot
 * id into a glyph constant. bitmap looks up or builds an ARGB_8888 bitmap for a glyph, size and
 * color. draw scales the unit box to the pixel size, sets a round-capped stroke, calls one private
 * drawX routine and then restores the caller's paint settings. The bitmap cache is a static
 * LruCache shared by every caller and guarded by one lock object.
 */
package com.garnevel.carglass.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.LruCache;

/**
 * B group — line icons for default Dock apps, drawn in a unit box centered on the origin.
 */
public final class DockLineIconB {

    /**
     * Bounded by bytes rather than entries: with the sizeOf override, 256 * 1024 is a budget of
     * 262,144 bytes. At ARGB_8888 a 64 px icon takes 16,384 bytes, so about sixteen fit before the
     * least recently used one is evicted.
     */
    private static final LruCache<String, Bitmap> sCache =
            new LruCache<String, Bitmap>(256 * 1024) {
                @Override public int sizeOf(String key, Bitmap value) {
                    // Must report the same unit as the max size; for these ARGB_8888 bitmaps this
                    // is width * height * 4.
                    return value.getByteCount();
                }
            };

    /**
     * Glyph ids used by the switch in draw and as part of the cache key; draw ignores any other
     * value.
     */
    public static final int APPS = 0;
    public static final int SYSTEM = 1;
    public static final int PHONE = 2;
    public static final int AC = 3;
    public static final int SETTINGS = 4;
    public static final int HOME = 5;
    public static final int WALL = 6;
    public static final int TUNE = 7;
    public static final int LAYOUT = 8;
    public static final int FILE_MANAGER = 9;
    public static final int CARLIFE = 10;
    public static final int MUSIC = 11;

    /**
     * Held only around cache reads and writes; allocation and drawing run outside it, so other
     * lookups are not held up while a glyph is drawn.
     */
    private static final Object sLock = new Object();

    private DockLineIconB() {}

    /** Maps Dock defaults slot to line glyph */
    public static int glyphForSlot(int id) {
        // Slots -4 and -9, zero and any other unlisted id give -1, which is not a glyph id and
        // draws nothing. FILE_MANAGER, CARLIFE and MUSIC never come from this mapping.
        switch (id) {
            case -1: return APPS;
            case -2: return TUNE;
            case -3: return SETTINGS;
            case -5: return AC;
            case -6: return WALL;
            case -7: return HOME;
            case -8: return SYSTEM;
            case -10: return LAYOUT;
            case -11: return PHONE;
            default: return -1;
        }
    }

    public static Bitmap bitmap(int glyph, int sizePx, int color) {
        // The key holds every input that changes the pixels. For example, glyph 3 at 48 px in
        // opaque white gives "dlib|3|48|-1", since 0xFFFFFFFF is -1 as an int.
        String key = "dlib|" + glyph + "|" + sizePx + "|" + color;
        synchronized (sLock) {
            Bitmap cached = sCache.get(key);
            // A hit returns the cached Bitmap object itself, the same instance every caller with
            // that key gets.
            if (cached != null) return cached;
        }
        Bitmap bmp;
        try {
            // sizePx must be positive; createBitmap throws IllegalArgumentException for zero or
            // negative sizes, and that exception is not caught here.
            bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // When allocation fails the result is null and nothing is cached, so a later call
            // tries again.
            return null;
        }
        Canvas c = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The alpha byte of the color is kept, so a translucent color gives a translucent glyph.
        paint.setColor(color);
        draw(c, glyph, sizePx, paint);
        synchronized (sLock) {
            // Only a finished bitmap enters the cache; an unknown glyph is cached as a fully
            // transparent bitmap.
            sCache.put(key, bmp);
        }
        return bmp;
    }

    public static void draw(Canvas canvas, int glyph, int sizePx, Paint paint) {
        // These four fields are overwritten below and restored at the end, so the caller gets its
        // Paint back unchanged in them; color and shader are left untouched.
        Paint.Style style0 = paint.getStyle();
        float sw0 = paint.getStrokeWidth();
        Paint.Join join0 = paint.getStrokeJoin();
        Paint.Cap cap0 = paint.getStrokeCap();

        canvas.save();
        float cx = sizePx * 0.5f;
        float cy = sizePx * 0.5f;
        // After translate and scale, one unit equals sizePx pixels, with the origin at the center.
        // For sizePx 48, the point (0.30, 0) lands at pixel (38.4, 24).
        canvas.translate(cx, cy);
        float s = sizePx;
        canvas.scale(s, s);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Set in unit space so the line scales with the icon: 0.055 * 48 = 2.64 px at 48 px.
        paint.setStrokeWidth(0.055f);

        switch (glyph) {
            case APPS: drawApps(canvas, paint); break;
            case SYSTEM: drawSystem(canvas, paint); break;
            case PHONE: drawPhone(canvas, paint); break;
            case AC: drawAc(canvas, paint); break;
            case SETTINGS: drawSettings(canvas, paint); break;
            case HOME: drawHome(canvas, paint); break;
            case WALL: drawWall(canvas, paint); break;
            case TUNE: drawTune(canvas, paint); break;
            case LAYOUT: drawLayout(canvas, paint); break;
            case FILE_MANAGER: drawFileManager(canvas, paint); break;
            case CARLIFE: drawCarlife(canvas, paint); break;
            case MUSIC: drawMusic(canvas, paint); break;
            default: break;
        }

        // Undoes the translate and scale from save; the paint fields are reset next.
        canvas.restore();
        paint.setStyle(style0);
        paint.setStrokeWidth(sw0);
        paint.setStrokeJoin(join0);
        paint.setStrokeCap(cap0);
    }

    private static void drawAc(Canvas c, Paint p) {
        c.drawCircle(0, 0, 0.30f, p);
        c.drawCircle(0, 0, 0.06f, p);
        // Three spokes 120 degrees apart, ending at 0.28, just inside the 0.30 ring.
        double[] ang = {90, 210, 330};
        for (double deg : ang) {
            double r = Math.toRadians(deg);
            // Canvas y grows downward, so 90 degrees points straight down. At 210 degrees, cos and
            // sin give -0.242 and -0.14 at length 0.28, which is up and to the left.
            float x1 = (float) Math.cos(r) * 0.28f;
            float y1 = (float) Math.sin(r) * 0.28f;
            c.drawLine(0f, 0f, x1, y1, p);
        }
    }

    private static void drawApps(Canvas c, Paint p) {
        // Three overlapping rounded rectangles, drawn as outlines so their edges cross.
        RectF r1 = new RectF(-0.40f, -0.32f, 0.02f, 0.38f);
        RectF r2 = new RectF(-0.19f, -0.38f, 0.23f, 0.30f);
        RectF r3 = new RectF(0.02f, -0.22f, 0.40f, 0.38f);
        float rad = 0.06f;
        c.drawRoundRect(r1, rad, rad, p);
        c.drawRoundRect(r2, rad, rad, p);
        c.drawRoundRect(r3, rad, rad, p);
    }

    private static void drawCarlife(Canvas c, Paint p) {
        c.drawCircle(-0.16f, 0f, 0.25f, p);
        c.drawCircle(0.16f, 0f, 0.25f, p);
    }

    private static void drawFileManager(Canvas c, Paint p) {
        RectF body = new RectF(-0.40f, -0.34f, 0.40f, 0.30f);
        c.drawRoundRect(body, 0.05f, 0.05f, p);
        c.drawLine(-0.40f, -0.08f, 0.40f, -0.08f, p);
        c.drawCircle(0f, 0.11f, 0.075f, p);
    }

    private static void drawHome(Canvas c, Paint p) {
        // Nine dots on a 3 by 3 grid spaced 0.24 apart.
        float[] xs = new float[]{-0.24f, 0.0f, 0.24f};
        float[] ys = new float[]{-0.24f, 0.0f, 0.24f};
        for (float x : xs) {
            for (float y : ys) {
                c.drawCircle(x, y, 0.065f, p);
            }
        }
    }

    private static void drawLayout(Canvas c, Paint p) {
        RectF r = new RectF(-0.40f, -0.32f, 0.40f, 0.32f);
        c.drawRoundRect(r, 0.05f, 0.05f, p);
        c.drawLine(-0.13f, -0.32f, -0.13f, 0.32f, p);
        c.drawLine(0.13f, -0.32f, 0.13f, 0.32f, p);
    }

    private static void drawMusic(Canvas c, Paint p) {
        c.drawCircle(0, 0, 0.40f, p);
        c.drawCircle(0, 0, 0.16f, p);
        c.drawCircle(0, 0, 0.045f, p);
    }

    private static void drawPhone(Canvas c, Paint p) {
        RectF body = new RectF(-0.42f, -0.18f, 0.42f, 0.18f);
        c.drawRoundRect(body, 0.08f, 0.08f, p);
        c.drawLine(-0.30f, -0.18f, -0.30f, 0.18f, p);
        c.drawCircle(0.28f, 0f, 0.05f, p);
        c.drawCircle(-0.15f, 0f, 0.035f, p);
    }

    private static void drawSettings(Canvas c, Paint p) {
        c.drawCircle(0, 0, 0.32f, p);
        // One line from the center toward the upper right, then three short strokes above the
        // circle at x -0.20, 0 and 0.20.
        c.drawLine(0, 0, 0.20f, -0.14f, p);
        c.drawLine(-0.20f, -0.32f, -0.20f, -0.24f, p);
        c.drawLine(0, -0.34f, 0, -0.26f, p);
        c.drawLine(0.20f, -0.32f, 0.20f, -0.24f, p);
    }

    private static void drawSystem(Canvas c, Paint p) {
        RectF monitor = new RectF(-0.38f, -0.34f, 0.38f, 0.34f);
        c.drawRoundRect(monitor, 0.06f, 0.06f, p);
        c.drawLine(-0.32f, -0.16f, 0.32f, -0.16f, p);
        c.drawLine(-0.22f, 0.02f, 0.22f, 0.02f, p);
        c.drawLine(-0.22f, 0.14f, 0.22f, 0.14f, p);
        c.drawLine(-0.22f, 0.26f, 0.10f, 0.26f, p);
    }

    private static void drawTune(Canvas c, Paint p) {
        RectF r1 = new RectF(-0.38f, -0.36f, 0.04f, 0.36f);
        RectF r2 = new RectF(0.14f, -0.36f, 0.38f, -0.02f);
        RectF r3 = new RectF(0.14f, 0.06f, 0.38f, 0.36f);
        c.drawRoundRect(r1, 0.05f, 0.05f, p);
        c.drawRoundRect(r2, 0.05f, 0.05f, p);
        c.drawRoundRect(r3, 0.05f, 0.05f, p);
    }

    private static void drawWall(Canvas c, Paint p) {
        RectF photo = new RectF(-0.38f, -0.30f, 0.38f, 0.30f);
        // An oval inscribed in the rectangle, then four small circles inside it.
        c.drawOval(photo, p);
        c.drawCircle(-0.12f, -0.10f, 0.07f, p);
        c.drawCircle(0.12f, -0.08f, 0.05f, p);
        c.drawCircle(0.17f, 0.10f, 0.045f, p);
        c.drawCircle(-0.04f, 0.15f, 0.045f, p);
    }
}
