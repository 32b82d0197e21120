/*
 * Draws launcher icons as vector paths and caches them as square bitmaps, so no image files are
 * needed. bitmap() builds a cache key, returns a stored bitmap on a hit, and otherwise renders
 * into a new ARGB bitmap through draw(). draw() moves and scales the canvas so each private helper
 * can plot in a unit space centred on the origin, then picks the helper by id. Every helper shares
 * the caller's Paint; draw() saves and restores the stroke settings it touches, and the helpers
 * that change colour or fill style restore those themselves. The cache and its lock are static, so
 * all callers share them, and trimCache() empties it.
 */
package com.garnevel.carglass.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;
import android.widget.TextView;

/**
 * Procedural cartoon icons for the launcher (vector drawing, no binary assets). Args: id (see
 * constants), size in px, color int (caller controls fill / stroke).
 */
public final class IconGlyph {

    /**
     * Bounded by bytes rather than entry count, because sizeOf returns getByteCount(). At 4 bytes
     * per ARGB_8888 pixel, a 48 px icon takes 48*48*4 = 9216 bytes, so about 28 of them fit in
     * 262144 bytes. A 256 px icon fills the whole budget by itself. Under LruCache's trimming,
     * anything larger is evicted as soon as it is put.
     */
    private static final LruCache<String, Bitmap> sIconCache =
            new LruCache<String, Bitmap>(256 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Every read, write and eviction of sIconCache in this class happens while holding this lock.
     */
    private static final Object sCacheLock = new Object();

    private IconGlyph() {
    }

    /**
     * Icon ids are the switch labels in draw(). Their values are all distinct but not in
     * declaration order, and any id not handled there draws nothing.
     */
    public static final int PHONE = 2;
    public static final int APPS = 3;
    public static final int SETTINGS = 4;
    public static final int NAV = 1;
    public static final int WALLPAPER = 30;
    public static final int MUSIC = 0;
    /** Launcher log list tile (log rows, distinct from wallpaper palette). */
    public static final int LOGLIST = 31;
    public static final int MARKET = 29;

    public static final int SEARCH = 5;
    public static final int BACK = 6;
    public static final int SUN = 7;
    public static final int BLUETOOTH = 8;
    public static final int WIFI = 9;
    public static final int AC = 10;
    public static final int FAN = 11;
    public static final int CAR = 12;
    public static final int RADIO = 13;
    public static final int VOLUME = 14;
    public static final int MIC = 15;
    public static final int POWER = 16;
    public static final int CLOCK = 17;
    public static final int PREV = 18;
    public static final int NEXT = 19;
    public static final int PLAY = 20;
    public static final int PAUSE = 21;
    public static final int PLUS = 22;
    public static final int MINUS = 23;
    public static final int CLOSE = 24;
    public static final int MOON = 25;
    public static final int WINDDIR = 26;
    public static final int SHIELD = 27;
    public static final int DOWNLOAD = 28;
    public static final int CHECK = 33;
    public static final int TASK = 32;
    public static final int CHEVRON_DOWN = 34;
    public static final int CHEVRON_RIGHT = 35;
    public static final int UP = 36;
    public static final int DOWN = 37;
    public static final int MENU = 38;
    public static final int ROUTE = 39;

    /** size: edge pixels; color: fill and line color (same color is typical for flat icons) */
    public static Bitmap bitmap(int id, int sizePx, int color) {
        // Scale 1 makes the unit drawing space span the full bitmap edge.
        return bitmap(id, sizePx, color, 1f);
    }

    public static Bitmap bitmap(int id, int sizePx, int color, float scale01) {
        // All four inputs form the key, so the same icon at another size, colour or scale is
        // cached separately. For example, id 12 at 48 px in white (-1) with scale 1 gives
        // "12|48|-1|1.0".
        String key = id + "|" + sizePx + "|" + color + "|" + scale01;
        // On a hit, every caller with that key gets the same Bitmap instance, so drawing onto a
        // returned bitmap changes what later callers receive.
        synchronized (sCacheLock) {
            Bitmap cached = sIconCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // Rendering happens outside the lock. Two threads that miss on the same key may each draw
        // a bitmap, and the later put replaces the earlier one.
        Bitmap b;
        try {
            b = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // If allocation fails, null is returned and nothing is cached, so the next call with
            // the same key tries again.
            return null;
        }
        Canvas c = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        // Both centre coordinates use half the edge, because the bitmap is square.
        float cx = sizePx / 2f;
        // The unit space maps to sizePx*scale01 pixels. At 48 px and scale 0.8, r = 38.4, so a
        // point at unit 0.38 lands about 14.6 px from the centre.
        float r = sizePx * scale01;
        // A bitmap is stored even for an unknown id; it stays fully transparent because draw()
        // takes the default branch.
        draw(c, id, cx, cx, r, p);
        synchronized (sCacheLock) {
            sIconCache.put(key, b);
        }
        return b;
    }

    /** cx,cy = center; r = scale applied to the unit drawing space. */
    public static void draw(Canvas c, int id, float cx, float cy, float r, Paint p) {
        // The style, width, join and cap are captured so the caller's Paint can be restored after
        // drawing. Colour and shader are not saved here, so helpers that change them must put them
        // back themselves.
        Paint.Style oldSt = p.getStyle();
        float oldStroke = p.getStrokeWidth();
        Paint.Join oldJ = p.getStrokeJoin();
        Paint.Cap oldCap = p.getStrokeCap();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        float sw = 0.085f * r / r;
        p.setStrokeWidth(sw * 1f);
        // Translating and then scaling means helper coordinates are multiplied by r and offset to
        // (cx, cy). Stroke widths are scaled as well, so 0.075 at r = 48 draws about 3.6 px.
        c.save();
        c.translate(cx, cy);
        c.scale(r, r);
        // This value is the stroke width that reaches the helpers, measured in unit space because
        // the canvas is already scaled.
        p.setStrokeWidth(0.075f);
        // One Path is reused across a helper's strokes; each helper calls reset() before building
        // a new shape.
        Path path = new Path();
        switch (id) {
            case MUSIC: drawMusic(c, p, path); break;
            case NAV: drawNav(c, p, path); break;
            case PHONE: drawPhone(c, p, path); break;
            case APPS: drawApps(c, p); break;
            case SETTINGS: drawSettings(c, p); break;
            case WALLPAPER: drawWallpaper(c, p, path); break;
            case LOGLIST: drawLogList(c, p, path); break;
            case MARKET: drawMarket(c, p, path); break;
            case SEARCH: drawSearch(c, p, path); break;
            case BACK: drawBack(c, p, path); break;
            case SUN: drawSun(c, p, path); break;
            case BLUETOOTH: drawBluetooth(c, p, path); break;
            case WIFI: drawWifi(c, p, path); break;
            // The AC id is drawn by the six-spoke helper.
            case AC: drawSnow(c, p, path); break;
            case FAN: drawFan(c, p, path); break;
            case CAR: drawCar(c, p, path); break;
            case RADIO: drawRadio(c, p, path); break;
            case VOLUME: drawVolume(c, p, path); break;
            case MIC: drawMic(c, p, path); break;
            case POWER: drawPower(c, p, path); break;
            case CLOCK: drawClock(c, p, path); break;
            case PREV: drawPrev(c, p, path); break;
            case NEXT: drawNext(c, p, path); break;
            case PLAY: drawPlay(c, p, path); break;
            case PAUSE: drawPause(c, p, path); break;
            // The flag leaves out the vertical bar, so the same helper draws MINUS.
            case PLUS: drawPlus(c, p, path, false); break;
            case MINUS: drawPlus(c, p, path, true); break;
            case CLOSE: drawClose(c, p, path); break;
            case MOON: drawMoon(c, p, path); break;
            case TASK: drawTask(c, p, path); break;
            case WINDDIR: drawWindDir(c, p, path); break;
            case SHIELD: drawShield(c, p, path); break;
            case DOWNLOAD: drawDownload(c, p, path); break;
            case UP: drawChevron(c, p, path, false, false); break;
            case CHEVRON_DOWN:
            // CHEVRON_DOWN falls through to DOWN, so both ids draw the same downward chevron.
            case DOWN: drawChevron(c, p, path, false, true); break;
            case CHEVRON_RIGHT: drawChevron(c, p, path, true, false); break;
            case CHECK: drawCheck(c, p, path); break;
            case MENU: drawMenu(c, p, path); break;
            case ROUTE: drawRoute(c, p, path); break;
            default:
                break;
        }
        // Restoring the canvas before the Paint fields undoes the translate and scale. This
        // matters when the caller's canvas is not a fresh one from bitmap().
        c.restore();
        p.setStyle(oldSt);
        p.setStrokeWidth(oldStroke);
        p.setStrokeJoin(oldJ);
        p.setStrokeCap(oldCap);
    }

    // ---- primitives (unit space ~[-0.5,0.5]) ----
    private static void drawApps(Canvas c, Paint p) {
        // The tile gradient and the white dots ignore the caller's colour. Only style and colour
        // are restored afterwards, because the shader is cleared to null directly after the tile
        // fill.
        Paint.Style oldSt = p.getStyle();
        int oldColor = p.getColor();
        p.setStyle(Paint.Style.FILL);
        Path tile = new Path();
        // The rounded tile covers ±0.38, leaving a small margin inside the ±0.5 unit space.
        tile.addRoundRect(rect(-0.38f, -0.38f, 0.38f, 0.38f), 0.18f, 0.18f, Path.Direction.CW);
        p.setShader(new LinearGradient(-0.38f, -0.38f, 0.38f, 0.38f, 0xFF5E5CE6, 0xFF30D158, Shader.TileMode.CLAMP));
        c.drawPath(tile, p);
        p.setShader(null);
        p.setColor(Color.WHITE);
        float dot = 0.055f;
        float[] xs = new float[]{-0.22f, 0f, 0.22f};
        float[] ys = new float[]{-0.22f, 0f, 0.22f};
        // The nested loops place one dot at each pairing of xs and ys, which gives a 3×3 grid of
        // nine dots 0.22 apart.
        for (int xi = 0; xi < 3; xi++) {
            for (int yi = 0; yi < 3; yi++) {
                c.drawCircle(xs[xi], ys[yi], dot, p);
            }
        }
        p.setStyle(oldSt);
        p.setColor(oldColor);
    }

    private static void drawSettings(Canvas c, Paint p) {
        Paint.Style oldSt = p.getStyle();
        int oldColor = p.getColor();
        p.setStyle(Paint.Style.FILL);
        Path tile = new Path();
        tile.addRoundRect(rect(-0.38f, -0.38f, 0.38f, 0.38f), 0.18f, 0.18f, Path.Direction.CW);
        p.setShader(new LinearGradient(-0.38f, -0.38f, 0.38f, 0.38f, 0xFF8E8E93, 0xFF636366, Shader.TileMode.CLAMP));
        c.drawPath(tile, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        // This stroke width is not restored here; draw() resets it after the helper returns.
        p.setStrokeWidth(0.065f);
        c.drawCircle(0f, 0f, 0.15f, p);
        Path gear = new Path();
        // There are eight spokes at 45° steps, each running from the ring radius 0.15 out to 0.26.
        // For example, i = 2 gives angle π/2, so the spoke goes from (0, 0.15) to (0, 0.26),
        // pointing down because canvas y increases downward.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            float x0 = (float) (0.15f * 1f * Math.cos(a));
            float y0 = (float) (0.15f * 1f * Math.sin(a));
            float x1 = (float) (0.26f * 1f * Math.cos(a));
            float y1 = (float) (0.26f * 1f * Math.sin(a));
            gear.moveTo(x0, y0);
            gear.lineTo(x1, y1);
        }
        c.drawPath(gear, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(0f, 0f, 0.04f, p);
        p.setStyle(oldSt);
        p.setColor(oldColor);
    }

    private static void drawWallpaper(Canvas c, Paint p, Path pth) {
        // Monochrome line icon: rounded frame with mountains + sun
        pth.reset();
        // Everything in this helper is stroked with the caller's colour, using the stroke style
        // set by draw().
        pth.addRoundRect(rect(-0.38f, -0.36f, 0.38f, 0.36f), 0.08f, 0.08f, Path.Direction.CW);
        c.drawPath(pth, p);
        c.drawCircle(0.15f, -0.12f, 0.085f, p);
        pth.reset();
        // The open polyline rises and falls to form the peaks. Its ends sit on y = 0.18, where the
        // separate baseline below is drawn.
        pth.moveTo(-0.30f, 0.18f);
        pth.lineTo(-0.08f, -0.06f);
        pth.lineTo(0.06f, 0.10f);
        pth.lineTo(0.20f, -0.08f);
        pth.lineTo(0.31f, 0.04f);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(-0.30f, 0.18f);
        pth.lineTo(0.31f, 0.18f);
        c.drawPath(pth, p);
    }

    /** Page with a folded corner and three log rows. */
    private static void drawLogList(Canvas c, Paint p, Path pth) {
        // The outline cuts off the top-right corner between (0.14, -0.40) and (0.34, -0.20). The
        // next path draws the fold inside that cut.
        pth.reset();
        pth.moveTo(-0.30f, -0.40f);
        pth.lineTo(0.14f, -0.40f);
        pth.lineTo(0.34f, -0.20f);
        pth.lineTo(0.34f, 0.40f);
        pth.lineTo(-0.30f, 0.40f);
        pth.close();
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(0.14f, -0.40f);
        pth.lineTo(0.14f, -0.20f);
        pth.lineTo(0.34f, -0.20f);
        c.drawPath(pth, p);
        // All three rows start at x = -0.19 and end at the lx value for their ly row, so each line
        // has a different length.
        float[] lx = {0.20f, 0.13f, 0.17f};
        float[] ly = {-0.06f, 0.09f, 0.24f};
        for (int i = 0; i < 3; i++) {
            pth.reset();
            pth.moveTo(-0.19f, ly[i]);
            pth.lineTo(lx[i], ly[i]);
            c.drawPath(pth, p);
        }
    }

    private static void drawMarket(Canvas c, Paint p, Path pth) {
        // Unlike the other helpers, this one draws a gradient-filled tile with white strokes. It
        // restores style and colour, but leaves the 0.06 stroke width for draw() to reset.
        Paint.Style oldSt = p.getStyle(); int oldColor = p.getColor();
        p.setStyle(Paint.Style.FILL);
        Path bag = new Path();
        bag.addRoundRect(rect(-0.38f, -0.38f, 0.38f, 0.38f), 0.18f, 0.18f, Path.Direction.CW);
        p.setShader(new LinearGradient(-0.38f, -0.38f, 0.38f, 0.38f, 0xFF34C759, 0xFF30D158, Shader.TileMode.CLAMP));
        c.drawPath(bag, p);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setColor(Color.WHITE); p.setStrokeWidth(0.06f);
        Path handle = new Path();
        handle.addRoundRect(rect(-0.20f, -0.04f, 0.20f, 0.26f), 0.05f, 0.05f, Path.Direction.CW);
        c.drawPath(handle, p);
        pth.reset();
        // The quadratic curve peaks above the rectangle's top edge at y = -0.04, because negative
        // y is up.
        pth.moveTo(-0.10f, -0.04f); pth.quadTo(0f, -0.22f, 0.10f, -0.04f);
        c.drawPath(pth, p);
        p.setStyle(oldSt); p.setColor(oldColor);
    }

    private static void drawPhone(Canvas c, Paint p, Path pth) {
        Paint.Style oldSt = p.getStyle(); int oldColor = p.getColor(); float oldW = p.getStrokeWidth();
        // The join, cap and width repeat what draw() already set. The width and colour are
        // restored locally, and the join and cap are restored by draw().
        p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(0.075f);
        c.drawRoundRect(rect(-0.21f, -0.35f, 0.21f, 0.35f), 0.09f, 0.09f, p);
        c.drawLine(-0.055f, -0.265f, 0.055f, -0.265f, p);
        // The bottom bar uses a thicker stroke than the earpiece line.
        p.setStrokeWidth(0.095f); c.drawLine(-0.085f, 0.29f, 0.085f, 0.29f, p);
        p.setStyle(oldSt); p.setColor(oldColor); p.setStrokeWidth(oldW);
    }
    private static void drawSearch(Canvas c, Paint p, Path pth) {
        // The lens centre is shifted up and left so the handle can run to (0.34, 0.34) inside the
        // frame.
        c.drawCircle(-0.10f, -0.10f, 0.22f, p);
        pth.reset(); pth.moveTo(0.06f, 0.06f); pth.lineTo(0.34f, 0.34f); c.drawPath(pth, p);
    }
    private static void drawBack(Canvas c, Paint p, Path pth) {
        pth.reset();
        pth.moveTo(0.18f, -0.30f); pth.lineTo(-0.18f, 0f); pth.lineTo(0.18f, 0.30f);
        c.drawPath(pth, p);
    }
    private static void drawSun(Canvas c, Paint p, Path pth) {
        c.drawCircle(0f, 0f, 0.16f, p);
        pth.reset();
        // The eight rays start at 0.26, leaving a gap outside the 0.16 disc, and end at 0.38.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            float x0 = (float) (0.26f * Math.cos(a));
            float y0 = (float) (0.26f * Math.sin(a));
            float x1 = (float) (0.38f * Math.cos(a));
            float y1 = (float) (0.38f * Math.sin(a));
            pth.moveTo(x0, y0);
            pth.lineTo(x1, y1);
        }
        c.drawPath(pth, p);
    }
    private static void drawBluetooth(Canvas c, Paint p, Path pth) {
        pth.reset();
        // The stem runs the full height. A diagonal then goes from its top out to the right and
        // back to the stem at y = 0.10.
        pth.moveTo(-0.10f, -0.34f); pth.lineTo(-0.10f, 0.34f);
        pth.moveTo(-0.10f, -0.34f); pth.lineTo(0.20f, -0.10f);
        pth.lineTo(-0.10f, 0.10f);
        pth.moveTo(-0.10f, 0.10f); pth.lineTo(0.20f, 0.10f);
        c.drawPath(pth, p);
    }
    private static void drawWifi(Canvas c, Paint p, Path pth) {
        // This forces stroke style and does not restore it; draw() resets the style afterwards.
        p.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 3; i++) {
            // The arc radii are 0.14, 0.27 and 0.40.
            float rr = 0.14f + i * 0.13f;
            // Each oval is squashed to 0.9 of its width vertically and centred 0.06 lower. The
            // sweep runs from 200° to 340°, passing 270°, which points up in canvas angles, so the
            // arcs open upward above the dot.
            c.drawArc(rect(-rr, -rr * 0.9f + 0.06f, rr, rr * 0.9f + 0.06f),
                    200f, 140f, false, p);
        }
        Paint.Style oldS = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(0f, 0.30f, 0.05f, p);
        p.setStyle(oldS);
    }
    private static void drawSnow(Canvas c, Paint p, Path pth) {
        pth.reset();
        // Six spokes at 60° steps run from the centre out to radius 0.38.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0;
            float ex = (float) (0.38f * Math.cos(a));
            float ey = (float) (0.38f * Math.sin(a));
            pth.moveTo(0f, 0f);
            pth.lineTo(ex, ey);
        }
        c.drawPath(pth, p);
    }
    private static void drawFan(Canvas c, Paint p, Path pth) {
        pth.reset();
        for (int i = 0; i < 3; i++) {
            // Blades are 120° apart. Each curve leaves the centre, bends through a control point
            // 1.5 radians further on at radius 0.30, and ends at radius 0.36 on the blade's own
            // angle, which gives every blade the same sweep.
            double a = i * 2.0 * Math.PI / 3.0;
            double a2 = a + 1.5;
            float ox = 0f, oy = 0f;
            float r1 = 0.36f, r2 = 0.30f;
            float x1 = (float) (r1 * Math.cos(a));
            float y1 = (float) (r1 * Math.sin(a));
            float x2 = (float) (r2 * Math.cos(a2));
            float y2 = (float) (r2 * Math.sin(a2));
            pth.moveTo(ox, oy);
            pth.quadTo(x2, y2, x1, y1);
        }
        c.drawPath(pth, p);
        c.drawCircle(0f, 0f, 0.07f, p);
    }
    private static void drawCar(Canvas c, Paint p, Path pth) {
        pth.reset();
        // This closed outline is the body. Its bottom edge at y = 0.20 is stroked again by the
        // next path, and the filled wheels sit just below it at y = 0.26.
        pth.moveTo(-0.42f, 0.20f);
        pth.lineTo(-0.42f, 0.02f); pth.lineTo(-0.26f, -0.14f); pth.lineTo(-0.10f, -0.26f);
        pth.lineTo(0.14f, -0.26f); pth.lineTo(0.30f, -0.10f); pth.lineTo(0.42f, 0.02f);
        pth.lineTo(0.42f, 0.20f); pth.close();
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(-0.42f, 0.20f); pth.lineTo(0.42f, 0.20f);
        c.drawPath(pth, p);
        Paint.Style oldS = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(-0.24f, 0.26f, 0.07f, p);
        c.drawCircle(0.24f, 0.26f, 0.07f, p);
        p.setStyle(oldS);
    }
    private static void drawRadio(Canvas c, Paint p, Path pth) {
        // A ring with a filled hub at the same centre, plus a straight antenna leaving toward the
        // upper right.
        c.drawCircle(0f, 0.04f, 0.26f, p);
        pth.reset();
        pth.moveTo(0.18f, -0.16f); pth.lineTo(0.40f, -0.40f);
        c.drawPath(pth, p);
        Paint.Style oldS = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(0f, 0.04f, 0.08f, p);
        p.setStyle(oldS);
    }
    private static void drawVolume(Canvas c, Paint p, Path pth) {
        pth.reset();
        // The closed path forms the speaker: a rectangle widening into a cone whose flat side is
        // at x = -0.02. The two quadratic arcs after it bulge to the right at growing sizes.
        pth.moveTo(-0.36f, -0.08f); pth.lineTo(-0.18f, -0.08f);
        pth.lineTo(-0.02f, -0.26f); pth.lineTo(-0.02f, 0.26f);
        pth.lineTo(-0.18f, 0.08f); pth.lineTo(-0.36f, 0.08f); pth.close();
        c.drawPath(pth, p);
        pth.reset(); pth.moveTo(0.10f, -0.16f); pth.quadTo(0.24f, 0f, 0.10f, 0.16f);
        c.drawPath(pth, p);
        pth.reset(); pth.moveTo(0.24f, -0.28f); pth.quadTo(0.44f, 0f, 0.24f, 0.28f);
        c.drawPath(pth, p);
    }
    private static void drawMic(Canvas c, Paint p, Path pth) {
        pth.reset();
        // The corner radius equals half the 0.24 width, so both ends of the capsule are fully
        // rounded.
        pth.addRoundRect(rect(-0.12f, -0.36f, 0.12f, 0.10f), 0.12f, 0.12f, Path.Direction.CW);
        c.drawPath(pth, p);
        pth.reset(); pth.moveTo(-0.26f, 0.02f); pth.quadTo(-0.26f, 0.28f, 0f, 0.28f);
        pth.quadTo(0.26f, 0.28f, 0.26f, 0.02f);
        c.drawPath(pth, p);
        pth.reset(); pth.moveTo(0f, 0.28f); pth.lineTo(0f, 0.40f); c.drawPath(pth, p);
    }
    private static void drawPower(Canvas c, Paint p, Path pth) {
        // The arc starts at -50° and sweeps 280°, ending at 230° (that is, -130°). This leaves an
        // 80° gap centred on -90°, straight up, where the stem is drawn.
        c.drawArc(rect(-0.26f, -0.26f, 0.26f, 0.26f), -50f, 280f, false, p);
        pth.reset(); pth.moveTo(0f, -0.30f);
        pth.lineTo(0f, 0.06f);
        c.drawPath(pth, p);
    }
    private static void drawClock(Canvas c, Paint p, Path pth) {
        c.drawCircle(0f, 0f, 0.32f, p);
        // The hands meet at the centre: one points up to -0.16, the other goes down and right to
        // (0.16, 0.08).
        pth.reset(); pth.moveTo(0f, -0.16f);
        pth.lineTo(0f, 0f); pth.lineTo(0.16f, 0.08f);
        c.drawPath(pth, p);
    }
    private static void drawPrev(Canvas c, Paint p, Path pth) {
        // The filled triangle points left with its tip at x = -0.14, and the bar at x = -0.34 is
        // stroked. drawNext mirrors these coordinates across x = 0.
        Paint.Style oldS = p.getStyle(); p.setStyle(Paint.Style.FILL);
        pth.reset(); pth.moveTo(0.36f, -0.28f); pth.lineTo(0.36f, 0.28f); pth.lineTo(-0.14f, 0f); pth.close();
        c.drawPath(pth, p); p.setStyle(Paint.Style.STROKE);
        pth.reset(); pth.moveTo(-0.34f, -0.28f); pth.lineTo(-0.34f, 0.28f); c.drawPath(pth, p);
        p.setStyle(oldS);
    }
    private static void drawNext(Canvas c, Paint p, Path pth) {
        Paint.Style oldS = p.getStyle(); p.setStyle(Paint.Style.FILL);
        pth.reset(); pth.moveTo(-0.36f, -0.28f); pth.lineTo(-0.36f, 0.28f); pth.lineTo(0.14f, 0f); pth.close();
        c.drawPath(pth, p); p.setStyle(Paint.Style.STROKE);
        pth.reset(); pth.moveTo(0.34f, -0.28f); pth.lineTo(0.34f, 0.28f); c.drawPath(pth, p);
        p.setStyle(oldS);
    }
    private static void drawPlay(Canvas c, Paint p, Path pth) {
        Paint.Style oldS = p.getStyle(); p.setStyle(Paint.Style.FILL);
        // The triangle's tip is at x = 0.36 while its base is at x = -0.20, so the shape sits
        // slightly right of centre.
        pth.reset(); pth.moveTo(-0.20f, -0.32f); pth.lineTo(-0.20f, 0.32f); pth.lineTo(0.36f, 0f); pth.close();
        c.drawPath(pth, p);
        p.setStyle(oldS);
    }
    private static void drawPause(Canvas c, Paint p, Path pth) {
        Paint.Style oldS = p.getStyle(); p.setStyle(Paint.Style.FILL);
        // The two bars are 0.14 wide and separated by a 0.16 gap around x = 0.
        c.drawRect(-0.22f, -0.30f, -0.08f, 0.30f, p);
        c.drawRect(0.08f, -0.30f, 0.22f, 0.30f, p);
        p.setStyle(oldS);
    }
    private static void drawPlus(Canvas c, Paint p, Path pth, boolean horiz) {
        pth.reset(); pth.moveTo(-0.34f, 0f); pth.lineTo(0.34f, 0f);
        if (!horiz) { pth.moveTo(0f, -0.34f); pth.lineTo(0f, 0.34f); }
        c.drawPath(pth, p);
    }
    private static void drawClose(Canvas c, Paint p, Path pth) {
        // Two separate subpaths form the diagonals, each from one corner at ±0.28 to the opposite
        // corner.
        pth.reset(); pth.moveTo(-0.28f, -0.28f); pth.lineTo(0.28f, 0.28f);
        pth.moveTo(0.28f, -0.28f); pth.lineTo(-0.28f, 0.28f);
        c.drawPath(pth, p);
    }
    private static void drawMoon(Canvas c, Paint p, Path pth) {
        // This sets stroke style without restoring it; draw() resets it.
        p.setStyle(Paint.Style.STROKE);
        pth.reset();
        // The arc runs from 90° (bottom, (0, 0.38)) through the left side to 270° (top, (0,
        // -0.38)). The quadratic curve returns to the bottom, bowing only to x = 0.17, which
        // leaves a crescent.
        pth.addArc(rect(-0.38f, -0.38f, 0.38f, 0.38f), 90f, 180f);
        pth.quadTo(0.17f, 0f, 0f, 0.38f);
        pth.close();
        c.drawPath(pth, p);
    }
    private static void drawWindDir(Canvas c, Paint p, Path pth) {
        // Seated figure on the left, three airflow arrows on the right
        c.drawCircle(-0.30f, -0.20f, 0.095f, p);
        pth.reset();
        pth.moveTo(-0.30f, -0.08f); pth.lineTo(-0.30f, 0.20f);
        pth.moveTo(-0.30f, 0.03f); pth.lineTo(-0.11f, 0.11f);
        pth.moveTo(-0.30f, 0.20f); pth.lineTo(-0.09f, 0.34f);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(0.02f, -0.20f); pth.lineTo(0.42f, -0.20f);
        pth.moveTo(-0.02f, 0.02f); pth.lineTo(0.46f, 0.02f);
        pth.moveTo(0.02f, 0.24f); pth.lineTo(0.42f, 0.24f);
        c.drawPath(pth, p);
        pth.reset();
        // Each arrowhead's tip matches the right end of one of the three shafts just drawn; the
        // middle shaft is longer than the others.
        pth.moveTo(0.26f, -0.30f); pth.lineTo(0.42f, -0.20f); pth.lineTo(0.26f, -0.10f);
        pth.moveTo(0.30f, -0.08f); pth.lineTo(0.46f, 0.02f); pth.lineTo(0.30f, 0.12f);
        pth.moveTo(0.26f, 0.14f); pth.lineTo(0.42f, 0.24f); pth.lineTo(0.26f, 0.34f);
        c.drawPath(pth, p);
    }
    private static void drawShield(Canvas c, Paint p, Path pth) {
        pth.reset();
        // A flat top, straight sides down to y = 0.04, and two quadratic curves meeting at the
        // point (0, 0.44). The tick inside is drawn separately.
        pth.moveTo(-0.30f, -0.34f); pth.lineTo(0.30f, -0.34f);
        pth.lineTo(0.30f, 0.04f);
        pth.quadTo(0.30f, 0.32f, 0f, 0.44f);
        pth.quadTo(-0.30f, 0.32f, -0.30f, 0.04f);
        pth.close();
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(-0.15f, 0.02f); pth.lineTo(-0.04f, 0.14f); pth.lineTo(0.18f, -0.12f);
        c.drawPath(pth, p);
    }
    private static void drawMusic(Canvas c, Paint p, Path pth) {
        pth.reset();
        // One open path gives the two stems and the slanted beam joining their tops. The note
        // heads are stroked circles near the stems' lower ends.
        pth.moveTo(-0.28f, 0.26f); pth.lineTo(-0.28f, -0.10f); pth.lineTo(0.06f, -0.20f); pth.lineTo(0.06f, 0.16f);
        c.drawPath(pth, p);
        c.drawCircle(-0.32f, 0.30f, 0.075f, p);
        c.drawCircle(0.02f, 0.20f, 0.075f, p);
    }
    private static void drawNav(Canvas c, Paint p, Path pth) {
        pth.reset();
        // Three cubic curves start and end at the tip (0, 0.42), tracing a teardrop pin that is
        // round at the top. The ring inside is drawn separately.
        pth.moveTo(0f, 0.42f);
        pth.cubicTo(0.30f, 0.10f, 0.30f, -0.14f, 0.14f, -0.28f);
        pth.cubicTo(0.04f, -0.38f, -0.12f, -0.34f, -0.16f, -0.20f);
        pth.cubicTo(-0.21f, -0.05f, -0.10f, 0.10f, 0f, 0.42f);
        c.drawPath(pth, p);
        c.drawCircle(-0.02f, -0.16f, 0.10f, p);
    }
    private static void drawRoute(Canvas c, Paint p, Path pth) {
        // A start dot at the lower left joins a diagonal line. The arrowhead's corner sits at
        // (0.22, -0.24), just past the line's end at (0.20, -0.24).
        c.drawCircle(-0.26f, 0.22f, 0.075f, p);
        pth.reset();
        pth.moveTo(-0.22f, 0.18f); pth.lineTo(0.20f, -0.24f);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(0.02f, -0.24f); pth.lineTo(0.22f, -0.24f); pth.lineTo(0.22f, -0.04f);
        c.drawPath(pth, p);
    }
    private static void drawTask(Canvas c, Paint p, Path pth) {
        pth.reset();
        // The clock face is centred at y = -0.10 with radius 0.28. Its bottom edge at 0.18 is
        // crossed by the tick drawn below it.
        pth.addCircle(0f, -0.10f, 0.28f, Path.Direction.CW);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(0f, -0.10f); pth.lineTo(0f, -0.28f);
        pth.moveTo(0f, -0.10f); pth.lineTo(0.15f, -0.02f);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(-0.20f, 0.24f); pth.lineTo(-0.04f, 0.38f); pth.lineTo(0.30f, 0.04f);
        c.drawPath(pth, p);
    }
    private static void drawCheck(Canvas c, Paint p, Path pth) {
        pth.reset();
        pth.moveTo(-0.32f, 0.02f); pth.lineTo(-0.09f, 0.27f); pth.lineTo(0.34f, -0.26f);
        c.drawPath(pth, p);
    }
    /**
     * When right is true it takes precedence and downChevron is ignored. With both false the apex
     * is at y = -0.20, so the chevron points up.
     */
    private static void drawChevron(Canvas c, Paint p, Path pth, boolean right, boolean downChevron) {
        pth.reset();
        if (right) {
            pth.moveTo(-0.12f, -0.28f);
            pth.lineTo(0.20f, 0f);
            pth.lineTo(-0.12f, 0.28f);
        } else if (downChevron) {
            pth.moveTo(-0.28f, -0.12f);
            pth.lineTo(0f, 0.20f);
            pth.lineTo(0.28f, -0.12f);
        } else {
            pth.moveTo(-0.28f, 0.12f);
            pth.lineTo(0f, -0.20f);
            pth.lineTo(0.28f, 0.12f);
        }
        c.drawPath(pth, p);
    }
    private static void drawMenu(Canvas c, Paint p, Path pth) {
        // Three bars of equal length sit 0.20 apart around y = 0, and each is drawn as its own
        // path.
        float[] ys = new float[]{-0.20f, 0f, 0.20f};
        for (int i = 0; i < 3; i++) {
            pth.reset();
            pth.moveTo(-0.30f, ys[i]);
            pth.lineTo(0.30f, ys[i]);
            c.drawPath(pth, p);
        }
    }
    private static void drawDownload(Canvas c, Paint p, Path pth) {
        pth.reset();
        // The shaft stops at 0.18, just above the arrowhead tip at 0.22. The tray line is drawn
        // separately at y = 0.30.
        pth.moveTo(0f, -0.32f); pth.lineTo(0f, 0.18f);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(-0.18f, 0.02f); pth.lineTo(0f, 0.22f); pth.lineTo(0.18f, 0.02f);
        c.drawPath(pth, p);
        pth.reset();
        pth.moveTo(-0.30f, 0.30f); pth.lineTo(0.30f, 0.30f);
        c.drawPath(pth, p);
    }

    private static RectF rect(float l, float t, float r, float b) {
        // A new RectF is allocated on every call, so callers can pass the result on without
        // sharing it.
        return new RectF(l, t, r, b);
    }

    /**
     * Replaces any text with an empty string and sets the icon as the left compound drawable at
     * its intrinsic size, with the other three sides null. The drawable wraps the cached bitmap,
     * so several views can show the same Bitmap instance.
     */
    public static void into(TextView tv, int id, int sizePx, int color) {
        if (tv == null) return;
        tv.setText("");
        tv.setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(tv.getResources(), bitmap(id, sizePx, color)), null, null, null
        );
        tv.setCompoundDrawablePadding(0);
    }

    /** Drop all cached icon bitmaps. */
    public static void trimCache() {
        // Evicting everything means the next bitmap() call for any key renders again. Bitmaps
        // already returned to callers stay valid in their hands.
        synchronized (sCacheLock) {
            sIconCache.evictAll();
        }
    }
}
