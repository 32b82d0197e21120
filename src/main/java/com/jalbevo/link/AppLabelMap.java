/*
 * Turns Android package names into display labels and screens packages and labels out of app
 * lists. labelOf looks a name up in a table of known packages, filled once at class load, and
 * otherwise falls back to the capitalised last dot segment. isJunkPackage flags packages whose
 * lowercased name contains any listed system or tool fragment. isGenericLabel flags labels that
 * are nothing but a bare English placeholder word. All state is static and is only written during
 * class initialisation, and the three checks do not depend on each other, so callers may use them
 * in any order.
 */
package com.jalbevo.link;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** 常见包名 → 中文应用名 */
public final class AppLabelMap {

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private AppLabelMap() {
    }

    /**
     * Keys are exact, case-sensitive package names, and several keys share one label, so the
     * mapping cannot be reversed to a single package. The map is written only in the static block
     * below and is never handed out, so lookups always see the same table.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        // A repeated put with an existing key would silently replace the earlier label, so for any
        // key the later line wins.
        NAMES.put("com.autonavi.minimap", "高德地图");
        NAMES.put("com.autonavi.amapauto", "高德地图车机版");
        NAMES.put("com.baidu.BaiduMap", "百度地图");
        NAMES.put("com.baidu.naviauto", "百度地图车机版");
        NAMES.put("com.tencent.map", "腾讯地图");
        NAMES.put("com.tencent.qqmusic", "QQ音乐");
        NAMES.put("com.netease.cloudmusic", "网易云音乐");
        NAMES.put("com.kugou.android", "酷狗音乐");
        NAMES.put("cn.kuwo.player", "酷我音乐");
        NAMES.put("com.ximalaya.ting.android", "喜马拉雅");
        NAMES.put("com.tencent.karaoke", "全民K歌");
        NAMES.put("com.spotify.music", "Spotify");
        NAMES.put("com.tencent.mm", "微信");
        NAMES.put("com.tencent.mobileqq", "QQ");
        NAMES.put("com.sina.weibo", "微博");
        NAMES.put("com.xingin.xhs", "小红书");
        NAMES.put("com.ss.android.ugc.aweme", "抖音");
        NAMES.put("com.ss.android.ugc.aweme.lite", "抖音极速版");
        NAMES.put("com.smile.gifmaker", "快手");
        NAMES.put("com.tencent.wework", "企业微信");
        NAMES.put("com.alibaba.android.rimet", "钉钉");
        NAMES.put("tv.danmaku.bili", "哔哩哔哩");
        NAMES.put("com.tencent.qqlive", "腾讯视频");
        NAMES.put("com.qiyi.video", "爱奇艺");
        NAMES.put("com.youku.phone", "优酷");
        NAMES.put("com.hunantv.imgo.activity", "芒果TV");
        NAMES.put("com.google.android.youtube", "YouTube");
        NAMES.put("com.netflix.mediaclient", "Netflix");
        NAMES.put("com.sdu.didi.psnger", "滴滴出行");
        NAMES.put("com.sankuai.meituan", "美团");
        NAMES.put("me.ele", "饿了么");
        NAMES.put("com.dianping.v1", "大众点评");
        NAMES.put("com.taobao.taobao", "淘宝");
        NAMES.put("com.tmall.wireless", "天猫");
        NAMES.put("com.jingdong.app.mall", "京东");
        NAMES.put("com.eg.android.AlipayGphone", "支付宝");
        NAMES.put("com.tencent.mtt", "QQ浏览器");
        NAMES.put("com.UCMobile", "UC浏览器");
        NAMES.put("com.android.chrome", "Chrome");
        NAMES.put("com.android.browser", "浏览器");
        NAMES.put("com.android.settings", "设置");
        NAMES.put("com.android.camera", "相机");
        NAMES.put("com.android.gallery3d", "图库");
        NAMES.put("com.android.deskclock", "时钟");
        NAMES.put("com.android.calculator2", "计算器");
        NAMES.put("com.android.music", "音乐");
        NAMES.put("com.android.vending", "应用商店");
        NAMES.put("com.iflytek.inputmethod", "讯飞输入法");
        NAMES.put("com.baidu.input", "百度输入法");
        NAMES.put("com.sohu.inputmethod.sogou", "搜狗输入法");
        NAMES.put("com.hicar.assistant", "HiCar");
        NAMES.put("com.baidu.carlife", "CarLife");
        NAMES.put("com.baidu.carlifeauto", "CarLife车机版");
        NAMES.put("com.xiaomi.youpin", "小米有品");
        NAMES.put("com.achievo.vipshop", "唯品会");
        NAMES.put("com.vip.vipapp", "唯品会");
        NAMES.put("com.tencent.android.qqdownloader", "应用宝");
        NAMES.put("com.yingyongbao", "应用宝");
        NAMES.put("com.sicily.thalesshop", "Sicily");
        NAMES.put("com.xiaomi.shop", "小米商城");
        NAMES.put("com.xiaomi.smarthome", "米家");
        NAMES.put("com.miui.home", "小米桌面");
        NAMES.put("com.miui.gallery", "相册");
        NAMES.put("com.miui.player", "音乐");
        NAMES.put("com.miui.video", "视频");
        NAMES.put("com.miui.weather2", "天气");
        NAMES.put("com.miui.notes", "便签");
        NAMES.put("com.miui.fm", "收音机");
        NAMES.put("com.miui.calculator", "计算器");
        NAMES.put("com.xiaomi.aiasst.vision", "小爱同学");
        NAMES.put("com.miui.voiceassist", "小爱同学");
        NAMES.put("com.tencent.android.qqdownloader.lite", "应用宝");
        NAMES.put("com.xunmeng.pinduoduo", "拼多多");
        NAMES.put("com.taobao.idlefish", "闲鱼");
        NAMES.put("com.alibaba.aliexpresshd", "速卖通");
        NAMES.put("com.sankuai.meituan.takeoutnew", "美团外卖");
        NAMES.put("com.sankuai.meituan.maps", "美团地图");
        NAMES.put("com.tmall.wireless.taobao", "天猫");
        NAMES.put("com.jingdong.app.mall.lite", "京东");
        NAMES.put("com.alipay.android.app", "支付宝");
        NAMES.put("com.tencent.mm.plugin", "微信");
        NAMES.put("com.tencent.wecar", "腾讯出行");
        NAMES.put("com.autonavi.amapauto.xiaomi", "高德地图车机版");
        NAMES.put("com.google.android.gms", "Google 服务");
        NAMES.put("com.android.bankabc", "农业银行");
        NAMES.put("com.chinamworld.main", "建设银行");
        NAMES.put("com.icbc", "工商银行");
        NAMES.put("cmb.pb", "招商银行");
        NAMES.put("com.unionpay", "云闪付");
        NAMES.put("com.eg.android.AlipayGphone.x", "支付宝");
        NAMES.put("com.alibaba.android.rimet.lite", "钉钉");
        NAMES.put("com.kuaishou.nebula", "快手极速版");
        NAMES.put("com.ss.android.article.news", "今日头条");
        NAMES.put("com.ss.android.ugc.live", "抖音");
        NAMES.put("com.tencent.news", "腾讯新闻");
        NAMES.put("com.netease.newsreader.activity", "网易新闻");
        NAMES.put("com.sina.news", "新浪新闻");
        NAMES.put("com.ximalaya.ting.lite", "喜马拉雅");
        NAMES.put("com.tencent.radio", "企鹅FM");
        NAMES.put("com.tencent.qqpim", "QQ同步助手");
        NAMES.put("com.sogou.map.android.maps", "搜狗地图");
        NAMES.put("com.baidu.netdisk", "百度网盘");
        NAMES.put("com.quark.browser", "夸克浏览器");
        NAMES.put("com.tencent.androidqqmail", "QQ邮箱");
        NAMES.put("com.microsoft.office.officehubrow", "Office");
        NAMES.put("com.tencent.wemeet.app", "腾讯会议");
        NAMES.put("com.tencent.meeting", "腾讯会议");
        NAMES.put("us.zoom.videomeetings", "Zoom");
        NAMES.put("com.whatsapp", "WhatsApp");
        NAMES.put("com.facebook.katana", "Facebook");
        NAMES.put("com.instagram.android", "Instagram");
        NAMES.put("org.telegram.messenger", "Telegram");
    }

    /** 系统/工具包片段 */
    private static final String[] JUNK_PKG_KEYS = {
            "adbhelper", ".adb", "adb.", "inputmethod", "keyboard", ".ime",
            "plugin", "overlay", "provider", ".theme", "wallpaper", "stub",
            ".test", "magisk", "xposed", "lsposed", "shizuku", ".sdk",
            ".shell", ".patch", ".engine", ".stub", ".debug", ".tools",
            ".service", ".receiver", ".ui", ".core"
    };

    /** 标签里像包名段或英文泛词 */
    private static final String[] GENERIC_LABELS = {
            "activity", "android", "androidclient", "client", "main", "app",
            "core", "service", "provider", "base", "test", "demo", "shell",
            "update", "plugin", "helper", "module", "common", "sdk", "framework",
            "application", "ui", "utils", "util", "tools", "debug", "patch",
            "stub", "engine", "receiver", "service2", "background", "manager",
            "support", "config"
    };

    /**
     * Returns true only when the whole trimmed label, ignoring case, equals one of GENERIC_LABELS;
     * a label that merely contains such a word, like "Main Menu", is not generic. Null or blank
     * input yields false, the opposite of how isJunkPackage treats empty input.
     */
    public static boolean isGenericLabel(String label) {
        if (label == null) return false;
        // Locale.US keeps lowercasing independent of the device locale; under Turkish rules "UI"
        // would become "uı" and no longer match "ui".
        String l = label.trim().toLowerCase(Locale.US);
        if (l.isEmpty()) return false;
        for (String g : GENERIC_LABELS) {
            if (l.equals(g)) return true;
        }
        return false;
    }

    /**
     * Each JUNK_PKG_KEYS entry is tested as a substring of the lowercased name, so a fragment can
     * hit anywhere: "com.example.keyboardpro" matches "keyboard", and "com.example.uikit" matches
     * ".ui". NAMES is not consulted, so a package listed there can still be reported as junk.
     */
    public static boolean isJunkPackage(String pkg) {
        // Null or empty names are reported as junk, so such entries drop out of any filter built
        // on this check.
        if (pkg == null || pkg.isEmpty()) return true;
        String p = pkg.toLowerCase(Locale.US);
        for (String k : JUNK_PKG_KEYS) {
            if (p.contains(k)) return true;
        }
        return false;
    }

    /**
     * Resolves a display label from an exact table hit first, otherwise from the package name
     * itself. It never returns null: null input gives "", and an empty name also ends up as "".
     */
    public static String labelOf(String packageName) {
        if (packageName == null) return "";
        // The lookup is case-sensitive, so "COM.ANDROID.SETTINGS" misses the
        // "com.android.settings" entry and takes the fallback, yielding "SETTINGS".
        String n = NAMES.get(packageName);
        if (n != null) return n;
        // lastIndexOf returns -1 when there is no dot, which fails the bound below and leads to
        // the name being returned unchanged.
        int i = packageName.lastIndexOf('.');
        // The bounds reject a dot at index 0 and a trailing dot, so ".hidden" and "pkg." come back
        // unchanged instead of yielding an empty tail. Example: in "org.example.notes" the last
        // dot is at 11, below 16, so the tail is "notes" and the result is "Notes".
        if (i > 0 && i < packageName.length() - 1) {
            String tail = packageName.substring(i + 1);
            if (!tail.isEmpty()) {
                // Only the first character is uppercased and the rest keeps its case, so "myApp"
                // becomes "MyApp".
                return Character.toUpperCase(tail.charAt(0)) + tail.substring(1);
            }
        }
        // Reached when the name has no dot or the dot sits at either end; for example, "launcher"
        // is returned as is.
        return packageName;
    }
}
