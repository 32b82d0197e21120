/*
 * Shows the market's app list as cards built in code. onCreate wires the back and refresh buttons,
 * then calls loadApps, which fetches the list on a background thread and hands the result back to
 * the UI thread to fill mList or show a message in mStatus. The mLoading flag is read and written
 * only on the UI thread, and it keeps a second fetch from starting while one is in flight. Each
 * card loads its own icon on a separate thread. Each card offers a download of the latest version
 * and, when the app reports history, a button that passes the app's fields to AppHistoryActivity.
 */
package com.garnevel.carglass;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnevel.carglass.glass.GlassIconButton;
import com.garnevel.carglass.model.MarketApp;
import com.garnevel.carglass.net.MarketApi;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.IconGlyph;
import com.jalbevo.link.R;

import java.util.List;

/**
 * 应用市场：拉取应用列表，展示应用名 / 图标 / 版本；
 * 每个应用可下载最新版安装，另可进入「历史版本」页。
 */
public class AppMarketActivity extends MarketBaseActivity {

    private LinearLayout mList;
    private TextView mStatus;
    /**
     * True from the moment loadApps starts a fetch until its result is posted back to the UI
     * thread, so refresh taps made during a load do nothing.
     */
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);

        View root = findViewById(R.id.market_root);
        applyBackdrop(root);

        GlassIconButton back = (GlassIconButton) findViewById(R.id.btn_back);
        int iconPx = dp(26);
        // The back button shows only a 26 dp opaque white glyph, hides its label, and just
        // finishes the activity.
        back.setIcon(new android.graphics.drawable.BitmapDrawable(getResources(),
                IconGlyph.bitmap(6, iconPx, 0xFFFFFFFF)));
        back.setLabelVisible(false);
        back.setCardRadius(mDensity * 12f);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        // 标题旁的地址不显示
        findViewById(R.id.tv_host).setVisibility(View.GONE);

        // Refresh simply re-runs loadApps; the mLoading guard ignores taps made while a fetch is
        // still running.
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadApps(); }
        });

        mList = (LinearLayout) findViewById(R.id.list);
        mStatus = (TextView) findViewById(R.id.tv_status);

        // mList and mStatus must be looked up before this first load, because loadApps touches
        // both of them straight away.
        loadApps();
    }

    // ======================================================================
    // 加载列表
    // ======================================================================

    private void loadApps() {
        if (mLoading) return;
        mLoading = true;
        // The old list stays hidden and the loading text stays shown until the posted result
        // replaces them.
        mList.setVisibility(View.GONE);
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText("正在加载应用市场…");

        new Thread(new Runnable() {
            public void run() {
                // The network call runs off the UI thread. A null result means failure and is
                // handled apart from an empty list below.
                final List<MarketApp> apps = MarketApi.fetchApps(AppMarketActivity.this);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The flag is cleared before any early return, so a failed or empty load
                        // still lets the next refresh try again.
                        mLoading = false;
                        // 整个填充过程兜底：单个应用卡片构建异常不能影响其他应用的显示。
                        try {
                            if (apps == null) {
                                mStatus.setVisibility(View.VISIBLE);
                                mStatus.setText("加载失败\n请检查网络，或确认域名可访问后点「刷新」");
                                mList.setVisibility(View.GONE);
                                return;
                            }
                            if (apps.isEmpty()) {
                                mStatus.setVisibility(View.VISIBLE);
                                mStatus.setText("暂无上架应用，请稍后再来");
                                mList.setVisibility(View.GONE);
                                return;
                            }
                            mStatus.setVisibility(View.GONE);
                            mList.setVisibility(View.VISIBLE);
                            // The list is cleared first so that a refresh replaces the cards
                            // rather than appending a second copy.
                            mList.removeAllViews();
                            for (final MarketApp app : apps) {
                                try {
                                    mList.addView(buildCard(app));
                                } catch (Throwable t) {
                                    CrashLog.step("应用市场卡片构建失败：" + t);
                                }
                            }
                            // 卡片一个都没建出来时给出可见提示，避免空白页。
                            if (mList.getChildCount() == 0) {
                                mStatus.setVisibility(View.VISIBLE);
                                mStatus.setText("加载失败：列表解析异常，请点「刷新」重试");
                                mList.setVisibility(View.GONE);
                            }
                        } catch (Throwable t) {
                            // Anything thrown outside a single card's build lands here, and the
                            // status line then shows only the exception's simple class name.
                            CrashLog.step("应用市场列表渲染失败：" + t);
                            mStatus.setVisibility(View.VISIBLE);
                            mStatus.setText("加载失败：" + t.getClass().getSimpleName());
                            mList.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /** 一个应用的卡片：左图标 | 中信息 | 右操作（下载最新版 + 可选「历史版本」）。 */
    private View buildCard(final MarketApp app) {
        // The card is a horizontal row: an icon box, an info column that takes all the spare width
        // (width 0, weight 1), and a vertical column of actions. The version and description rows
        // are added only when they have content, while the meta row is always added even when its
        // text is empty.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(dp(78));
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackgroundDrawable(cardBackground());

        // 应用图标（线性 FIT_CENTER 缩放；先放默认占位，再异步载入真实图标覆盖。）
        int box = dp(56);
        ImageView icon = new ImageView(this);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setLayoutParams(new LinearLayout.LayoutParams(box, box));
        icon.setImageDrawable(new BitmapDrawable(getResources(),
                IconGlyph.bitmap(29, box, 0xCCFFFFFF)));
        card.addView(icon);
        // The placeholder glyph stays if the URL is empty or the fetch fails; a successful fetch
        // replaces it later from the UI thread.
        loadIcon(icon, app.iconUrl, box);

        // 中间信息
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        // With width 0 and weight 1, the info column fills whatever the icon and action columns
        // leave, so long names are cut by single-line mode instead of pushing the buttons off the
        // card.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(12);
        info.setLayoutParams(lp);

        TextView name = new TextView(this);
        name.setText(app.name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(16));
        name.setTextColor(0xFFFFFFFF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        info.addView(name);

        String version = versionText(app);
        // versionText returns empty when neither version nor versionCode is usable, and in that
        // case the version row is left out.
        if (version.length() > 0) {
            TextView ver = new TextView(this);
            ver.setText("版本 " + version);
            ver.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(12));
            ver.setTextColor(0xFF7FD8FF);
            ver.setSingleLine(true);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
            vlp.topMargin = dp(2);
            ver.setLayoutParams(vlp);
            info.addView(ver);
        }

        // 应用描述（如有）：单行截断，避免卡片被撑高。
        if (app.description != null && app.description.length() > 0) {
            TextView desc = new TextView(this);
            desc.setText(app.description);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(12));
            desc.setTextColor(0xFF99A7B8);
            desc.setSingleLine(true);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dlp.topMargin = dp(3);
            desc.setLayoutParams(dlp);
            info.addView(desc);
        }

        // The meta line is added unconditionally, so an app with no size, no downloads and no
        // history still gets an empty row here.
        TextView meta = new TextView(this);
        meta.setText(metaText(app));
        meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(11.5f));
        meta.setTextColor(0xFF99A7B8);
        meta.setSingleLine(true);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mlp.topMargin = dp(3);
        meta.setLayoutParams(mlp);
        info.addView(meta);
        card.addView(info);

        // 右侧操作按钮（竖排）
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.leftMargin = dp(10);
        actions.setLayoutParams(alp);

        actions.addView(makeButton("下载", 0xFF2EA0FF, 0xFFFFFFFF, new View.OnClickListener() {
            public void onClick(View v) {
                // The download button passes both the app and its id to downloadAndInstall.
                downloadAndInstall(app, app.id);
            }
        }));

        if (app.hasHistory) {
            View hist = makeButton("历史版本", 0x14FFFFFF, 0xFF7FD8FF, new View.OnClickListener() {
                public void onClick(View v) { openHistory(app); }
            });
            LinearLayout.LayoutParams hlp = (LinearLayout.LayoutParams) hist.getLayoutParams();
            hlp.topMargin = dp(8);
            hist.setLayoutParams(hlp);
            actions.addView(hist);
        }
        card.addView(actions);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces consecutive cards in mList 12 dp apart.
        rlp.bottomMargin = dp(12);
        card.setLayoutParams(rlp);
        return card;
    }

    /** 异步下载图标并显示；相对地址补全为市场主机下的 https 地址。 */
    private void loadIcon(final ImageView into, String iconUrl, float box) {
        if (iconUrl == null || iconUrl.length() == 0) return;
        // Addresses starting with http are kept as they are. Any other address is joined to the
        // saved market host over https, with a slash added if it is missing. For example,
        // icons/a.png and /icons/a.png both become the host followed by /icons/a.png under https.
        final String https = iconUrl.startsWith("http") ? iconUrl
                : "https://" + Prefs.getMarketHost(this) + (iconUrl.startsWith("/") ? iconUrl : "/" + iconUrl);
        // An http form of the same address is handed to fetchBitmap together with the https one.
        final String http = MarketBaseActivity.toHttp(https);
        new Thread(new Runnable() {
            public void run() {
                final Bitmap bmp = fetchBitmap(https, http);
                // A failed fetch posts nothing, so the placeholder stays on the card.
                if (bmp == null) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The bitmap is checked for recycling because it is set some time after
                        // the fetch, on a later UI-thread pass.
                        if (into != null && !bmp.isRecycled()) into.setImageBitmap(bmp);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds a bold text button with 10 dp rounded corners. The translucent 0x14FFFFFF fill used
     * by the history button is the only case that also gets an outline, so the stroke follows the
     * background colour passed in, not a separate flag.
     */
    private TextView makeButton(String text, int bg, int fg, View.OnClickListener click) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13));
        btn.setTextColor(fg);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(8), dp(16), dp(8));
        // buildCard sets the history button's top margin through these params.
        btn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        GradientDrawable bd = new GradientDrawable();
        bd.setShape(GradientDrawable.RECTANGLE);
        bd.setCornerRadius(mDensity * 10f);
        bd.setColor(bg);
        // The stroke is the density truncated to whole pixels, but never less than 1. For example,
        // a density of 2.75 gives 2 px and 0.75 gives 1 px.
        if (bg == 0x14FFFFFF) bd.setStroke((int) Math.max(1, mDensity), 0x33FFFFFF);
        btn.setBackgroundDrawable(bd);
        btn.setOnClickListener(click);
        return btn;
    }

    /** 元信息行：大小 · 已下载 · 含历史版本。 */
    private String metaText(MarketApp app) {
        // Only the parts that are present are joined with " · ". For example, 2 MB with 0
        // downloads and history gives "2.00 MB · 含历史版本", while an app with none of the three gives
        // an empty string.
        StringBuilder sb = new StringBuilder();
        if (app.size > 0) sb.append(sizeText(app.size));
        if (app.downloads > 0) { if (sb.length() > 0) sb.append(" · "); sb.append("已下载 ").append(app.downloads).append(" 次"); }
        if (app.hasHistory) { if (sb.length() > 0) sb.append(" · "); sb.append("含历史版本"); }
        return sb.toString();
    }

    private void openHistory(MarketApp app) {
        Intent it = new Intent(this, AppHistoryActivity.class);
        // Every string extra is replaced by empty when it is null, so the history screen never
        // receives null text; id and hasHistory are passed as they are.
        it.putExtra("id", app.id);
        it.putExtra("pkg", app.pkg == null ? "" : app.pkg);
        it.putExtra("name", app.name == null ? "" : app.name);
        it.putExtra("version", app.version == null ? "" : app.version);
        it.putExtra("icon", app.iconUrl == null ? "" : app.iconUrl);
        it.putExtra("hasHistory", app.hasHistory);
        startActivity(it);
    }

    static String sizeText(long bytes) {
        // Sizes below 1 MiB show as KB with one decimal, and larger ones as MB with two decimals.
        // For example, 1536 bytes gives "1.5 KB", and exactly 1048576 bytes gives "1.00 MB".
        if (bytes <= 0) return "";
        double mb = (double) bytes;
        if (bytes >= 1024 * 1024) return String.format("%.2f MB", mb / (1024.0 * 1024.0));
        return String.format("%.1f KB", mb / 1024.0);
    }

    /** 展示用版本：优先 version；没有则用 versionCode；都没有留空。 */
    private static String versionText(MarketApp app) {
        // A version that is only whitespace counts as missing. For example, version " " with
        // versionCode 12 displays as "12".
        if (app.version != null && app.version.trim().length() > 0) return app.version.trim();
        if (app.versionCode > 0) return String.valueOf(app.versionCode);
        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always finishes directly and consumes the event, matching the on-screen
        // back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
