/*
 * A common contract for gauge widgets, so callers can set range, value, text and colors and attach
 * a notch source without knowing the concrete view; asView returns the View to place in a layout.
 */
package com.garnevel.carglass.view;

import android.view.View;

/**
 * 仪表指示器统一接口。
 */
public interface IGaugeView {

    // 父容器注入的提醒值。返回 NO_NOTCH 表示不画提示。
    interface NotchProvider {
        int getNotchValue();
    }

    /** 无提醒值，不绘制。 */
    int NO_NOTCH = Integer.MIN_VALUE;

    void setRange(float minV, float maxV);

    void setValue(float value);

    void setValueImmediate(float value);

    void setUnit(String unit);

    // 注入提醒值提供方；NO_NOTCH 则不绘制
    void setNotchProvider(NotchProvider provider);

    // 数字上方的模式标签
    void setLabel(String label);

    // 显示小数位数（0=整数）
    void setDecimals(int decimals);

    void setDangerFrom(float frac);

    void setColors(int progressStart, int progressMid, int progressEnd);

    void setTextColors(int valueColor, int labelColor);

    int getAccentColor();

    View asView();
}
