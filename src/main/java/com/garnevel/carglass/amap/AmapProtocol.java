/*
 * Maps navigation icon codes to direction keywords, and direction keywords to Chinese display
 * text, and also holds traffic-light state codes. An icon code goes through iconToDirection to one
 * of the DIR_ strings, and that string can then go through directionText to get a label. The two
 * methods share nothing but these constants, so chaining them in that order turns an icon into
 * text.
 */
package com.garnevel.carglass.amap;

/**
 * 高德协议常量、图标常量及方向转换。
 */
public final class AmapProtocol {

    /**
     * Private constructor, so the class cannot be instantiated from outside; every member is
     * static.
     */
    private AmapProtocol() {}

    // ── 方向字符串 ──────────────────────────────────────────────
    public static final String DIR_LEFT        = "left";
    public static final String DIR_RIGHT       = "right";
    public static final String DIR_STRAIGHT    = "straight";
    public static final String DIR_UTURN       = "uturn";
    public static final String DIR_SLIGHT_LEFT  = "slight_left";
    public static final String DIR_SLIGHT_RIGHT = "slight_right";
    public static final String DIR_HARD_LEFT   = "hard_left";
    public static final String DIR_HARD_RIGHT  = "hard_right";
    public static final String DIR_RING        = "ring";
    public static final String DIR_DEST        = "dest";
    public static final String DIR_NONE        = "none";

    // ── 图标常量 ────────────────────────────────────────────────
    public static final int ICON_NULL           = 0;
    public static final int ICON_CAR            = 1;
    public static final int ICON_TURN_LEFT      = 2;
    public static final int ICON_TURN_RIGHT     = 3;
    public static final int ICON_SLIGHT_LEFT    = 4;
    public static final int ICON_SLIGHT_RIGHT   = 5;
    public static final int ICON_TURN_HARD_LEFT  = 6;
    public static final int ICON_TURN_HARD_RIGHT = 7;
    public static final int ICON_UTURN          = 8;
    public static final int ICON_CONTINUE       = 9;   // 直行
    public static final int ICON_WAY            = 10;
    public static final int ICON_ENTRY_RING     = 11;
    public static final int ICON_LEAVE_RING     = 12;
    public static final int ICON_SAPA           = 13;
    public static final int ICON_TOLL_GATE      = 14;
    public static final int ICON_DESTINATION    = 15;  // 终点
    public static final int ICON_TUNNEL         = 16;
    public static final int ICON_ENTRY_LEFT_RING = 17;
    public static final int ICON_LEAVE_LEFT_RING = 18;
    public static final int ICON_UTURN_RIGHT    = 19;
    public static final int ICON_SPECIAL_CONTINUE = 20;

    /**
     * Ring variants are split by suffix in iconToDirection: the _UTURN ones go to DIR_UTURN, the
     * _CONTINUE ones to DIR_STRAIGHT, and the _LEFT/_RIGHT ones to DIR_RING.
     */
    public static final int ICON_RING_LEFT      = 21;
    public static final int ICON_RING_RIGHT     = 22;
    public static final int ICON_RING_CONTINUE  = 23;
    public static final int ICON_RING_UTURN     = 24;
    public static final int ICON_LEFT_RING_LEFT     = 25;
    public static final int ICON_LEFT_RING_RIGHT    = 26;
    public static final int ICON_LEFT_RING_CONTINUE = 27;
    public static final int ICON_LEFT_RING_UTURN    = 28;

    /**
     * This code sits outside the 0–28 range, yet iconToDirection treats it like a destination.
     */
    public static final int ICON_CHARGE_STATION = 64;  // 充电站

    // ── 红绿灯状态 ──────────────────────────────────────────────
    public static final int LIGHT_UNKNOWN    = 0;
    public static final int LIGHT_RED        = 1;
    public static final int LIGHT_YELLOW     = 2;
    public static final int LIGHT_RED_SOLID  = 3; // 实心红灯
    public static final int LIGHT_GREEN      = 4;

    /**
     * 图标码 → 方向字符串
     */
    public static String iconToDirection(int icon) {
        switch (icon) {
            case ICON_TURN_LEFT:
                return DIR_LEFT;
            case ICON_TURN_RIGHT:
                return DIR_RIGHT;
            case ICON_SLIGHT_LEFT:
                return DIR_SLIGHT_LEFT;
            case ICON_SLIGHT_RIGHT:
                return DIR_SLIGHT_RIGHT;
            case ICON_TURN_HARD_LEFT:
                return DIR_HARD_LEFT;
            case ICON_TURN_HARD_RIGHT:
                return DIR_HARD_RIGHT;
            case ICON_UTURN:
            case ICON_UTURN_RIGHT:
            case ICON_LEFT_RING_UTURN:
            case ICON_RING_UTURN:
                return DIR_UTURN;
            // Straight-through variants, including going straight through a roundabout, all
            // collapse to the same keyword as ICON_CONTINUE.
            case ICON_SPECIAL_CONTINUE:
            case ICON_RING_CONTINUE:
            case ICON_LEFT_RING_CONTINUE:
                return DIR_STRAIGHT;
            case ICON_CONTINUE:
                return DIR_STRAIGHT;
            case ICON_ENTRY_RING:
            case ICON_LEAVE_RING:
            case ICON_ENTRY_LEFT_RING:
            case ICON_LEAVE_LEFT_RING:
            case ICON_RING_LEFT:
            case ICON_RING_RIGHT:
            case ICON_LEFT_RING_LEFT:
            case ICON_LEFT_RING_RIGHT:
                return DIR_RING;
            // Waypoints, service areas and charge stations are all reported as "dest", so a caller
            // cannot tell them apart from the final destination using this string alone.
            case ICON_DESTINATION:
            case ICON_SAPA:
            case ICON_WAY:
            case ICON_CHARGE_STATION:
                return DIR_DEST;
            // Catches the unmapped named icons, as well as any other value, including negatives
            // and codes between 29 and 63.
            default:
                return DIR_NONE;
        }
    }

    /**
     * 方向字符串 → 中文文本
     */
    public static String directionText(String dir) {
        if (DIR_LEFT.equals(dir))        return "左转";
        if (DIR_RIGHT.equals(dir))       return "右转";
        if (DIR_STRAIGHT.equals(dir))    return "直行";
        if (DIR_UTURN.equals(dir))       return "掉头";
        if (DIR_SLIGHT_LEFT.equals(dir))  return "靠左";
        if (DIR_SLIGHT_RIGHT.equals(dir)) return "靠右";
        if (DIR_HARD_LEFT.equals(dir))   return "左后转";
        if (DIR_HARD_RIGHT.equals(dir))  return "右后转";
        if (DIR_RING.equals(dir))        return "环岛";
        if (DIR_DEST.equals(dir))        return "到达";
        // The fallback is the same text as DIR_STRAIGHT, so unknown directions read as going
        // straight.
        return "直行";
    }
}
