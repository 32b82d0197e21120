/*
 * Draws line-art glyphs for dock function keys in a unit square centred on the origin. draw scales
 * that square to a box on any canvas; bitmap renders into a new bitmap and caches it. glyphForSlot
 * and glyphForPackage map slot numbers and package names to the glyph ids, and -1 means no glyph.
 * An unknown id draws nothing but still yields a transparent bitmap. The cache is shared and
 * guarded by a lock, while rendering runs outside it.
 */
package com.garnevel.carglass.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.LruCache;

import java.util.Locale;

/**
 * 底栏系统功能键：大面积毛玻璃上用高对比 line glyph 替代扁平色块 tile。
 */
public final class DockLineIcon {

    /**
     * Glyph ids, dispatched by the switch in draw.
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
     * Bounded by bytes, not entries. A 96px ARGB_8888 bitmap is 96*96*4 = 36864 bytes, so about
     * seven fit. A 256px one fills the whole budget, and a larger one is evicted as soon as it is
     * put.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(256 * 1024) {
        @Override
        public int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Guards only get and put. Two threads that miss on the same key both render it, and the later
     * put replaces the earlier one.
     */
    private static final Object sLock = new Object();

    private DockLineIcon() {
    }

    /** 槽位 → glyph；非系统功能槽返回 -1。 */
    public static int glyphForSlot(int slot) {
        // Any slot not listed returns -1.
        switch (slot) {
            case -11:
                return PHONE;
            case -5:
                return AC;
            case -1:
                return APPS;
            case -8:
                return SYSTEM;
            case -3:
                return SETTINGS;
            case -7:
                return HOME;
            case -6:
                return WALL;
            case -2:
                return TUNE;
            case -10:
                return LAYOUT;
            default:
                return -1;
        }
    }

    /**
     * 由第三方包名给品牌化 line glyph：kuwo → MUSIC，carlife → CARLIFE，
     * xiaobai 文件管理 → FILE_MANAGER；不识别返回 -1。
     */
    public static int glyphForPackage(String pkg) {
        if (pkg == null) return -1;
        // Locale.US keeps lowercasing independent of the device locale.
        String lower = pkg.toLowerCase(Locale.US);
        // Matches a substring anywhere in the lowercased name, not the whole name, checked in this
        // order.
        if (lower.contains("kuwo")) return MUSIC;
        if (lower.contains("carlife")) return CARLIFE;
        if (lower.contains("xiaobai") || lower.contains("xiaobaifile") || lower.contains("got.xiaob")) {
            return FILE_MANAGER;
        }
        return -1;
    }

    public static Bitmap bitmap(int glyph, int size, int strokeColor) {
        // The key holds all three inputs, so the same glyph in another size or color is cached
        // separately.
        String key = "dli|" + glyph + '|' + size + '|' + strokeColor;
        synchronized (sLock) {
            Bitmap cached = sCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        Bitmap bmp;
        try {
            // size must be positive; only OutOfMemoryError is caught here.
            bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // Callers must handle a null bitmap when memory runs out.
            return null;
        }
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(strokeColor);
        // A glyph id of -1 leaves the bitmap transparent; it is still cached.
        draw(canvas, glyph, size, p);
        synchronized (sLock) {
            sCache.put(key, bmp);
        }
        return bmp;
    }

    public static void draw(Canvas c, int glyph, int box, Paint p) {
        // The caller's paint is changed below, so its style, width, join and cap are saved and
        // restored at the end.
        Paint.Style oldStyle = p.getStyle();
        float oldStroke = p.getStrokeWidth();
        Paint.Join oldJoin = p.getStrokeJoin();
        Paint.Cap oldCap = p.getStrokeCap();
        c.save();
        // After translate then scale, a glyph point x maps to box/2 + x*box; for box 96, x=0.40
        // lands at 86.4. Coordinates within ±0.5 stay inside the box.
        c.translate(box / 2f, box / 2f);
        c.scale(box, box);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeCap(Paint.Cap.ROUND);
        // In unit space, so the stroke scales with the box: 0.055*96 gives about 5.3px.
        p.setStrokeWidth(0.055f);
        switch (glyph) {
            case APPS:
                drawApps(c, p);
                break;
            case SYSTEM:
                drawSystem(c, p);
                break;
            case PHONE:
                drawPhone(c, p);
                break;
            case AC:
                drawAc(c, p);
                break;
            case SETTINGS:
                drawSettings(c, p);
                break;
            case HOME:
                drawHome(c, p);
                break;
            case WALL:
                drawWall(c, p);
                break;
            case TUNE:
                drawTune(c, p);
                break;
            case LAYOUT:
                drawLayout(c, p);
                break;
            case FILE_MANAGER:
                drawFileManager(c, p);
                break;
            case CARLIFE:
                drawCarlife(c, p);
                break;
            case MUSIC:
                drawMusic(c, p);
                break;
            default:
                break;
        }
        c.restore();
        p.setStyle(oldStyle);
        p.setStrokeWidth(oldStroke);
        p.setStrokeJoin(oldJoin);
        p.setStrokeCap(oldCap);
    }

    /**
     * Four squares, each 0.365 wide, with a 0.07 gap around the centre.
     */
    private static void drawApps(Canvas c, Paint p) {
        RectF r = new RectF();
        r.set(-0.40f, -0.40f, -0.035f, -0.035f);
        c.drawRoundRect(r, 0.055f, 0.055f, p);
        r.set(0.035f, -0.40f, 0.40f, -0.035f);
        c.drawRoundRect(r, 0.055f, 0.055f, p);
        r.set(-0.40f, 0.035f, -0.035f, 0.40f);
        c.drawRoundRect(r, 0.055f, 0.055f, p);
        r.set(0.035f, 0.035f, 0.40f, 0.40f);
        c.drawRoundRect(r, 0.055f, 0.055f, p);
    }

    /**
     * The two slider lines and their knobs sit inside the monitor frame, which spans y -0.38 to
     * 0.16.
     */
    private static void drawSystem(Canvas c, Paint p) {
        // monitor + stand + base（线稿监视器）
        c.drawRoundRect(new RectF(-0.42f, -0.38f, 0.42f, 0.16f), 0.07f, 0.07f, p);
        c.drawLine(0.0f, 0.16f, 0.0f, 0.32f, p);
        c.drawLine(-0.18f, 0.36f, 0.18f, 0.36f, p);
        // mixer：2 行滑条 + 游标点（线稿调音台）
        c.drawLine(-0.26f, -0.20f, 0.26f, -0.20f, p);
        c.drawCircle(-0.06f, -0.20f, 0.065f, p);
        c.drawLine(-0.26f, 0.02f, 0.26f, 0.02f, p);
        c.drawCircle(0.12f, 0.02f, 0.065f, p);
    }

    /**
     * Narrow phone body with a speaker line near the top and a small ring near the bottom.
     */
    private static void drawPhone(Canvas c, Paint p) {
        c.drawRoundRect(new RectF(-0.18f, -0.42f, 0.18f, 0.42f), 0.09f, 0.09f, p);
        c.drawLine(-0.07f, -0.30f, 0.07f, -0.30f, p);
        c.drawCircle(0f, 0.30f, 0.03f, p);
    }

    private static void drawAc(Canvas c, Paint p) {
        // Three diameters 60 degrees apart give six arms; canvas y points down, so 90 degrees is
        // vertical.
        double[] azimuths = new double[]{90.0, 30.0, 150.0};
        for (double azimuth : azimuths) {
            double angle = Math.toRadians(azimuth);
            float ux = (float) Math.cos(angle);
            float uy = (float) Math.sin(angle);
            c.drawLine(-ux * 0.40f, -uy * 0.40f, ux * 0.40f, uy * 0.40f, p);
            // On each half of a diameter a branch point sits 0.24 from the centre. Multiplying the
            // ray by sign makes both branches point away from the centre on either half. For
            // azimuth 90 and sign -1, the point is (0, -0.24) and both rays run toward -y.
            for (int sign = -1; sign <= 1; sign += 2) {
                float bx = sign * ux * 0.24f;
                float by = sign * uy * 0.24f;
                for (int branch = -1; branch <= 1; branch += 2) {
                    double rayAngle = angle + branch * sign * Math.toRadians(38.0);
                    c.drawLine(bx, by, bx + (float) Math.cos(rayAngle) * 0.13f * sign,
                            by + (float) Math.sin(rayAngle) * 0.13f * sign, p);
                }
            }
        }
    }

    /**
     * Eight teeth at 45-degree steps, each running from the outer circle at 0.24 out to 0.38.
     */
    private static void drawSettings(Canvas c, Paint p) {
        // 齿轮：外圈 + 内圈 + 8 根齿
        c.drawCircle(0f, 0f, 0.24f, p);
        c.drawCircle(0f, 0f, 0.10f, p);
        for (int i = 0; i < 8; i++) {
            double angle = Math.toRadians(i * 45.0);
            float ux = (float) Math.cos(angle);
            float uy = (float) Math.sin(angle);
            c.drawLine(ux * 0.24f, uy * 0.24f, ux * 0.38f, uy * 0.38f, p);
        }
    }

    /**
     * Both stems rise from the right edge of their note heads to y -0.28, where the beam joins
     * them.
     */
    private static void drawMusic(Canvas c, Paint p) {
        // 双联音符：两个椭圆符头 + 两根竖向符干 + 顶部横梁。
        c.drawOval(new RectF(-0.40f, 0.08f, -0.14f, 0.32f), p);
        c.drawOval(new RectF(0.10f, 0.08f, 0.36f, 0.32f), p);
        c.drawLine(-0.14f, 0.14f, -0.14f, -0.28f, p);
        c.drawLine(0.36f, 0.14f, 0.36f, -0.28f, p);
        c.drawLine(-0.14f, -0.28f, 0.36f, -0.28f, p);
    }

    /**
     * The phone frame is on the left, the screen frame on the right and two short bars between
     * them.
     */
    private static void drawCarlife(Canvas c, Paint p) {
        // 左侧手机外框 + 底部横条
        c.drawRoundRect(new RectF(-0.46f, -0.30f, -0.16f, 0.34f), 0.06f, 0.06f, p);
        c.drawLine(-0.38f, 0.18f, -0.24f, 0.18f, p);
        // 右侧车机屏幕框
        c.drawRoundRect(new RectF(0.12f, -0.18f, 0.46f, 0.24f), 0.06f, 0.06f, p);
        // 中间两条杠：连接示意
        c.drawLine(-0.10f, -0.04f, 0.06f, -0.04f, p);
        c.drawLine(-0.10f, 0.10f, 0.06f, 0.10f, p);
    }

    /**
     * The tab is an open path starting at the frame's top-left corner, so it joins the frame
     * without a closing line.
     */
    private static void drawFileManager(Canvas c, Paint p) {
        // 文件夹：圆角外框 + 左上标签头 + 内部一条横线。
        c.drawRoundRect(new RectF(-0.42f, -0.16f, 0.42f, 0.40f), 0.06f, 0.06f, p);
        Path top = new Path();
        top.moveTo(-0.42f, -0.16f);
        top.lineTo(-0.42f, -0.30f);
        top.lineTo(-0.18f, -0.30f);
        top.lineTo(-0.10f, -0.16f);
        c.drawPath(top, p);
        c.drawLine(-0.26f, 0.10f, 0.26f, 0.10f, p);
    }

    /**
     * The roof spans ±0.42, wider than the ±0.30 body, and the body path is open at the top,
     * beneath the roof.
     */
    private static void drawHome(Canvas c, Paint p) {
        // 房顶：倒V 屋檐
        Path roof = new Path();
        roof.moveTo(-0.42f, -0.02f);
        roof.lineTo(0.0f, -0.40f);
        roof.lineTo(0.42f, -0.02f);
        c.drawPath(roof, p);
        // 房子：U 形主体
        Path body = new Path();
        body.moveTo(-0.30f, -0.10f);
        body.lineTo(-0.30f, 0.40f);
        body.lineTo(0.30f, 0.40f);
        body.lineTo(0.30f, -0.10f);
        c.drawPath(body, p);
        // 门：矩形窄
        c.drawLine(-0.09f, 0.40f, -0.09f, 0.14f, p);
        c.drawLine(0.09f, 0.40f, 0.09f, 0.14f, p);
        c.drawLine(-0.09f, 0.14f, 0.09f, 0.14f, p);
    }

    /**
     * A frame with a zigzag ridge line and a small circle above it.
     */
    private static void drawWall(Canvas c, Paint p) {
        c.drawRoundRect(new RectF(-0.42f, -0.34f, 0.42f, 0.34f), 0.07f, 0.07f, p);
        Path hills = new Path();
        hills.moveTo(-0.32f, 0.20f);
        hills.lineTo(-0.12f, -0.06f);
        hills.lineTo(0.02f, 0.10f);
        hills.lineTo(0.14f, -0.02f);
        hills.lineTo(0.32f, 0.16f);
        c.drawPath(hills, p);
        c.drawCircle(0.17f, -0.16f, 0.062f, p);
    }

    /**
     * The knobs sit at different x positions on the three rails.
     */
    private static void drawTune(Canvas c, Paint p) {
        // 3 条滑杆轨道 + 3 个滑块（不同位置模拟 equalizer 状态），线稿调节台
        c.drawLine(-0.38f, -0.22f, 0.38f, -0.22f, p);
        c.drawLine(-0.38f, 0.00f, 0.38f, 0.00f, p);
        c.drawLine(-0.38f, 0.22f, 0.38f, 0.22f, p);
        c.drawCircle(-0.10f, -0.22f, 0.075f, p);
        c.drawCircle(0.14f, 0.00f, 0.075f, p);
        c.drawCircle(-0.16f, 0.22f, 0.075f, p);
    }

    /**
     * The vertical divider at x 0.06 makes a wider left column, and the horizontal line splits
     * only that column.
     */
    private static void drawLayout(Canvas c, Paint p) {
        // 分栏：大框 + 竖向分栏线 + 左栏横线
        c.drawRoundRect(new RectF(-0.40f, -0.34f, 0.40f, 0.34f), 0.06f, 0.06f, p);
        c.drawLine(0.06f, -0.34f, 0.06f, 0.34f, p);
        c.drawLine(-0.40f, -0.04f, 0.06f, -0.04f, p);
    }

}
