/*
 * Custom view that fills its bounds with a fixed four-stop diagonal gradient in a rounded
 * rectangle. It then draws an inset card through PlainGlass.Painter, using the GlassConfig read
 * from the context on each draw. The gradient shader is cached in mBg and rebuilt only when the
 * width or height differs from the stored key.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.glass.PlainGlass;

/**
 * Glass sample preview: gradient backdrop + glass card drawn with the current GlassConfig.
 */
public class GlassSampleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final RectF mCard = new RectF();
    private final PlainGlass.Painter mGlass = new PlainGlass.Painter();

    private LinearGradient mBg;
    /**
     * -1 matches no laid-out size, and a null mBg already forces the first build.
     */
    private float mBgKeyW = -1f;
    private float mBgKeyH = -1f;

    public GlassSampleView(Context context) {
        super(context);
        init();
    }

    public GlassSampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GlassSampleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Clears the skip-drawing flag so that onDraw is called.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Skips drawing until layout gives a size, so no zero-size gradient is ever built.
        if (w <= 0f || h <= 0f) return;

        float dp = getResources().getDisplayMetrics().density;
        GlassConfig cfg = GlassConfig.get(getContext());

        // The gradient runs corner to corner and is rebuilt when the width or height changes.
        if (mBg == null || mBgKeyW != w || mBgKeyH != h) {
            mBg = new LinearGradient(0f, 0f, w, h,
                    new int[]{0xFF2B3A67, 0xFF6D4A8C, 0xFFC4627A, 0xFFE8A05C},
                    new float[]{0f, 0.38f, 0.72f, 1f},
                    Shader.TileMode.CLAMP);
            mBgKeyW = w;
            mBgKeyH = h;
        }
        mRect.set(0f, 0f, w, h);
        mPaint.setShader(mBg);
        mPaint.setStyle(Paint.Style.FILL);
        // The 10 dp corner radius also serves as the card's inset from each edge.
        float r = 10f * dp;
        canvas.drawRoundRect(mRect, r, r, mPaint);

        mCard.set(r, r, w - r, h - r);
        // The card radius is 22 percent of its shorter side; a 300 by 120 px card gets 26.4 px.
        float radius = Math.min(mCard.width(), mCard.height()) * 0.22f;

        // Takes the backdrop shader off mPaint before the glass card is drawn.
        mPaint.setShader(null);
        mGlass.draw(canvas, mCard, radius, cfg, dp, 1f);
    }
}
