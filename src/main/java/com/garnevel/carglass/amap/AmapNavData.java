/*
 * Holds one parsed navigation frame, including its list of per-lane lights, and formats its
 * distances and times for display. fromJson reads short JSON keys into the fields, keeping a
 * field's default when its key is missing, and returns null when the text cannot be parsed. -1
 * marks an unknown distance, time, speed or count, which the formatters show as "--".
 */
package com.garnevel.carglass.amap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 高德导航数据模型，JSON 解析用 org.json，解析失败返回 null。
 */
public class AmapNavData {

    public static class Light {
        public int status;      // >0 为有效灯，决定灯色
        public int countdown;   // 倒计时（秒）
        public String dir;
        public int waitRound;
        public int greenLast = -1;

        public Light() { this.dir = "straight"; this.greenLast = -1; }
        public Light(int status, int countdown, String dir) {
            this.greenLast = -1;
            this.status = status;
            this.countdown = countdown;
            this.dir = dir;
        }
    }

    public int version = 1;
    public long ts;
    public String source = "";
    /** JSON 中 guide == 1 */
    public boolean guiding;

    // Group 1: Actions & Current
    public int icon = 9;
    public String dir = "straight";
    public int segRemainDis = -1;
    public int nextIcon = 0;
    public int nextSegRemainDis = -1;
    public String curRoad = "";
    public String nextRoad = "";

    // Group 2: Trip & Route Summary
    public int routeRemainDis = -1;
    public int routeRemainTime = -1;
    public String eta = "";
    public int speed = -1;
    public int limit = -1;

    // Group 3: Hazards
    public int cameraDist = -1;
    public int cameraSpeed = -1;

    // Group 4: Lights List Root
    public int routeRemainLightNum = -1;

    public List<Light> lights = new ArrayList<>();

    private static String trim(String s) {
        // Drops only a trailing ".0", so "2.0" becomes "2" while "1.5" stays.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Examples: 850 gives "850", 1500 gives "1.5", 2000 gives "2", 12345 gives "12"; fmtDisUnit
     * supplies the matching unit. Locale.CHINA keeps the decimal separator a dot.
     */
    public static String fmtDis(int m) {
        if (m < 0) return "--";
        if (m < 1000) return String.valueOf(m);
        if (m < 10000) return trim(String.format(Locale.CHINA, "%.1f", m / 1000f));
        return String.valueOf(Math.round(m / 1000f));
    }

    public static String fmtDisUnit(int m) {
        if (m < 0) return "";
        return m < 1000 ? "米" : "公里";
    }

    /**
     * Minutes are truncated: 3725 s gives 1 h 2 min, 300 s gives 5 min, and anything under 60 s,
     * including 0, gives the under-one-minute text.
     */
    public static String fmtTime(int s) {
        if (s < 0) return "--";
        int h = s / 3600;
        int min = (s % 3600) / 60;
        if (h > 0) return h + "小时" + min + "分";
        if (min > 0) return min + "分钟";
        return "1分钟内";
    }

    public static AmapNavData fromJson(String jsonStr) {
        try {
            JSONObject o = new JSONObject(jsonStr);
            AmapNavData d = new AmapNavData();

            d.version = o.optInt("v", 1);
            // Falls back to the parse time; AmapHudManager.post overwrites this with the receive
            // time in any case.
            d.ts = o.optLong("ts", System.currentTimeMillis());
            d.source = o.optString("src", "");
            d.guiding = o.optInt("guide", 0) == 1;

            d.icon = o.optInt("icon", 9);
            d.dir = o.optString("dir", AmapProtocol.iconToDirection(d.icon));
            // An empty "dir" value also falls back to the direction derived from icon.
            if (d.dir == null || d.dir.length() == 0) d.dir = AmapProtocol.iconToDirection(d.icon);
            d.segRemainDis = o.optInt("dist", -1);
            d.nextIcon = o.optInt("nextIcon", 0);
            d.nextSegRemainDis = o.optInt("nextDist", -1);
            d.curRoad = o.optString("road", "");
            d.nextRoad = o.optString("nextRoad", "");

            d.routeRemainDis = o.optInt("remainDis", -1);
            d.routeRemainTime = o.optInt("remainTime", -1);
            d.eta = o.optString("eta", "");
            d.speed = o.optInt("speed", -1);
            d.limit = o.optInt("limit", -1);

            d.cameraDist = o.optInt("cameraDist", -1);
            d.cameraSpeed = o.optInt("cameraSpeed", -1);

            d.routeRemainLightNum = o.optInt("lightNum", -1);

            JSONArray arr = o.optJSONArray("lights");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    // Array entries that are not objects are skipped; each light defaults to
                    // status 0, countdown -1 and dir "straight".
                    if (item != null) {
                        Light l = new Light();
                        l.status = item.optInt("s", 0);
                        l.countdown = item.optInt("c", -1);
                        l.dir = item.optString("d", "straight");
                        l.waitRound = item.optInt("w", 0);
                        l.greenLast = item.optInt("g", -1);
                        d.lights.add(l);
                    }
                }
            }
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isStale(long now) {
        // Stale when no timestamp is set or it is more than 8000 ms old; e.g. ts=1000 is still
        // fresh at now=9000 and stale at 9001.
        return ts <= 0 || (now - ts) > 8000;
    }
}
