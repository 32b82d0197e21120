/*
 * Fetches an app market's catalogue, per-app version history, wallpaper categories and wallpaper
 * lists from a host read from Prefs, and downloads update packages. Each fetch builds an HTTPS and
 * an HTTP address on the same host; tryGet asks getText for the HTTPS one first, and getText hands
 * 200 responses to readBody for gzip and UTF-8 decoding. App and version fetches try the JSON
 * api.php endpoint and fall back to scraping HTML pages with regular expressions, while wallpaper
 * fetches use JSON only. Parse failures are caught and reported as null, and relative URLs are
 * resolved against the HTTPS base by absUrl. The class holds no mutable state, only static methods
 * and two precompiled patterns.
 */
package com.garnevel.carglass.net;

import android.content.Context;

import com.garnevel.carglass.model.MarketApp;
import com.garnevel.carglass.model.MarketWall;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用市场与壁纸接口。
 *
 * 策略：
 *  1. 先试 JSON 路径（api.php?action=...）
 *  2. 失败再试 HTML 页面解析
 *  3. 历史版本接口单独拉
 *  4. 解析全程 try-catch + CrashLog 记录，解析失败只返回 null
 */
public final class MarketApi {

    private static final String TAG = "MarketApi";

    private MarketApi() {}

    /** 拉应用列表：先 JSON api，失败再 HTML api。返回 null 表示彻底失败。 */
    public static List<MarketApp> fetchApps(Context c) {
        // The HTTPS base is also the base for resolving relative icon and download URLs, even when
        // the body came from the HTTP fallback.
        String host = Prefs.getMarketHost(c);
        String base = "https://" + host;
        String base2 = "http://" + host;

        // 1. JSON 路径
        try {
            String s = tryGet(base + "/api.php?action=apps",
                              base2 + "/api.php?action=apps");
            // A body that does not start with "{", such as an HTML error page, skips JSON parsing
            // and drops through to the HTML path.
            if (s != null && s.trim().startsWith("{")) {
                List<MarketApp> l = parseAppsJson(s, base);
                // parseAppsJson returns null when there is no "apps" array or no entry has a name,
                // so an empty catalogue also falls through to HTML scraping.
                if (l != null) return l;
            }
        } catch (Throwable t) { CrashLog.step("应用市场 JSON 解析失败，转 HTML：" + t); }

        // 2. HTML 路径
        try {
            String html = tryGet(base + "/apps.php", base2 + "/apps.php");
            if (html != null) {
                List<MarketApp> l = parseAppsHtml(html, base);
                if (l != null) return l;
            }
        } catch (Throwable t) { CrashLog.step("应用市场 HTML 解析失败：" + t); }

        // Reached when both paths failed or produced no named apps.
        return null;
    }

    /** 拉某个应用的历史版本列表。 */
    public static MarketApp fetchVersions(Context c, MarketApp app) {
        String host = Prefs.getMarketHost(c);
        String base = "https://" + host;
        String base2 = "http://" + host;
        // The package name is preferred and URL-encoded; otherwise the numeric id is used, e.g.
        // empty pkg and id 7 give "id=7". app is dereferenced outside any try, so it must not be
        // null.
        String q = (app.pkg != null && app.pkg.length() > 0)
                   ? "pkg=" + enc(app.pkg)
                   : "id=" + app.id;
        try {
            String s = tryGet(base + "/api.php?action=versions&" + q,
                              base2 + "/api.php?action=versions&" + q);
            if (s != null && s.trim().startsWith("{")) {
                MarketApp full = parseVersionsJson(s, base, app);
                if (full != null) return full;
            }
        } catch (Throwable t) { CrashLog.step("历史版本 JSON 失败，转 HTML：" + t); }
        try {
            String html = tryGet(base + "/versions.php?" + q,
                               base2 + "/versions.php?" + q);
            // The HTML parser's result is returned as is, including null.
            if (html != null) return parseVersionsHtml(html, base, app);
        } catch (Throwable t) { CrashLog.step("历史版本 HTML 失败：" + t); }
        return null;
    }

    // ===== HTML 解析 =====

    /**
     * 按 <div class="app-card"> 切块解析：<p class="desc">…</p> 简述，<span class="badge blue">…</span> 版本号,
     * 下载按钮 href="download.php?id=NN"。
     *
     * 版本历史数据在独立的 <table class="ver-table"> 中，由 parseVersionsHtml 解析。
     */
    private static List<MarketApp> parseAppsHtml(String html, String base) {
        // Each match start of RE_CARD begins a card, and a card runs to the next card's start or
        // the end of the page; with cards at offsets 100 and 900 in a 1500-char page the slices
        // are [100,900) and [900,1500).
        Matcher cardMatcher = RE_CARD.matcher(html);
        List<Integer> cardStarts = new ArrayList<>();
        while (cardMatcher.find()) cardStarts.add(cardMatcher.start());
        if (cardStarts.isEmpty()) return null;

        List<MarketApp> list = new ArrayList<>();
        for (int i = 0; i < cardStarts.size(); i++) {
            int s = cardStarts.get(i);
            int e = (i + 1 < cardStarts.size()) ? cardStarts.get(i + 1) : html.length();
            MarketApp app = parseOneAppCard(html.substring(s, e), base);
            // grab never returns null, so the name check is safe; cards whose first <b> is empty
            // are dropped.
            if (app != null && app.name.length() > 0) list.add(app);
        }
        return list.isEmpty() ? null : list;
    }

    private static MarketApp parseOneAppCard(String card, String base) {
        MarketApp a = new MarketApp();
        a.name = grab(card, "<b>(.*?)</b>");
        a.version = grab(card, "<span[^>]*class=\"badge blue\"[^>]*>(.*?)</span>");
        a.description = grab(card, "<p\\s+class=\"desc\">(.*?)</p>");
        // The first img src in the card is taken raw, without entity decoding, then resolved
        // against base.
        a.iconUrl = absUrl(grabAttr(card, "<img[^>]*\\bsrc=\"([^\"]*)\""), base);
        // 从 download.php?id=N 取应用 id
        Matcher m = Pattern.compile("download\\.php\\?id=(\\d+)").matcher(card);
        // Without a download.php link the id keeps its default value.
        if (m.find()) a.id = Integer.parseInt(m.group(1));
        // 有 versions.php?... 链接即有历史版本，否则看 "共 N 个版本" 文字
        Matcher m2 = Pattern.compile("versions\\.php\\?([^\"'\\s>]+)").matcher(card);
        // Any versions.php link marks history; failing that, a "共 N 个版本" count above 1 does, and
        // with neither hasHistory keeps its default.
        if (m2.find()) {
            a.hasHistory = true;
        } else {
            Matcher m3 = Pattern.compile("共\\s*(\\d+)\\s*个版本").matcher(card);
            if (m3.find()) {
                a.hasHistory = Integer.parseInt(m3.group(1)) > 1;
            }
        }

        // 从块中第一个 "... MB" 取大小
        Matcher mSize = Pattern.compile("([\\d.]+)\\s*MB").matcher(card);
        if (mSize.find()) {
            try { a.size = (long)(Double.parseDouble(mSize.group(1)) * 1024 * 1024); }
            catch (Throwable ignored) {}
        }
        Matcher mDl = Pattern.compile("已下载\\s*(\\d+)\\s*次").matcher(card);
        if (mDl.find()) {
            a.downloads = Integer.parseInt(mDl.group(1));
        }
        return a;
    }

    private static MarketApp parseVersionsHtml(String html, String base, MarketApp app) {
        // Takes the text after the first ver-table opening tag up to the next </table>, or to the
        // end of the page if it is unclosed; no such table means null.
        String tbody = between(html, "<table class=\"ver-table\">", "</table>");
        if (tbody == null) return null;

        // Rows are split only on the bare "<tr>" tag, the same way cards are split, so a row tag
        // carrying attributes does not start a new row.
        List<Integer> rowStarts = new ArrayList<>();
        Matcher m = RE_TR.matcher(tbody);
        while (m.find()) rowStarts.add(m.start());
        if (rowStarts.isEmpty()) return null;

        // Only identity fields are copied from the passed app; description, size and download
        // count are not carried over.
        MarketApp result = new MarketApp();
        result.id = app.id;
        result.name = app.name;
        result.pkg = app.pkg;
        result.version = app.version;
        result.versionCode = app.versionCode;
        result.iconUrl = app.iconUrl;
        result.hasHistory = true;
        result.history = new ArrayList<>();

        for (int ri = 0; ri < rowStarts.size(); ri++) {
            int s = rowStarts.get(ri);
            int e = (ri + 1 < rowStarts.size()) ? rowStarts.get(ri + 1) : tbody.length();
            String row = tbody.substring(s, e);
            // Any row containing a th cell is treated as the header.
            if (row.contains("<th")) continue; // 表头行
            MarketApp.Version v = new MarketApp.Version();
            v.version = grab(row, "ver-no\">(.*?)</span>");
            // A row is marked latest if "badge green" appears anywhere in it.
            v.latest = row.contains("badge green");
            // 大小
            Matcher msize = Pattern.compile("class=\"mono\">(.*?)</td>").matcher(row);
            if (msize.find()) {
                String raw = msize.group(1);
                Matcher nm = Pattern.compile("([\\d.]+)\\s*MB").matcher(raw);
                if (nm.find()) {
                    try { v.size = (long)(Double.parseDouble(nm.group(1)) * 1024 * 1024); }
                    catch (Throwable ignored) {}
                }
            }
            // 下载链接
            Matcher mdl = Pattern.compile("download\\.php\\?id=(\\d+)").matcher(row);
            if (mdl.find()) v.id = Integer.parseInt(mdl.group(1));
            if (v.version.length() == 0) v.version = "未命名版本";
            // Rows without a positive download id are dropped, so a table of only such rows yields
            // null.
            if (v.id > 0) result.history.add(v);
        }
        return result.history.isEmpty() ? null : result;
    }

    // ===== 壁纸分类 =====

    /** 拉壁纸分类列表。返回 null 失败。 */
    public static List<MarketWall.Cat> fetchWallCats(Context c) {
        String host = Prefs.getMarketHost(c);
        String s = tryGet("https://" + host + "/api.php?action=wall_cats",
                          "http://" + host + "/api.php?action=wall_cats");
        // There is no HTML fallback here; a non-JSON body ends in null.
        if (s == null || !s.trim().startsWith("{")) return null;
        try {
            JSONObject root = new JSONObject(s);
            JSONArray cats = root.optJSONArray("cats");
            if (cats == null) return null;
            List<MarketWall.Cat> list = new ArrayList<>();
            for (int i = 0; i < cats.length(); i++) {
                JSONObject jo = cats.getJSONObject(i);
                MarketWall.Cat cat = new MarketWall.Cat(
                    jo.optInt("id"),
                    jo.optString("name", ""),
                    jo.optInt("count"));
                // Nameless categories are skipped; unlike the app parsers, an empty list is
                // returned rather than null.
                if (cat.name.length() > 0) list.add(cat);
            }
            return list;
        } catch (Throwable t) { return null; }
    }

    /** 拉壁纸列表。catId <= 0 时拉全部。返回 null 失败。 */
    public static List<MarketWall> fetchWalls(Context c, int catId) {
        String host = Prefs.getMarketHost(c);
        // catId 3 gives "&cat=3"; zero or negative adds no filter.
        String q = catId > 0 ? "&cat=" + catId : "";
        String s = tryGet("https://" + host + "/api.php?action=wall_list" + q,
                          "http://" + host + "/api.php?action=wall_list" + q);
        if (s == null || !s.trim().startsWith("{")) return null;
        try {
            JSONObject root = new JSONObject(s);
            JSONArray arr = root.optJSONArray("walls");
            if (arr == null) return null;
            String base = "https://" + host;
            List<MarketWall> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                MarketWall w = new MarketWall();
                w.id = jo.optInt("id");
                w.title = jo.optString("title", "");
                w.catId = jo.optInt("cat_id");
                w.type = jo.optString("type", "image");
                w.thumbUrl = absUrl(jo.optString("thumb", ""), base);
                w.size = jo.optLong("size");
                w.downloads = jo.optInt("downloads");
                w.updatedAt = jo.optLong("updated_at");
                w.downloadUrl = absUrl(jo.optString("download_url", ""), base);
                // Only entries with a positive id and a non-empty resolved download URL are kept.
                if (w.id > 0 && w.downloadUrl.length() > 0) list.add(w);
            }
            return list;
        } catch (Throwable t) { return null; }
    }

    // ===== 通用 =====

    /** 尝试 HTTPS，失败再 HTTP。返回 body String 或 null. */
    private static String tryGet(String httpsUrl, String httpUrl) {
        // HTTP is tried when HTTPS gives null (error, non-200 status) or an empty body.
        String body = getText(httpsUrl);
        if (body != null && body.length() > 0) return body;
        return getText(httpUrl);
    }

    private static String getText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = NetUtil.open(url, true);
            int code = conn.getResponseCode();
            // Any status other than 200 is treated as failure, without reading the body.
            if (code != 200) return null;
            return readBody(conn);
        } catch (Throwable t) {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
            return null;
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    private static String readBody(HttpURLConnection c) {
        try {
            InputStream in = c.getInputStream();
            // The stream is unwrapped only when the Content-Encoding header says gzip; other
            // encodings are read raw.
            String ce = c.getContentEncoding();
            if (ce != null && ce.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[2048];
            int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            r.close();
            return sb.toString();
        } catch (Throwable t) {
            // Any read or decode failure discards partial content and returns null.
            return null;
        }
    }

    private static String grab(String s, String re) {
        // DOTALL lets the lazy group span line breaks; only the first match is used, then trimmed,
        // stripped of tags and unescaped, e.g. "<b> A &amp; <i>B</i></b>" yields "A & B".
        Matcher m = Pattern.compile(re, Pattern.DOTALL).matcher(s);
        if (m.find()) return htmlUnescape(stripTags(m.group(1).trim()));
        return "";
    }

    private static String grabAttr(String s, String re) {
        Matcher m = Pattern.compile(re, Pattern.DOTALL).matcher(s);
        // Unlike grab, the attribute value is returned without tag stripping or entity decoding.
        if (m.find()) return m.group(1).trim();
        return "";
    }

    private static String stripTags(String s) {
        return Pattern.compile("<[^>]+>").matcher(s).replaceAll("");
    }

    private static String htmlUnescape(String s) {
        if (s == null || s.length() == 0) return "";
        // Only these seven named or numeric entities are replaced; any other entity stays in the
        // text.
        return s.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&nbsp;", " ");
    }

    private static String absUrl(String u, String base) {
        if (u == null || u.length() == 0) return "";
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (u.startsWith("//")) return "https:" + u;
        if (u.startsWith("/")) return base + u;
        return base + "/" + u;
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        if (i < 0) return null;
        // The end marker is searched only after the start marker, so an earlier occurrence of b is
        // not matched.
        int j = s.indexOf(b, i + a.length());
        if (j < 0) return s.substring(i + a.length());
        return s.substring(i + a.length(), j);
    }

    private static String enc(String s) {
        // On an encoding error the raw string is used unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (Throwable ignored) { return s; }
    }

    // ===== JSON 路径 =====

    private static List<MarketApp> parseAppsJson(String body, String base) {
        // opt getters fill missing numeric fields with 0 and string fields with the given
        // defaults, so sparse entries still parse.
        try {
            JSONObject root = new JSONObject(body);
            JSONArray arr = root.optJSONArray("apps");
            if (arr == null) return null;
            List<MarketApp> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                MarketApp a = new MarketApp();
                a.id = jo.optInt("id");
                a.name = jo.optString("name", "");
                a.pkg = jo.optString("package", "");
                a.version = jo.optString("version", "");
                a.versionCode = jo.optInt("version_code");
                a.description = jo.optString("description", "");
                a.iconUrl = absUrl(jo.optString("icon", ""), base);
                a.size = jo.optLong("size");
                a.downloads = jo.optInt("downloads");
                a.updatedAt = jo.optLong("updated_at");
                a.forceUpdate = jo.optInt("force_update");
                // A missing version_count counts as 1, so history needs either the flag or a count
                // of at least 2.
                a.hasHistory = jo.optBoolean("has_history", false) || jo.optInt("version_count", 1) > 1;
                a.downloadUrl = absUrl(jo.optString("download_url", ""), base);
                // Entries without a name are skipped, and a list with none left becomes null so
                // the caller tries HTML.
                if (a.name.length() > 0) list.add(a);
            }
            return list.isEmpty() ? null : list;
        } catch (Throwable t) { return null; }
    }

    private static MarketApp parseVersionsJson(String body, String base, MarketApp app) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray arr = root.optJSONArray("versions");
            if (arr == null) return null;
            MarketApp result = new MarketApp();
            result.id = app.id;
            result.name = app.name;
            result.pkg = app.pkg;
            result.version = app.version;
            result.versionCode = app.versionCode;
            result.iconUrl = app.iconUrl;
            result.hasHistory = true;
            result.history = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jo = arr.getJSONObject(i);
                MarketApp.Version v = new MarketApp.Version();
                // Unlike the HTML path, entries are kept even when id is 0.
                v.id = jo.optInt("id");
                v.version = jo.optString("version", "");
                v.versionCode = jo.optInt("version_code");
                v.size = jo.optLong("size");
                v.updatedAt = jo.optLong("updated_at");
                v.latest = jo.optBoolean("is_latest", false);
                v.downloadUrl = absUrl(jo.optString("download_url", ""), base);
                if (v.version.length() == 0) v.version = "未命名版本";
                result.history.add(v);
            }
            return result.history.isEmpty() ? null : result;
        } catch (Throwable t) { return null; }
    }

    /** 下载更新包，先主地址，失败再试备用地址。 */
    public static NetUtil.Result downloadApk(String primary, String alt, File dst,
                                              long reportTotal, NetUtil.Progress progress) {
        // 1. 试主地址
        NetUtil.Result r = NetUtil.download(primary, dst, reportTotal, true, progress);
        // A failed primary attempt and the alternate attempt write to the same dst file and report
        // to the same progress callback.
        if (r.ok) return r;
        // 2. 试备用
        if (alt != null && !alt.equals(primary)) {
            return NetUtil.download(alt, dst, reportTotal, true, progress);
        }
        return r;
    }

    /**
     * Matches only a div whose class attribute is written first, in double quotes, and starts with
     * app-card.
     */
    private static final Pattern RE_CARD = Pattern.compile(
        "<div\\s+class=\"app-card\"", Pattern.DOTALL);
    private static final Pattern RE_TR = Pattern.compile(
        "<tr>", Pattern.DOTALL);
}
