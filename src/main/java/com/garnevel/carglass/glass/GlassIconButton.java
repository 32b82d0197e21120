/*
 * Extends GlassCardView with two children added during construction: a fixed-size ImageView
 * centred in the card and a single-line white TextView pinned to the bottom centre with an 8 dp
 * margin. The setters forward straight to those children. The size and offset setters convert dp
 * to pixels with the display density and edit the icon's existing FrameLayout parameters in place.
 */
package com.garnevel.carglass.glass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 玻璃图标按钮：居中图标 + 底部文字。
 */
public class GlassIconButton extends GlassCardView {

    private ImageView mIcon;
    private TextView  mLabel;
    private int mIconSize;
    private boolean mLabelVisible = true;

    /**
     * In all three constructors, init runs after the superclass constructor.
     */
    public GlassIconButton(Context c) { super(c); init(c); }
    public GlassIconButton(Context c, AttributeSet a) { super(c, a); init(c); }
    public GlassIconButton(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    private void init(Context c) {
        float d = c.getResources().getDisplayMetrics().density;
        // The default icon box is 44 dp square, which is 132 px at density 3.
        mIconSize = (int) (44 * d);
        mIcon = new ImageView(c);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(mIconSize, mIconSize, Gravity.CENTER);
        addView(mIcon, lp);

        mLabel = new TextView(c);
        mLabel.setTextColor(0xEEFFFFFF);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mLabel.setSingleLine(true);
        mLabel.setGravity(Gravity.CENTER);
        // Adds a 2 px text shadow, offset 1 px downward, in 40% black.
        mLabel.setShadowLayer(2f, 0, 1, 0x66000000);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp2.bottomMargin = (int) (8 * d);
        addView(mLabel, lp2);
    }

    public void setIconResource(int resId) { mIcon.setImageResource(resId); }
    public void setIcon(Drawable d) { mIcon.setImageDrawable(d); }

    /**
     * Re-applies the stored visibility, so setting text never shows a label hidden by
     * setLabelVisible(false).
     */
    public void setLabel(CharSequence s) {
        mLabel.setText(s);
        mLabel.setVisibility(mLabelVisible ? VISIBLE : GONE);
    }

    public void setLabelColor(int color) { mLabel.setTextColor(color); }
    public void setLabelTextSize(float spSize) { mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize); }
    public void setLabelMaxWidth(int px) { mLabel.setMaxWidth(px); }
    public void setLabelEllipsize() { mLabel.setEllipsize(TextUtils.TruncateAt.END); }

    /** 自定义图标区尺寸（dp）。 */
    public void setIconSizeDp(int dp) {
        mIconSize = (int) (dp * getResources().getDisplayMetrics().density);
        // The cast relies on the params created in init; this setter and setIconOffsetDp edit the
        // same object, so each keeps the other's changes.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIcon.getLayoutParams();
        lp.width = lp.height = mIconSize;
        mIcon.setLayoutParams(lp);
    }
    /** 自定义图标区 Y 偏移（dp）：图标改为顶部水平居中，上边距为该偏移。 */
    public void setIconOffsetDp(int dp) {
        int px = (int) (dp * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIcon.getLayoutParams();
        // Switches the icon from centred to top-anchored; dp 10 at density 2 puts it 20 px below
        // the top.
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = px;
        mIcon.setLayoutParams(lp);
    }
    /** 自定义文字颜色 alpha（0..1）。 */
    public void setLabelAlpha(float a) {
        // Replaces any colour from setLabelColor with white; a = 0.5 gives alpha 127.
        mLabel.setTextColor(Color.argb((int)(255*a), 255, 255, 255));
    }

    public void setLabelVisible(boolean visible) {
        mLabelVisible = visible;
        // GONE takes the label out of layout rather than only hiding it.
        mLabel.setVisibility(visible ? VISIBLE : GONE);
    }
}
