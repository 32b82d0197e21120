package com.garnevel.carglass;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.garnevel.carglass.amap.AmapHudOverlayService;
import com.garnevel.carglass.amap.AmapRelayService;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.ClockFace;
import com.garnevel.carglass.view.VideoWallpaperView;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.R;

import java.io.File;

/**
 * 桌面（HOME）：壁纸 / 视频壁纸，以及各卡片、Dock 与后台服务的入口。
 * 收到 PREFS_CHANGED 重新应用配置，PAUSE_VIDEO 先停视频（文件即将被替换）。
 */
public class MainActivity extends Activity {

    public static final String ACTION_PREFS_CHANGED = "com.garnevel.carglass.action.PREFS_CHANGED";
    public static final String ACTION_PAUSE_VIDEO = "com.garnevel.carglass.action.PAUSE_VIDEO";
    public static final String ACTION_UNLOCK = "com.garnevel.carglass.action.UNLOCK";

    private ViewGroup mRoot;
    private WallpaperView mWallpaper;
    private VideoWallpaperView mVideo;
    private boolean mResumed;
    private ClockFace mClock;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            CrashLog.step("MainActivity 收到 " + a);
            if (ACTION_PAUSE_VIDEO.equals(a)) {
                mVideo.stop();
            } else if (ACTION_PREFS_CHANGED.equals(a)) {
                applyPrefs();
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        CrashLog.step("MainActivity.onCreate");
        // 安全模式（启动守护落盘的标记或用户设置）：软件渲染 + 关闭模糊（FastBlur 看 CrashLog）
        boolean safe = Prefs.isSafeModeFile(this) || Prefs.getSafeMode(this);
        CrashLog.setSafeMode(safe);
        setContentView(R.layout.activity_home);
        mRoot = (ViewGroup) findViewById(R.id.root);
        if (safe) mRoot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWallpaper = (WallpaperView) findViewById(R.id.wallpaper);
        mVideo = (VideoWallpaperView) findViewById(R.id.video_wallpaper);
        mVideo.setLoop(true);

        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_PREFS_CHANGED);
        f.addAction(ACTION_PAUSE_VIDEO);
        f.addAction(ACTION_UNLOCK);
        registerReceiver(mReceiver, f, Build.VERSION.SDK_INT >= 33 ? RECEIVER_NOT_EXPORTED : 0);

        applyPrefs();
        // 高德领航：开关打开时拉起手机中转服务，并把配置推给悬浮窗
        if (Prefs.isAmapHudOn(this)) {
            startService(new Intent(this, AmapRelayService.class));
            AmapHudOverlayService.pushCurrentConfig(this);
        }
        CrashLog.markBootOk();
    }

    /** 重新读取并应用壁纸、视频壁纸和玻璃主题。 */
    void applyPrefs() {
        applyWallpaper();
        applyVideo();
        applyClock();
        GlassConfig.get(this).load(this);
        invalidateAll(mRoot);
    }

    private void applyWallpaper() {
        String key = Prefs.getWallSelected(this);
        int idx = Prefs.wallBuiltinIndex(key);
        File f = idx >= 0 ? null : Prefs.wallUploadFile(this, key);
        if (f != null) mWallpaper.setCustomPath(f.getAbsolutePath());
        else mWallpaper.setWallpaperIndex(Math.max(idx, 0));
    }

    private void applyVideo() {
        String cur = Prefs.getVideoCurrent(this);
        boolean on = Prefs.isVideoWallpaperOn(this) && cur != null;
        mVideo.setWantPlay(on && mResumed);
        if (!on) {
            mVideo.stop();
            mVideo.setVisibility(View.GONE);
            return;
        }
        mVideo.setMuted(Prefs.isVideoMuted(this));
        mVideo.setVisibility(View.VISIBLE);
        if (mResumed) mVideo.play(new File(Prefs.videoDir(this), cur).getAbsolutePath());
    }

    private static final int[] CLOCK_IDS = {R.id.clock, R.id.cute_clock, R.id.flip_clock, R.id.kda_clock};

    /** 按设置显示一种时钟并应用其选项；只有显示中的时钟在走。 */
    private void applyClock() {
        int style = Prefs.getClockStyle(this);
        if (style < 0 || style >= CLOCK_IDS.length) style = 0;
        for (int i = 0; i < CLOCK_IDS.length; i++) {
            View v = findViewById(CLOCK_IDS[i]);
            v.setVisibility(i == style ? View.VISIBLE : View.GONE);
            if (i != style) ((ClockFace) v).stopTicking();
        }
        ClockFace c = (ClockFace) findViewById(CLOCK_IDS[style]);
        c.set24Hour(Prefs.getClockFlag(this, "24h", true));
        c.setShowSeconds(Prefs.getClockFlag(this, "seconds", false));
        c.setShowDate(Prefs.getClockFlag(this, "date", true));
        c.setShowLunar(Prefs.getClockFlag(this, "lunar", true));
        c.setStyle2(Prefs.getClockFlag(this, "style2", false));
        c.setDateGapScale(Prefs.getClockValue(this, "date_gap", 1f));
        c.setColors(Prefs.getClockColor(this, "time", 0xFFFFFFFF), Prefs.getClockColor(this, "date", 0xCCFFFFFF),
                Prefs.getClockColor(this, "lunar", 0xCCFFFFFF));
        c.setScale(Prefs.getClockValue(this, "scale", 1f));
        c.setContentOffset(Prefs.getClockValue(this, "offset_x", 0f), Prefs.getClockValue(this, "offset_y", 0f));
        c.setTopInset(Prefs.getClockValue(this, "top_inset", 0f));
        mClock = c;
        if (mResumed) c.startTicking();
    }

    private static void invalidateAll(View v) {
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) invalidateAll(g.getChildAt(i));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        applyVideo();
        mClock.startTicking();
    }

    @Override
    public void onPause() {
        mResumed = false;
        mVideo.setWantPlay(false);
        mVideo.stop();
        mClock.stopTicking();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try { unregisterReceiver(mReceiver); } catch (Throwable ignore) { }
        if (isFinishing()) CarGlassApp.markCleanExit(this);
        super.onDestroy();
    }
}
