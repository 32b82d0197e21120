/*
 * Draws the current turn direction as an outlined arrow, centred in the view and sized to its
 * shorter side, by handing both paints to AmapArrowPainter. Setters repaint only when the value
 * changes, and setIcon first maps a numeric icon code to a direction through AmapProtocol.
 */
package com.garnevel.carglass.amap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 高德仿屏转向图标：把方向画成细线轮廓箭头。 */
public class AmapTurnIconView extends View {

    private String mDir = "straight";
    private Paint mPaint, mFill;
    private int mColor = 0xFFFFFFFF;

    public AmapTurnIconView(Context c) {
        super(c);
        init();
    }

    public AmapTurnIconView(Context c, AttributeSet a) {
        super(c, a);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFill.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Using the shorter side keeps the arrow square in any view shape; a zero size before
            // layout skips drawing.
            float W = Math.min(getWidth(), getHeight());
            if (W <= 0) return;
            mPaint.setColor(mColor);
            // Only the stroke paint gets a shadow; the fill paint shares just the color.
            mPaint.setShadowLayer(4f, 0f, 1f, 0x99000000);
            mFill.setColor(mColor);
            AmapArrowPainter.draw(canvas, mDir, getWidth() / 2f, getHeight() / 2f, W, mPaint, mFill);
        } catch (Throwable ignored) {
        }
    }

    public void setDirection(String dir) {
        // A null direction is stored as "none" so the equality check below never sees null.
        if (dir == null) dir = "none";
        if (!dir.equals(mDir)) {
            mDir = dir;
            invalidate();
        }
    }

    public void setIcon(int icon) {
        setDirection(AmapProtocol.iconToDirection(icon));
    }

    /** 设置图标颜色。 */
    public void setIconColor(int color) {
        if (color != mColor) {
            mColor = color;
            invalidate();
        }
    }
}
