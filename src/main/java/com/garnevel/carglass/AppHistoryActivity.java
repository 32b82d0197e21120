/*
 * Shows every published version of one market app and lets the user download any of them. onCreate
 * rebuilds a partial MarketApp from the launching intent's extras. loadVersions then fetches the
 * full record with MarketApi.fetchVersions on a background thread and hands the result back to the
 * UI thread. On success the fetched record replaces mApp and buildRow adds one card per history
 * entry; each card's download button passes mApp and that entry's version id to
 * downloadAndInstall. The mLoading flag keeps refresh presses from starting a second fetch while
 * one is running, and layout helpers such as dp, mDensity and cardBackground are inherited.
 */
package com.garnevel.carglass;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnevel.carglass.glass.GlassIconButton;
import com.garnevel.carglass.model.MarketApp;
import com.garnevel.carglass.net.MarketApi;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.view.IconGlyph;
import com.jalbevo.link.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 历史版本：由 AppMarketActivity 带 id / pkg / name / version / icon / hasHistory 打开，
 * 拉取该应用的全部版本，每个版本可单独下载安装。
 */
public class AppHistoryActivity extends MarketBaseActivity {

    /**
     * Starts as the partial record built from the intent; after a successful load it becomes the
     * fetched record whose history the download buttons search by version id.
     */
    private MarketApp mApp;
    private LinearLayout mList;
    private TextView mStatus;
    /**
     * True from the start of a fetch until its result reaches the UI thread, so overlapping loads
     * are refused.
     */
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the market screen layout; the host label is hidden and the refresh button is
        // rewired to reload versions below.
        setContentView(R.layout.activity_market);
        applyBackdrop(findViewById(R.id.market_root));

        mApp = new MarketApp();
        // Missing extras become 0, an empty string or false, so the query and the title never
        // carry null strings.
        mApp.id = getIntent().getIntExtra("id", 0);
        mApp.pkg = extra("pkg");
        mApp.name = extra("name");
        mApp.version = extra("version");
        mApp.iconUrl = extra("icon");
        mApp.hasHistory = getIntent().getBooleanExtra("hasHistory", false);

        GlassIconButton back = (GlassIconButton) findViewById(R.id.btn_back);
        // Icon-only back button, drawn white at 26dp, with a card radius of 12dp scaled by
        // density.
        back.setIcon(new BitmapDrawable(getResources(), IconGlyph.bitmap(6, dp(26), 0xFFFFFFFF)));
        back.setLabelVisible(false);
        back.setCardRadius(mDensity * 12f);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(mApp.name + " · 历史版本");
        findViewById(R.id.tv_host).setVisibility(View.GONE);
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadVersions(); }
        });

        mList = (LinearLayout) findViewById(R.id.list);
        mStatus = (TextView) findViewById(R.id.tv_status);
        // The first load runs at once; the refresh button repeats the same call.
        loadVersions();
    }

    /**
     * Returns the string extra, or an empty string when it is absent, so concatenations such as
     * the title never show null.
     */
    private String extra(String key) {
        String s = getIntent().getStringExtra(key);
        return s == null ? "" : s;
    }

    private void loadVersions() {
        // A call made while a fetch is in flight returns at once, so repeated refresh taps do not
        // spawn parallel threads.
        if (mLoading) return;
        mLoading = true;
        mList.setVisibility(View.GONE);
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText("正在加载历史版本…");
        // The worker thread gets the current record; mApp itself is only reassigned on the UI
        // thread.
        final MarketApp query = mApp;
        new Thread(new Runnable() {
            public void run() {
                final MarketApp full = MarketApi.fetchVersions(AppHistoryActivity.this, query);
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Cleared before the result is checked, so a failed load can be retried
                        // with refresh.
                        mLoading = false;
                        // A null result, a null history and an empty history all show the same
                        // failure text, and the list stays hidden.
                        if (full == null || full.history == null || full.history.isEmpty()) {
                            mStatus.setText("加载失败\n请检查网络，或确认域名可访问后点「刷新」");
                            return;
                        }
                        // downloadAndInstall 按版本 id 在 history 中找下载地址
                        mApp = full;
                        mStatus.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        // Drops rows from an earlier load before adding the new ones.
                        mList.removeAllViews();
                        for (MarketApp.Version v : full.history) {
                            // A row that throws is logged and skipped, so one bad entry does not
                            // blank the whole list.
                            try {
                                mList.addView(buildRow(v));
                            } catch (Throwable t) {
                                CrashLog.step("历史版本行构建失败：" + t);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /** 一个版本：左侧版本号 / 大小 / 日期，右侧「下载」。 */
    private View buildRow(final MarketApp.Version v) {
        // The info column has zero width and weight 1, so it takes the spare width and pushes the
        // download button to the right edge.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.setBackgroundDrawable(cardBackground());

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView ver = new TextView(this);
        ver.setText("版本 " + v.version + (v.latest ? "（最新）" : ""));
        ver.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(16));
        ver.setTextColor(TEXT_MAIN);
        ver.setTypeface(Typeface.DEFAULT_BOLD);
        ver.setSingleLine(true);
        info.addView(ver);

        StringBuilder meta = new StringBuilder();
        // Size and date are each optional, and the separator is added only when both are present;
        // a size of 0 with a date shows just the date.
        if (v.size > 0) meta.append(AppMarketActivity.sizeText(v.size));
        if (v.updatedAt > 0) {
            if (meta.length() > 0) meta.append(" · ");
            // updatedAt is taken as seconds and multiplied by 1000 for Date, then formatted as
            // yyyy-MM-dd with US locale digits.
            meta.append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(v.updatedAt * 1000L)));
        }
        TextView sub = new TextView(this);
        sub.setText(meta);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(11.5f));
        sub.setTextColor(0xFF99A7B8);
        sub.setSingleLine(true);
        info.addView(sub);
        card.addView(info);

        TextView btn = new TextView(this);
        btn.setText("下载");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp(13));
        btn.setTextColor(0xFFFFFFFF);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable bd = new GradientDrawable();
        bd.setCornerRadius(mDensity * 10f);
        bd.setColor(0xFF2EA0FF);
        btn.setBackgroundDrawable(bd);
        btn.setOnClickListener(new View.OnClickListener() {
            // Reads mApp at click time; rows are only built after mApp has been set to the fetched
            // record, so the lookup sees the full history.
            public void onClick(View view) { downloadAndInstall(mApp, v.id); }
        });
        card.addView(btn);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Leaves a 12dp gap under every card.
        rlp.bottomMargin = dp(12);
        card.setLayoutParams(rlp);
        return card;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen directly and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyDown(keyCode, event);
    }
}
