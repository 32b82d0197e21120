/*
 * Contract shared by the desktop clock views: callers set size scale, ARGB colours, which rows
 * show, style, 12/24-hour and seconds display, drag offset and top inset, read back the offset and
 * content height, and start or stop ticking.
 */
package com.garnevel.carglass.view;

/**
 * 桌面时钟统一接口（ClockView / CuteClockView / FlipClockView / KdaClockView）。
 */
public interface ClockFace {

    /** 内容尺寸倍率，1 = 默认。 */
    void setScale(float scale);

    /** 时间、日期、农历颜色（ARGB）。 */
    void setColors(int timeColor, int dateColor, int lunarColor);

    void setShowDate(boolean show);

    void setShowLunar(boolean show);

    /** 样式 2（仅部分时钟支持）。 */
    void setStyle2(boolean style2);

    /** 日期行间距倍率。 */
    void setDateGapScale(float gapScale);

    void set24Hour(boolean is24);

    void setShowSeconds(boolean show);

    /** 绘制内容的偏移（px，拖动摆放）。 */
    void setContentOffset(float dx, float dy);

    float getOffsetX();

    float getOffsetY();

    /** 顶部需让开的区域（px）。 */
    void setTopInset(float px);

    /** 绘制内容块高度（px）。 */
    float getContentHeight();

    void startTicking();

    void stopTicking();
}
