/*
 * Holds one scheduled task as public fields coded by int constants. Each task has a trigger, a
 * dispatch delay, an action with its payload strings, and run marks. The static name helpers build
 * the one-line Chinese summary used in lists and the editor. summary joins triggerName and
 * actionName, and actionName delegates to sysName, deskActionName or phoneAppName. toJson and
 * fromJson round-trip every field; fromJson fills defaults for missing keys and clamps delaySec
 * into 0..DELAY_MAX_SEC.
 */
package com.garnevel.carglass.task;

import com.jalbevo.link.AppLabelMap;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 计划任务数据类 + JSON 编解码。
 * 单个任务最长延时 DELAY_MAX_SEC（600 秒 = 10 分钟），再长上限死。
 * <p>
 * 关键约定：
 * 1. 所有动作入口空指针/解析异常都返回默认值，绝不崩进程；
 * 2. trigger/cond/action/sysOp/deskOp/payA/payB 都给默认值，bare 构造可用。
 */
public class TaskItem {

    /**
     * Trigger kinds stored in trigger. TRIGGER_ALARM reads alarmAt, TRIGGER_COND reads cond, and
     * TRIGGER_BOOT needs neither.
     */
    public static final int TRIGGER_BOOT  = 0;
    public static final int TRIGGER_ALARM = 1;
    public static final int TRIGGER_COND  = 2;

    /**
     * Condition codes stored in cond, used when trigger is TRIGGER_COND. condName turns them into
     * labels.
     */
    public static final int COND_POWER_ON  = 0;
    public static final int COND_POWER_OFF = 1;
    public static final int COND_USB       = 2;
    public static final int COND_USB_OFF   = 3;
    public static final int COND_BT_CONN   = 4;
    public static final int COND_BT_OFF    = 5;
    public static final int COND_PHONE     = 6;
    public static final int COND_REVERSE   = 7;

    /**
     * Action codes stored in action. TaskExecutor.run dispatches on these values, and actionName
     * labels them.
     */
    public static final int A_OPEN_APP  = 0;
    public static final int A_SYSTEM    = 1;
    public static final int A_DESKTOP   = 2;
    /** 应用层支路：打开手机应用（走手机投屏）。payA=包名，payB=中文名。 */
    public static final int A_PHONE_APP = 3;

    // 系统开关：行车电脑能做的几类
    public static final int SYS_WIFI_ON      = 0;
    public static final int SYS_WIFI_OFF     = 1;
    public static final int SYS_BT_ON        = 2;
    public static final int SYS_BT_OFF       = 3;
    public static final int SYS_HOTSPOT_ON   = 4; // setWifiApEnabled
    public static final int SYS_HOTSPOT_OFF  = 5;

    // 桌面操作：换主题/换壁纸/昼夜模式
    public static final int DESK_THEME     = 0; // payA 主题序号
    public static final int DESK_WALLPAPER = 1; // payA 空/"next"=下一张 / "prev"=上一张 / 其它=指定壁纸名
    public static final int DESK_DAY_NIGHT = 2; // payA "day"/"night"

    /** 单个任务延时上限（秒）= 10 分钟。再长上限死。 */
    public static final int DELAY_MAX_SEC = 600;

    /**
     * A fresh random UUID is assigned by the constructor. fromJson keeps that fresh value only
     * when the JSON has no "id". TaskStore looks tasks up by this id.
     */
    public String id;
    public String name = "";

    // ---- 触发 ----
    public int  trigger = TRIGGER_BOOT;
    // trigger == TRIGGER_ALARM：每天到点
    public long alarmAt     = 0;        // 距当天 0:00 的毫秒
    public int  alarmRepeat = 0;        // 保留字段
    // trigger == TRIGGER_COND
    public int  cond        = COND_POWER_ON;
    /**
     * Adds " (单次)" to the trigger label. A bare constructor sets it true, but fromJson reads a
     * missing key as false.
     */
    public boolean oneShot  = true;

    // ---- 派发延时 ----
    public int  delaySec = 1;           // 0 .. DELAY_MAX_SEC

    // ---- 动作 ----
    public int    action = A_OPEN_APP;
    public int    sysOp  = SYS_WIFI_ON;
    public int    deskOp = DESK_THEME;
    /**
     * What this string means depends on action and deskOp: a package name, a theme index as text,
     * a wallpaper keyword or name, or "day"/"night".
     */
    public String payA   = "";          // 包名 / 主题序号 / 壁纸 / 昼夜
    public String payB   = "";          // 中文名

    // ---- 运行标记 ----
    public boolean enabled = true;
    /**
     * lastRun and lastErr are written back by TaskStore.markResultAsync after a run. lastErr holds
     * TaskExecutor's message, or an empty string on success.
     */
    public long    lastRun = 0;
    public String  lastErr = "";

    /**
     * Only the id is generated here; every other field keeps the default written at its
     * declaration.
     */
    public TaskItem() {
        this.id = UUID.randomUUID().toString();
    }

    // -------- 触发标签（供 UI 一句话展示） --------
    public static String condName(int c) {
        // Unknown codes get the generic "条件触发" instead of an empty string, so a label always
        // shows.
        switch (c) {
            case COND_POWER_ON:  return "接通电源";
            case COND_POWER_OFF: return "断开电源";
            case COND_USB:       return "USB 接入";
            case COND_USB_OFF:   return "USB 拔出";
            case COND_BT_CONN:   return "蓝牙已连接";
            case COND_BT_OFF:    return "蓝牙断开";
            case COND_PHONE:     return "手机已连接";
            case COND_REVERSE:   return "倒车";
            default:             return "条件触发";
        }
    }
    public static String sysName(int op) {
        switch (op) {
            case SYS_WIFI_ON:     return "打开 WiFi";
            case SYS_WIFI_OFF:    return "关闭 WiFi";
            case SYS_BT_ON:       return "打开蓝牙";
            case SYS_BT_OFF:      return "关闭蓝牙";
            case SYS_HOTSPOT_ON:  return "打开热点";
            case SYS_HOTSPOT_OFF: return "关闭热点";
            default:              return "系统开关";
        }
    }
    public static String deskName(int op) {
        switch (op) {
            case DESK_THEME:     return "切换主题";
            case DESK_WALLPAPER: return "切换壁纸";
            case DESK_DAY_NIGHT: return "昼夜切换";
            default:             return "桌面动作";
        }
    }

    // -------- 一句话描述（编辑器摘要 + 列表行） --------

    public String summary() {
        // Joins trigger, delay and action with " · ". For example, an alarm at 27000000 ms,
        // one-shot, a 5-second delay and sysOp SYS_BT_ON gives "定时 07:30 (单次) · 延时 5 秒 · 打开蓝牙".
        String trig = triggerName(this);
        StringBuilder sb = new StringBuilder();
        sb.append(trig).append(" · 延时 ").append(delaySec).append(" 秒 · ");
        sb.append(actionName(this));
        return sb.toString();
    }

    /**
     * Alarm and boot are checked first. Any other trigger value, including unknown ones, is
     * labelled through condName(cond).
     */
    public static String triggerName(TaskItem t) {
        if (t == null) return "";
        String head;
        if (t.trigger == TRIGGER_ALARM) {
            head = "定时 " + hhmm(t.alarmAt);
        } else if (t.trigger == TRIGGER_BOOT) {
            head = "桌面启动";
        } else {
            head = condName(t.cond);
        }
        if (t.oneShot) head += " (单次)";
        return head;
    }

    public static String actionName(TaskItem t) {
        if (t == null) return "";
        switch (t.action) {
            case A_OPEN_APP: {
                // Prefers the display name in payB and falls back to the package name in payA when
                // payB is empty.
                String body = (t.payB != null && t.payB.length() > 0) ? t.payB : t.payA;
                return "打开 " + body;
            }
            case A_SYSTEM:    return sysName(t.sysOp);
            case A_DESKTOP:   return deskActionName(t);
            case A_PHONE_APP: return "打开手机应用 " + phoneAppName(t.payA, t.payB);
            default:          return "未知动作";
        }
    }

    /**
     * A_PHONE_APP 行展示中文名：
     * - payB 非空且不是包名格式 → 直接用
     * - 否则按 payA 包名查 AppLabelMap
     * - 查不到再用 payB，最后用包名
     */
    private static String phoneAppName(String pkg, String label) {
        // 1) payB 非空且不是包名格式 → 用户自定义中文名，直接用
        if (label != null && label.length() > 0 && !looksLikePackage(label)) {
            return label;
        }
        // 2) payA 查表 → 中文名
        String lookup = pkg;
        // Step 2 runs when label is blank or looks like a package. It looks up a display name for
        // payA in AppLabelMap.
        String mapped = AppLabelMap.labelOf(lookup);
        // A mapped value equal to the package name counts as a miss, so the code goes on to the
        // label and package fallbacks.
        if (mapped != null && mapped.length() > 0 && !mapped.equals(lookup)) {
            return mapped;
        }
        // 3) 表里没有：用调用方传下来的原始 label（即便是包名也比空字符串强）
        if (label != null && label.length() > 0) return label;
        return pkg == null ? "" : pkg;
    }

    /**
     * Treats a string as a package name when it contains a dot that is not the first character and
     * has no spaces. "com.x" passes. ".x" fails. "My App.v2" fails because of its space.
     */
    private static boolean looksLikePackage(String s) {
        if (s == null || s.indexOf('.') <= 0) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Besides the ASCII space, the ideographic full-width space also counts, so labels
            // typed with a Chinese input method are not mistaken for package names.
            if (c == ' ' || c == '　') return false;
        }
        return true;
    }

    /**
     * Decodes payA the same way TaskExecutor.desktopOp does: theme index defaulting to 0,
     * next/prev/name for wallpaper, exact "night" for day-night. The label therefore matches what
     * will actually run.
     */
    public static String deskActionName(TaskItem t) {
        if (t == null) return "";
        switch (t.deskOp) {
            case DESK_THEME:
                return "切换主题：" + DesktopActions.themeName(
                        parseIntOr(t.payA, 0));
            case DESK_WALLPAPER: {
                String p = t.payA;
                if (p == null || p.length() == 0 || "next".equals(p)) {
                    return "切换壁纸：下一张";
                } else if ("prev".equals(p)) {
                    return "切换壁纸：上一张";
                } else {
                    return "切换壁纸：" + DesktopActions.wallName(p);
                }
            }
            case DESK_DAY_NIGHT:
                return "night".equals(t.payA) ? "切到夜晚壁纸" : "切到白天壁纸";
            default: return "桌面动作";
        }
    }

    private static int parseIntOr(String s, int def) {
        if (s == null || s.length() == 0) return def;
        try { return Integer.parseInt(s.trim()); } catch (Throwable t) { return def; }
    }

    /** 把 alarmAt 反解成 HH:MM 字符串（列表行用） */
    public static String hhmm(long alarmAt) {
        // Splits milliseconds since midnight into hours and minutes; seconds are dropped. 27000000
        // gives 7 h and 1800000 left over, which is 30 min, so the result is "07:30". Hours do not
        // wrap, so 90000000 shows "25:00".
        long h = alarmAt / 3600000L; alarmAt %= 3600000L;
        long m = alarmAt / 60000L;
        // A negative alarmAt makes h or m negative, and these clamps turn such values into 0.
        if (h < 0) h = 0; if (m < 0) m = 0;
        StringBuilder sb = new StringBuilder();
        if (h < 10) sb.append('0');
        sb.append(h).append(':');
        if (m < 10) sb.append('0');
        sb.append(m);
        return sb.toString();
    }

    // -------- JSON --------

    public JSONObject toJson() {
        // A JSONException on any put is swallowed. The object is returned holding whatever fields
        // were written before the failure.
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("name", name);
            o.put("trigger", trigger);
            o.put("alarmAt", alarmAt);
            o.put("alarmRepeat", alarmRepeat);
            o.put("oneShot", oneShot);
            o.put("cond", cond);
            o.put("delaySec", delaySec);
            o.put("action", action);
            o.put("sysOp", sysOp);
            o.put("deskOp", deskOp);
            o.put("payA", payA);
            o.put("payB", payB);
            o.put("enabled", enabled);
            o.put("lastRun", lastRun);
            o.put("lastErr", lastErr);
        } catch (Exception ignored) { }
        return o;
    }

    public static TaskItem fromJson(JSONObject o) {
        if (o == null) return null;
        // Starts from a fresh TaskItem so its UUID can serve as the fallback id. Every other field
        // is read with an explicit default, so a partial or old JSON object still decodes.
        TaskItem t = new TaskItem();
        t.id          = o.optString("id", t.id);
        t.name        = o.optString("name", "");
        t.trigger     = o.optInt("trigger", TRIGGER_BOOT);
        t.alarmAt     = o.optLong("alarmAt", 0);
        t.alarmRepeat = o.optInt("alarmRepeat", 0);
        t.oneShot     = o.optBoolean("oneShot", false);
        t.cond        = o.optInt("cond", COND_POWER_ON);
        t.delaySec    = o.optInt("delaySec", 1);
        t.action      = o.optInt("action", A_OPEN_APP);
        t.sysOp       = o.optInt("sysOp", SYS_WIFI_ON);
        t.deskOp      = o.optInt("deskOp", DESK_THEME);
        t.payA        = o.optString("payA", "");
        t.payB        = o.optString("payB", "");
        t.enabled     = o.optBoolean("enabled", true);
        t.lastRun     = o.optLong("lastRun", 0);
        t.lastErr     = o.optString("lastErr", "");
        // delaySec is clamped only here. For example, -5 becomes 0 and 900 becomes 600. Values set
        // directly on the field are not checked.
        if (t.delaySec < 0) t.delaySec = 0;
        if (t.delaySec > DELAY_MAX_SEC) t.delaySec = DELAY_MAX_SEC;
        return t;
    }
}
