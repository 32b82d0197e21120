/*
 * Draws navigation maneuver icons onto an Android Canvas. Each maneuver string maps to fixed
 * shapes in a 100-unit square. draw positions and scales that square and sets the stroke paint's
 * width, style, cap and join, then drawImpl picks shapes by maneuver. Shafts are stroked through
 * polyline, and arrowheads are filled triangles from head. The stroke paint keeps those settings
 * after the call, while the canvas transform is saved and restored around it.
 */
package com.garnevel.carglass.amap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * 高德风格转向箭头的 Android Canvas 实现。
 *
 * <p>本类在 100 x 100 单位坐标画布上画出以下 maneuver 类型的箭头:
 * <ul>
 *   <li><b>straight / 其他 (default)</b> — 直行箭头</li>
 *   <li><b>left</b> — 90° 左转弯(L-shape + 横箭头指左)</li>
 *   <li><b>right</b> — 90° 右转弯(L-shape + 横箭头指右)</li>
 *   <li><b>uturn</b> — 掉头(半环 + 两侧竖线 + 向下箭头)</li>
 *   <li><b>slight_left/right</b> — 斜向箭头</li>
 *   <li><b>hard_left/right</b> — 急转弯(折线 + 向上箭头)</li>
 *   <li><b>ring</b> — 环岛(300° 圆弧 + 箭头)</li>
 *   <li><b>dest</b> — 终点(垂直主线 + 三角旗)</li>
 *   <li><b>none</b> — 路线点(空心圆 + 实心点)</li>
 * </ul>
 */
public final class AmapArrowPainter {

    private AmapArrowPainter() {}

    // 箭头风格常量(100 单位画布):
    //   - 主线宽 14
    //   - 箭头头:长度 20,半宽 14,填充三角形
    private static final float STROKE = 14f;
    private static final float HEAD_LEN = 20f;
    private static final float HEAD_W = 14f;

    /** 在指定位置用指定画笔画箭头。(cx, cy) = 箭头在 canvas 上的中心,sizePx = 边长。
     * 内部使用 100 x 100 单位坐标画布,按 sizePx 缩放到目标尺寸*/
    public static void draw(
        Canvas canvas,
        String maneuver,
        float cx,
        float cy,
        float sizePx,
        Paint strokePaint,
        Paint fillPaint) {
        canvas.save();
        // Moves the square's top-left corner to (cx - sizePx/2, cy - sizePx/2); e.g. cx=200,
        // sizePx=80 puts the left edge at 160.
        canvas.translate(cx - sizePx / 2f, cy - sizePx / 2f);
        // For example, sizePx 80 gives 0.8, so the 100-unit square becomes 80 px.
        float scale = sizePx / 100f;
        canvas.scale(scale, scale);
        // Width is in unit coordinates and is scaled by the canvas matrix, so 14 units draws 11.2
        // px at scale 0.8.
        strokePaint.setStrokeWidth(STROKE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        drawImpl(canvas, maneuver, strokePaint, fillPaint);
        // Undoes the translate and scale so the caller's canvas state is unchanged.
        canvas.restore();
    }

    private static void drawImpl(Canvas canvas, String maneuver, Paint stroke, Paint fill) {
        // A null maneuver is drawn as straight, and unknown strings also reach the default branch.
        String m = maneuver == null ? "straight" : maneuver;
        switch (m) {
            case "left":
                // Every shaft starts at bottom-centre (50, 88), so the different icons line up.
                polyline(canvas, stroke, 50f, 88f, 50f, 40f, 22f, 40f);
                head(canvas, fill, 22f, 40f, -1f, 0f);
                break;
            case "right":
                polyline(canvas, stroke, 50f, 88f, 50f, 40f, 78f, 40f);
                head(canvas, fill, 78f, 40f, 1f, 0f);
                break;
            case "slight_left":
                polyline(canvas, stroke, 50f, 88f, 50f, 56f, 26f, 32f);
                // 0.707 approximates a unit 45° diagonal; head normalizes the direction anyway.
                head(canvas, fill, 26f, 32f, -0.707f, -0.707f);
                break;
            case "slight_right":
                polyline(canvas, stroke, 50f, 88f, 50f, 56f, 74f, 32f);
                head(canvas, fill, 74f, 32f, 0.707f, -0.707f);
                break;
            case "hard_left":
                polyline(canvas, stroke, 50f, 88f, 50f, 60f, 32f, 60f, 32f, 42f);
                head(canvas, fill, 32f, 42f, 0f, -1f);
                break;
            case "hard_right":
                polyline(canvas, stroke, 50f, 88f, 50f, 60f, 68f, 60f, 68f, 42f);
                head(canvas, fill, 68f, 42f, 0f, -1f);
                break;
            case "uturn":
                // 掉头:上方半环 + 两侧竖线 + 左侧向下箭头
                RectF arc = new RectF(26f, 12f, 74f, 60f);
                // Angles run clockwise with y pointing down, so starting at 180° and sweeping 180°
                // traces the top half from (26, 36) over to (74, 36).
                canvas.drawArc(arc, 180f, 180f, false, stroke);
                canvas.drawLine(74f, 36f, 74f, 88f, stroke);
                // The left leg ends higher than the right one, at 74, leaving room for the
                // downward head whose tip reaches y = 94.
                canvas.drawLine(26f, 36f, 26f, 74f, stroke);
                head(canvas, fill, 26f, 74f, 0f, 1f);
                break;
            case "ring":
                // 环岛:300° 圆弧 + 出口箭头
                canvas.drawArc(new RectF(22f, 20f, 78f, 76f), 60f, 300f, false, stroke);
                // (0.8, -0.6) is already unit length, since 0.64 + 0.36 = 1.
                head(canvas, fill, 61f, 22.5f, 0.8f, -0.6f);
                break;
            case "dest":
                // 终点:垂直线 + 三角旗
                canvas.drawLine(30f, 88f, 30f, 20f, stroke);
                Path flag = new Path();
                flag.moveTo(30f, 14f);
                flag.lineTo(80f, 36f);
                flag.lineTo(30f, 56f);
                canvas.drawPath(flag, fill);
                break;
            case "none":
                // 路线点:空心圆 + 实心点
                canvas.drawCircle(50f, 50f, 22f, stroke);
                canvas.drawCircle(50f, 50f, 9f, fill);
                break;
            case "straight":
            default:
                polyline(canvas, stroke, 50f, 88f, 50f, 30f);
                head(canvas, fill, 50f, 30f, 0f, -1f);
                break;
        }
    }

    /** 在终点位置画箭头头(用指向方向 dir + 终点坐标)*/
    private static void head(
        Canvas canvas, Paint fill, float tx, float ty, float dirX, float dirY) {
        // dir 归一化
        float len = (float) Math.sqrt(dirX * dirX + dirY * dirY);
        // A zero direction vector would divide by zero, so no head is drawn.
        if (len == 0) return;
        dirX /= len;
        dirY /= len;
        // 箭头三角:顶点在终点 + HEAD_LEN * dir,底边中心在终点 - 3*dir
        Path p = new Path();
        // For straight, tip = (50, 30) + 20·(0, -1) = (50, 10), and the base centre is (50, 33).
        float tipX = tx + dirX * HEAD_LEN;
        float tipY = ty + dirY * HEAD_LEN;
        // The base sits 3 units behind the shaft end, so the shaft's round cap is covered by the
        // triangle.
        float baseX = tx - dirX * 3f;
        float baseY = ty - dirY * 3f;
        // 底边横向扩展,垂直 dir
        float perpX = -dirY * HEAD_W;
        // The perpendicular (-dirY, dirX)·14 is (14, 0) for an upward head, giving corners (64,
        // 33) and (36, 33).
        float perpY = dirX * HEAD_W;
        p.moveTo(tipX, tipY);
        p.lineTo(baseX + perpX, baseY + perpY);
        p.lineTo(baseX - perpX, baseY - perpY);
        canvas.drawPath(p, fill);
    }

    /**
     * pts holds x, y pairs and needs an even length of at least two, otherwise indexing throws.
     */
    private static void polyline(Canvas canvas, Paint p, float... pts) {
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            path.lineTo(pts[i], pts[i + 1]);
        }
        canvas.drawPath(path, p);
    }
}
