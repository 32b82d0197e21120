/*
 * Home screen activity. onCreate inflates the desktop, registers two broadcast receivers, builds
 * the music, radio and air cards and the Dock, and applies saved preferences. It then starts
 * activation, upload and cloud sync, scheduled tasks, the optional relay services and the phone
 * projection controller, and finally marks the boot as good. applyPrefs is the single re-apply
 * path: it runs at creation and on each PREFS_CHANGED broadcast, and it rebuilds the Dock,
 * wallpaper, video, clock, air style, glass config and drive panel. mResumed ties video playback,
 * clock ticking, card polling and the drive panel to onResume and onPause, while the card engines
 * live from onCreate to onDestroy. The Dock is a list of string keys kept in Prefs; every edit
 * rewrites that list and rebuilds the bar.
 */
package com.garnevel.carglass;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garnevel.carglass.amap.AmapHudOverlayService;
import com.garnevel.carglass.amap.AmapRelayService;
import com.garnevel.carglass.engine.AirEngine;
import com.garnevel.carglass.engine.DriveEngine;
import com.garnevel.carglass.engine.LocalMusicEngine;
import com.garnevel.carglass.engine.MusicEngine;
import com.garnevel.carglass.engine.RadioEngine;
import com.garnevel.carglass.glass.DockCardView;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.model.AppInfo;
import com.garnevel.carglass.net.ActivationService;
import com.garnevel.carglass.net.UploadServer;
import com.garnevel.carglass.net.UploadService;
import com.garnevel.carglass.service.DriveOverlayService;
import com.garnevel.carglass.task.DesktopActions;
import com.garnevel.carglass.task.PhoneAppList;
import com.garnevel.carglass.task.TaskEngine;
import com.garnevel.carglass.task.TaskItem;
import com.garnevel.carglass.task.TaskScheduler;
import com.garnevel.carglass.util.Activation;
import com.garnevel.carglass.util.AppsLoader;
import com.garnevel.carglass.util.CloudSync;
import com.garnevel.carglass.util.CrashLog;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.util.UiSounds;
import com.garnevel.carglass.view.AirCapsuleView;
import com.garnevel.carglass.view.ClockFace;
import com.garnevel.carglass.view.DockIconView;
import com.garnevel.carglass.view.DockLineIcon;
import com.garnevel.carglass.view.DriveInfoView;
import com.garnevel.carglass.view.IconGlyph;
import com.garnevel.carglass.view.MusicPlayerView;
import com.garnevel.carglass.view.RadioCapsuleView;
import com.garnevel.carglass.view.VideoWallpaperView;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.ProjectionController;
import com.jalbevo.link.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 桌面（HOME）：壁纸 / 视频壁纸，以及各卡片、Dock 与后台服务的入口。
 * 收到 PREFS_CHANGED 重新应用配置，PAUSE_VIDEO 先停视频（文件即将被替换）。
 */
public class MainActivity extends Activity {

    /**
     * Actions handled by mReceiver; from API 33 that receiver is registered as not exported.
     */
    public static final String ACTION_PREFS_CHANGED = "com.garnevel.carglass.action.PREFS_CHANGED";
    public static final String ACTION_PAUSE_VIDEO = "com.garnevel.carglass.action.PAUSE_VIDEO";
    public static final String ACTION_UNLOCK = "com.garnevel.carglass.action.UNLOCK";

    private ViewGroup mRoot;
    private WallpaperView mWallpaper;
    private VideoWallpaperView mVideo;
    /**
     * Mirrors the resume state; applyVideo and applyClock only start playback or ticking when it
     * is true, so preference changes made while paused do not start them.
     */
    private boolean mResumed;
    /**
     * The clock currently shown; onResume and onPause start and stop only this one.
     */
    private ClockFace mClock;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            CrashLog.step("MainActivity 收到 " + a);
            if (ACTION_PAUSE_VIDEO.equals(a)) {
                mVideo.stop();
            } else if (ACTION_PREFS_CHANGED.equals(a)) {
                applyPrefs();
            } else if (ACTION_UNLOCK.equals(a)) {
                // An unlock broadcast re-runs the activation sync.
                ActivationService.sync(MainActivity.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        CrashLog.step("MainActivity.onCreate");
        // 安全模式（启动守护落盘的标记或用户设置）：软件渲染 + 关闭模糊（FastBlur 看 CrashLog）
        boolean safe = Prefs.isSafeModeFile(this) || Prefs.getSafeMode(this);
        // Set before the layout is inflated, so blur code that reads the flag from CrashLog
        // already sees the mode.
        CrashLog.setSafeMode(safe);
        setContentView(R.layout.activity_home);
        mRoot = (ViewGroup) findViewById(R.id.root);
        // Safe mode forces software rendering for the whole desktop tree.
        if (safe) mRoot.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWallpaper = (WallpaperView) findViewById(R.id.wallpaper);
        mVideo = (VideoWallpaperView) findViewById(R.id.video_wallpaper);
        mVideo.setLoop(true);

        IntentFilter f = new IntentFilter();
        f.addAction(ACTION_PREFS_CHANGED);
        f.addAction(ACTION_PAUSE_VIDEO);
        f.addAction(ACTION_UNLOCK);
        // API 26 and up uses the flags overload, with RECEIVER_NOT_EXPORTED from 33 and no flags
        // below that.
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(mReceiver, f, Build.VERSION.SDK_INT >= 33 ? RECEIVER_NOT_EXPORTED : 0);
        else registerReceiver(mReceiver, f);

        // Order matters: applyPrefs uses mAir and mMusic from setupCards and mDock and mDockBar
        // from setupDock, so both must run first.
        setupCards();
        setupDock();
        applyPrefs();
        startNetServices();
        startTasks();
        // 高德领航：开关打开时拉起手机中转服务（悬浮窗模式下还有悬浮窗，先显示等待卡片），并把配置推给悬浮窗
        if (Prefs.isAmapHudOn(this)) {
            startService(new Intent(this, AmapRelayService.class));
            // Mode 1 also starts the overlay service in addition to the relay.
            if (Prefs.getAmapHudMode(this) == 1) startService(new Intent(this, AmapHudOverlayService.class));
            AmapHudOverlayService.pushCurrentConfig(this);
        }
        // Projection setup needs mRoot and the Dock view, which exist by this point.
        setupProjection();
        // Reached only if none of the steps above threw.
        CrashLog.markBootOk();
    }

    /** 授权：先按外部冗余备份 / 云端备份恢复激活；未激活时开授权激活页（8901）。开关打开时开热点上传页（8899）。 */
    private void startNetServices() {
        // The backup is restored before ActivationService.sync, so the sync sees any restored
        // activation.
        Activation.restoreBackupIfMatch(this);
        ActivationService.sync(this);
        UploadService.sync(this);
        // When cloud activation reports back, its message is shown and the activation sync runs
        // again, whether it succeeded or not.
        CloudSync.sync(this, new CloudSync.Listener() {
            public void onCloudActivated(boolean ok, String msg) {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                ActivationService.sync(MainActivity.this);
            }
        });
    }

    // ---- 计划任务（com.garnevel.carglass.task）：分钟打点、桌面启动与条件触发 ----

    /** 电源 / USB / 蓝牙的系统广播 → 条件触发。倒车没有 Android 信号报告，不触发。 */
    private final BroadcastReceiver mTaskConds = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            String a = i.getAction();
            // Maps each system action to a task condition; any other action yields -1 and is
            // ignored. For example, ACTION_USB_DEVICE_DETACHED gives COND_USB_OFF.
            int cond = Intent.ACTION_POWER_CONNECTED.equals(a) ? TaskItem.COND_POWER_ON
                    : Intent.ACTION_POWER_DISCONNECTED.equals(a) ? TaskItem.COND_POWER_OFF
                    : UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(a) ? TaskItem.COND_USB
                    : UsbManager.ACTION_USB_DEVICE_DETACHED.equals(a) ? TaskItem.COND_USB_OFF
                    : BluetoothDevice.ACTION_ACL_CONNECTED.equals(a) ? TaskItem.COND_BT_CONN
                    : BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(a) ? TaskItem.COND_BT_OFF : -1;
            if (cond >= 0) TaskEngine.get(c).onTrigger(TaskItem.TRIGGER_COND, cond);
        }
    };

    /** 桌面启动：挂上分钟打点，触发「桌面启动」任务，并监听条件（手机连上由投屏中枢报告）。 */
    private void startTasks() {
        // The application context is used so that the scheduler and the engine do not hold this
        // activity.
        final Context app = getApplicationContext();
        TaskScheduler.ensureScheduled(app);
        // Boot-trigger tasks fire each time this activity is created; -1 means no condition.
        TaskEngine.get(app).onTrigger(TaskItem.TRIGGER_BOOT, -1);
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        f.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Same flag handling as in onCreate, but RECEIVER_EXPORTED is passed from API 33.
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(mTaskConds, f, Build.VERSION.SDK_INT >= 33 ? RECEIVER_EXPORTED : 0);
        else registerReceiver(mTaskConds, f);
        // 「手机连上」由投屏中枢的监听报告（setupProjection）
    }

    // ---- 手机投屏：桌面上的手机应用悬浮窗（com.jalbevo.link.ProjectionController）----

    /**
     * 桌面容器与 Dock 交给投屏中枢并启动发现。中枢只有一个监听：手机应用列表存进「手机应用」选择框的缓存，
     * 手机连上触发「手机连接」条件任务。监听只持有 Application，桌面销毁后也留着。
     */
    private void setupProjection() {
        final Context app = getApplicationContext();
        // The desktop container, the Dock view and a keep-out height go to the shared controller;
        // the height is the Dock zone plus the Dock margin in pixels, e.g. 100 + 20 = 120.
        ProjectionController pc = ProjectionController.get(this);
        pc.setDesktopContainer(mRoot);
        pc.setDockView(findViewById(R.id.card_dock));
        pc.setDockKeepOutPx(getResources().getDimensionPixelSize(R.dimen.dock_zone)
                + getResources().getDimensionPixelSize(R.dimen.dock_margin));
        pc.setPhoneAppsListener(new ProjectionController.PhoneAppsListener() {
            @Override public void onPhoneApps(List<ProjectionController.PhoneApp> apps) {
                // PhoneAppList 在手机没连上时读这份缓存（name_/icon_<包名>）
                if (apps.isEmpty()) return;
                // An empty list returns early and leaves the old cache; otherwise the cache is
                // cleared and rewritten, so it holds exactly the latest non-empty list.
                SharedPreferences.Editor e = app.getSharedPreferences("phone_app_cache", MODE_PRIVATE).edit().clear();
                for (ProjectionController.PhoneApp a : apps) {
                    e.putString("name_" + a.pkg, a.label);
                    // Apps without an icon keep only their name entry.
                    if (a.icon == null) continue;
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    // Each icon is shrunk, stored as lossless PNG and then Base64 without line
                    // breaks, so it fits in a string preference.
                    PhoneAppList.shrink(a.icon).compress(Bitmap.CompressFormat.PNG, 100, png);
                    e.putString("icon_" + a.pkg, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                }
                // apply writes in the background, so the listener does not block on disk.
                e.apply();
            }
            @Override public void onPhoneConnected(boolean connected) {
                // Only a connect fires the phone condition; a disconnect is ignored.
                if (connected) TaskEngine.get(app).onTrigger(TaskItem.TRIGGER_COND, TaskItem.COND_PHONE);
            }
        });
        pc.start();
    }

    @Override
    public void onBackPressed() {
        // 返回键先给投屏窗（文字输入或最上层窗口里的手机应用）
        if (ProjectionController.get(this).handleBackKey()) return;
        // Reached only when the projection windows did not consume the back key.
        super.onBackPressed();
    }

    /** 桌面销毁时关掉投屏窗；Activity 重建后新容器已接手时不动它。 */
    private void releaseProjection() {
        // peek does not create a controller during destroy. The container is cleared only while it
        // is still this activity's root, so a recreated activity that has already registered its
        // own keeps it.
        ProjectionController pc = ProjectionController.peek();
        if (pc != null && pc.getDesktopContainer() == mRoot) pc.setDesktopContainer(null);
    }

    /** 重新读取并应用壁纸、视频壁纸和玻璃主题。 */
    void applyPrefs() {
        buildDock();
        applyWallpaper();
        applyVideo();
        applyClock();
        mAir.setStyle(Prefs.getAirStyle(this));
        GlassConfig.get(this).load(this);
        mMusic.refreshPrefs();
        // Forces every view in the tree to redraw after the glass settings are reloaded, so the
        // new theme shows at once.
        invalidateAll(mRoot);
        // Runs last; its first call also creates the drive engine.
        applyDrive();
    }

    // ---- 行车数据：drive_info 面板与空调胶囊的外气温共用一个 DriveEngine；行车悬浮窗跟随设置 ----

    private DriveEngine mDrive;
    /**
     * Created on the first applyDrive call. runDrive relies on that having happened, which
     * onCreate ensures through applyPrefs before any onResume.
     */
    private DriveInfoView mDriveInfo;

    /** 首次调用时建引擎；每次按设置应用面板样式，并把配置推给悬浮窗（总开关关着则停掉它）。 */
    private void applyDrive() {
        if (mDrive == null) {
            mDriveInfo = (DriveInfoView) findViewById(R.id.drive_info);
            final AirCapsuleView air = (AirCapsuleView) findViewById(R.id.air_capsule);
            mDrive = new DriveEngine(this, new DriveEngine.Listener() {
                // Each drive update is forwarded to the air capsule as JSON.
                @Override public void onDriveStateChanged(String json) { air.applyDriveJson(json); }
            });
            mDriveInfo.setEngine(mDrive);
        }
        // Form 1 selects the digital panel; any other value uses gauges.
        boolean digital = Prefs.getDriveForm(this) == 1;
        mDriveInfo.setDigitalMode(digital);
        if (digital) {
            mDriveInfo.setDigitalStyle(Prefs.getDigitalStyle(this));
            mDriveInfo.setDigitalFocus(Prefs.getDriveFocus(this));
        } else {
            mDriveInfo.setGaugeStyle(Prefs.getGaugeStyle(this));
        }
        mDriveInfo.setShowMask(Prefs.getDriveShowMask(this));
        mDriveInfo.setTextColors(Prefs.getDriveValueColor(this), Prefs.getDriveLabelColor(this));
        // Both stats colours come from the same preference.
        mDriveInfo.setStatsTextColors(Prefs.getDriveStatsColor(this), Prefs.getDriveStatsColor(this));
        // pushCurrentConfig 在总开关关着时什么也不发，运行中的悬浮窗要在这里停
        if (Prefs.isDriveOverlayOn(this)) DriveOverlayService.pushCurrentConfig(this);
        else stopService(new Intent(this, DriveOverlayService.class));
    }

    /** 行车面板与引擎随桌面可见起停。 */
    private void runDrive(boolean on) {
        // The engine starts before the panel and stops after it.
        if (on) { mDrive.start(); mDriveInfo.start(); }
        else { mDriveInfo.stop(); mDrive.stop(); }
    }

    private void applyWallpaper() {
        String key = Prefs.getWallSelected(this);
        // A built-in key gives an index of 0 or more and skips the file lookup. Otherwise the
        // uploaded file is used; if Prefs returns no file, the index is clamped to 0 and the first
        // built-in wallpaper shows.
        int idx = Prefs.wallBuiltinIndex(key);
        File f = idx >= 0 ? null : Prefs.wallUploadFile(this, key);
        if (f != null) mWallpaper.setCustomPath(f.getAbsolutePath());
        else mWallpaper.setWallpaperIndex(Math.max(idx, 0));
    }

    private void applyVideo() {
        String cur = Prefs.getVideoCurrent(this);
        // Video needs both the switch to be on and a current file name.
        boolean on = Prefs.isVideoWallpaperOn(this) && cur != null;
        // Playback is wanted only when video is enabled and the desktop is resumed.
        mVideo.setWantPlay(on && mResumed);
        if (!on) {
            mVideo.stop();
            mVideo.setVisibility(View.GONE);
            return;
        }
        mVideo.setMuted(Prefs.isVideoMuted(this));
        mVideo.setVisibility(View.VISIBLE);
        // While paused, the view is made visible but playback waits for onResume, which calls
        // applyVideo again.
        if (mResumed) mVideo.play(new File(Prefs.videoDir(this), cur).getAbsolutePath());
    }

    /**
     * The clock style preference indexes this array; each id must be a ClockFace, because
     * applyClock casts it.
     */
    private static final int[] CLOCK_IDS = {R.id.clock, R.id.cute_clock, R.id.flip_clock, R.id.kda_clock};

    /** 按设置显示一种时钟并应用其选项；只有显示中的时钟在走。 */
    private void applyClock() {
        int style = Prefs.getClockStyle(this);
        // Out-of-range styles fall back to 0; a stored 7 shows the first clock.
        if (style < 0 || style >= CLOCK_IDS.length) style = 0;
        for (int i = 0; i < CLOCK_IDS.length; i++) {
            View v = findViewById(CLOCK_IDS[i]);
            v.setVisibility(i == style ? View.VISIBLE : View.GONE);
            // Hidden clocks are stopped so that only one ticks.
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
        // Ticking starts here only when resumed; otherwise onResume starts it.
        if (mResumed) c.startTicking();
    }

    // ---- Dock ----

    /** 首次启动的默认 Dock 顺序：全部功能键。 */
    static final String[] DEFAULT_DOCK = {"bk:local", "bk:system", "bk:phone", "bk:air", "bk:settings", "bk:bigblue",
            "bk:wallpaper", "bk:desktop"};
    /**
     * Package launched by the bk:air key.
     */
    private static final String AIR_PACKAGE = "com.hsae.d531mc.airconditioner";
    private DockCardView mDock;
    private LinearLayout mDockBar;

    private void setupDock() {
        mDock = (DockCardView) findViewById(R.id.card_dock);
        mDockBar = (LinearLayout) findViewById(R.id.dock_container);
        mDock.setDockContainer(mDockBar);
        // 首次启动把默认顺序落盘：上传页只认已保存的 Dock 条目
        if (Prefs.getDockOrder(this) == null) Prefs.setDockOrder(this, dockOrder());
        // Restores the saved scale and offset; the move listener persists each new position.
        mDock.setDockScaleValue(Prefs.getDockScale(this));
        float[] pos = Prefs.getDockPos(this);
        mDock.setTranslationX(pos[0]);
        mDock.setTranslationY(pos[1]);
        mDock.setDockMoveListener(new DockCardView.DockMoveListener() {
            public void onDockPositionChanged(float tx, float ty) { Prefs.setDockPos(MainActivity.this, tx, ty); }
        });
        mDock.setLongPressListener(new DockCardView.LongPressListener() {
            // Entering and leaving edit mode both rebuild the icons, so badges and the extra
            // buttons match the mode.
            public void onDockEnterEditMode() { buildDock(); }
            public void onDockExitEditMode() { buildDock(); }
        });
    }

    private List<String> dockOrder() {
        List<String> o = Prefs.getDockOrder(this);
        // Without a saved order, returns a fresh mutable list of the defaults, so callers can add
        // or remove entries before saving.
        return o != null ? o : new ArrayList<String>(Arrays.asList(DEFAULT_DOCK));
    }

    /** 按 Dock 顺序重建图标；编辑态额外放「添加」和「完成」。 */
    void buildDock() {
        mDockBar.removeAllViews();
        boolean edit = mDock.isEditMode();
        List<String> order = dockOrder();
        for (int i = 0; i < order.size(); i++) {
            final String key = order.get(i);
            // The label comes from UploadServer.dockItemLabel and the bitmap from dockBitmap.
            DockIconView v = dockIcon(UploadServer.dockItemLabel(this, key), dockBitmap(key));
            v.setEditMode(edit);
            // The slot is the index in the saved order; removal and dragging use it to edit that
            // list.
            v.setSlot(i);
            v.setPhoneApp(key.startsWith("phone:"));
            v.setRemovable(true);
            v.setRemoveBadgeListener(new DockIconView.RemoveBadgeListener() {
                public void onRemoveBadge(int slot) { removeDockItem(slot); }
            });
            // Each drag listener keeps its own index; every change rebuilds the bar, so these
            // indexes are replaced with fresh ones.
            v.setOnTouchListener(new DockDrag(i));
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) { openDockKey(key); }
            });
        }
        // Outside edit mode only the configured icons are shown.
        if (!edit) return;
        // The add button opens the full local app list in add-to-Dock mode.
        dockIcon("添加", IconGlyph.bitmap(IconGlyph.PLUS, dockIconPx(), 0xFFFFFFFF)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { pickApp(false, true); }
        });
        dockIcon("完成", IconGlyph.bitmap(IconGlyph.CLOSE, dockIconPx(), 0xFFFFFFFF)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { setDockEdit(false); }
        });
    }

    /**
     * Creates an icon view and appends it to the bar with half the gap on each side, so
     * neighbouring icons end up one full gap apart.
     */
    private DockIconView dockIcon(String label, Bitmap icon) {
        DockIconView v = new DockIconView(this);
        v.setLabel(label);
        v.setImageBitmap(icon);
        int gap = getResources().getDimensionPixelSize(R.dimen.dock_icon_gap);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dockIconPx(), dockIconPx());
        lp.setMargins(gap / 2, 0, gap / 2, 0);
        mDockBar.addView(v, lp);
        return v;
    }

    private int dockIconPx() { return getResources().getDimensionPixelSize(R.dimen.dock_icon); }

    /** 图标：上传的自定义图标优先，其次功能键 / 品牌的线条图标，最后是应用自己的图标。 */
    private Bitmap dockBitmap(String key) {
        File custom = Prefs.dockIconFile(this, key);
        // A missing or empty custom file skips decoding; a file that fails to decode also falls
        // through to the glyphs.
        Bitmap b = custom.length() > 0 ? BitmapFactory.decodeFile(custom.getAbsolutePath()) : null;
        if (b != null) return b;
        // A built-in key maps to slot -1 minus its list index; bk:air at index 4 gives -5. Any
        // other key passes slot 0.
        int glyph = DockLineIcon.glyphForSlot(BUILTIN_SLOTS.indexOf(key) >= 0 ? -1 - BUILTIN_SLOTS.indexOf(key) : 0);
        String pkg = dockPackage(key);
        // If the slot gives no glyph, the package's own line glyph is tried.
        if (glyph < 0 && pkg != null) glyph = DockLineIcon.glyphForPackage(pkg);
        if (glyph >= 0) return DockLineIcon.bitmap(glyph, dockIconPx(), 0xFFFFFFFF);
        // Last resort: draw the installed app's icon into a square bitmap of the Dock icon size.
        // If anything throws, a generic phone or apps glyph is returned instead.
        try {
            Drawable d = getPackageManager().getApplicationIcon(pkg);
            Bitmap out = Bitmap.createBitmap(dockIconPx(), dockIconPx(), Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, dockIconPx(), dockIconPx());
            d.draw(new Canvas(out));
            return out;
        } catch (Throwable t) {
            return IconGlyph.bitmap(key.startsWith("phone:") ? IconGlyph.PHONE : IconGlyph.APPS, dockIconPx(), 0xFFFFFFFF);
        }
    }

    /** 功能键在 DockLineIcon.glyphForSlot 里的槽位为 -1 - 下标。 */
    private static final List<String> BUILTIN_SLOTS = Arrays.asList("bk:local", "bk:desktop", "bk:settings", "",
            "bk:air", "bk:wallpaper", "bk:bigblue", "bk:system", "", "", "bk:phone");

    /** app:pkg/cls、pkg/cls、pkg、phone:pkg → 包名；功能键 → null。 */
    static String dockPackage(String key) {
        // Built-in keys have no package. Prefixes are stripped and anything after the first slash
        // is dropped; app:com.a/com.a.Main gives com.a and phone:com.x gives com.x.
        if (key.startsWith("bk:")) return null;
        String pkg = key.startsWith("app:") ? key.substring(4) : key.startsWith("phone:") ? key.substring(6) : key;
        int slash = pkg.indexOf('/');
        return slash > 0 ? pkg.substring(0, slash) : pkg;
    }

    /** 点 Dock 图标：按 key 打开对应功能或应用。 */
    void openDockKey(String key) {
        UiSounds.play(this, UiSounds.CLICK);
        CrashLog.step("Dock 点击 " + key);
        // Local and system keys both open the app picker; the system key limits it to system apps.
        if ("bk:local".equals(key) || "bk:system".equals(key)) {
            pickApp("bk:system".equals(key), false);
        } else if ("bk:phone".equals(key)) {
            // Loads phone apps in the background and opens the chosen one in a floating projection
            // window.
            PhoneAppList.loadAsync(this, new PhoneAppList.Callback() {
                public void onLoaded(final List<PhoneAppList.PhoneApp> apps) {
                    String[] names = new String[apps.size()];
                    for (int i = 0; i < names.length; i++) names[i] = apps.get(i).displayName();
                    new AlertDialog.Builder(MainActivity.this).setTitle("手机应用").setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) { openPhoneApp(apps.get(which).pkg, apps.get(which).displayName()); }
                    }).show();
                }
            });
        } else if ("bk:air".equals(key)) {
            launch(getPackageManager().getLaunchIntentForPackage(AIR_PACKAGE));
        } else if ("bk:settings".equals(key)) {
            launch(new Intent(Settings.ACTION_SETTINGS));
        } else if ("bk:bigblue".equals(key)) {
            // otherHome can return null, which launch reports as not found.
            launch(otherHome());
        } else if ("bk:wallpaper".equals(key)) {
            // Advances to the next wallpaper; a non-null result is an error message to show.
            String err = DesktopActions.wallpaper(this, DesktopActions.WALL_NEXT, null);
            if (err != null) Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
        } else if ("bk:desktop".equals(key)) {
            launch(new Intent(this, SettingsActivity.class));
        } else if (key.startsWith("phone:")) {
            openPhoneApp(dockPackage(key), UploadServer.dockItemLabel(this, key));
        } else {
            // Any other key launches the exact component when it has a slash, or the package's
            // launcher intent when it does not; that intent can be null.
            String target = key.startsWith("app:") ? key.substring(4) : key;
            int slash = target.indexOf('/');
            launch(slash > 0 ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(target.substring(0, slash), target.substring(slash + 1))
                    : getPackageManager().getLaunchIntentForPackage(target));
        }
    }

    private void openPhoneApp(String pkg, String label) {
        if (!ProjectionController.get(this).openAppFloating(pkg, label)) {
            Toast.makeText(this, "手机应用打开失败：" + label, Toast.LENGTH_SHORT).show();
        }
    }

    /** 车机自带的桌面：除本应用外的第一个 HOME。 */
    private Intent otherHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo r : getPackageManager().queryIntentActivities(home, 0)) {
            // Skips this app's own HOME entries and returns the first other one, or null if there
            // is none.
            if (!getPackageName().equals(r.activityInfo.packageName)) {
                return home.setClassName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        return null;
    }

    private void launch(Intent i) {
        if (i == null) {
            Toast.makeText(this, "未找到对应应用", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // NEW_TASK is added to every intent launched from the desktop.
            startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Toast.makeText(this, "打开失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** 本地 / 系统应用选择框：addToDock 时把选中的应用加进 Dock，否则直接打开。 */
    private void pickApp(final boolean system, final boolean addToDock) {
        new AppsLoader(this, new AppsLoader.Callback() {
            public void onAppsLoaded(List<AppInfo> loaded) {
                final List<AppInfo> apps = new ArrayList<AppInfo>();
                // System mode keeps only system apps; local mode keeps every loaded app.
                for (AppInfo a : loaded) if (!system || a.isSystem) apps.add(a);
                String[] names = new String[apps.size()];
                for (int i = 0; i < names.length; i++) names[i] = String.valueOf(apps.get(i).label);
                new AlertDialog.Builder(MainActivity.this).setTitle(system ? "系统应用" : "本地应用")
                        .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // A picked app is keyed by its exact component with the app: prefix, the
                        // same form openDockKey and dockPackage parse.
                        String key = "app:" + apps.get(which).packageName + "/" + apps.get(which).className;
                        if (!addToDock) {
                            openDockKey(key);
                            return;
                        }
                        List<String> order = dockOrder();
                        // A duplicate is not added again, but the order is still saved and the bar
                        // rebuilt.
                        if (!order.contains(key)) order.add(key);
                        Prefs.setDockOrder(MainActivity.this, order);
                        buildDock();
                    }
                }).show();
            }
        }, system).execute();
    }

    private void removeDockItem(int slot) {
        List<String> order = dockOrder();
        // Slots outside the current order are ignored.
        if (slot < 0 || slot >= order.size()) return;
        order.remove(slot);
        Prefs.setDockOrder(this, order);
        UiSounds.play(this, UiSounds.POP);
        buildDock();
    }

    void setDockEdit(boolean on) {
        mDock.setEditMode(on);
        buildDock();
    }

    /** 编辑态下左右拖动图标：按拖过的格数挪动它在 Dock 中的位置。 */
    private final class DockDrag implements View.OnTouchListener {
        private final int mSlot;
        private float mDownX;

        DockDrag(int slot) { mSlot = slot; }

        public boolean onTouch(View v, MotionEvent e) {
            if (!mDock.isEditMode()) return false;
            // The raw x at touch-down is kept as the start of the drag.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mDownX = e.getRawX();
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                float cell = dockIconPx() + getResources().getDimensionPixelSize(R.dimen.dock_icon_gap);
                // Shift is the drag distance over one scaled cell, rounded. With a 60px icon, a
                // 20px gap, scale 1 and a 170px drag, 170 / 80 = 2.125 rounds to 2 slots to the
                // right.
                int shift = Math.round((e.getRawX() - mDownX) / (cell * mDock.getScaleX()));
                List<String> order = dockOrder();
                // The target is clamped to the list, so dragging past either end lands on the
                // first or last slot.
                int to = Math.max(0, Math.min(order.size() - 1, mSlot + shift));
                if (shift != 0 && to != mSlot) {
                    // Moves the key from its old slot to the target; A,B,C,D moving slot 0 by 2
                    // becomes B,C,A,D.
                    order.add(to, order.remove(mSlot));
                    Prefs.setDockOrder(MainActivity.this, order);
                    // The rebuild is posted, so the touched view is not removed while its event is
                    // still being dispatched.
                    v.post(new Runnable() { public void run() { buildDock(); } });
                    return true;
                }
            }
            // Returning false lets the view's own touch handling run, so taps still reach the
            // click listener.
            return false;
        }
    }

    /**
     * Invalidates this view and, recursively, every descendant.
     */
    private static void invalidateAll(View v) {
        v.invalidate();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) invalidateAll(g.getChildAt(i));
        }
    }

    // ===== 音乐 / 收音机 / 空调卡片 =====

    private MusicPlayerView mMusic;
    private RadioCapsuleView mRadio;
    private AirCapsuleView mAir;
    private MusicEngine mMusicEngine;
    private LocalMusicEngine mLocalMusic;
    private RadioEngine mRadioEngine;
    private AirEngine mAirEngine;
    /** 音乐卡片的音源：true = 本地歌曲（LocalMusicEngine），false = 其他播放器（MusicEngine）。 */
    private boolean mMusicLocal;

    /** 建引擎并交给各自的卡片。引擎随桌面创建/销毁（本地歌曲在别的应用前台时继续放），卡片的轮询随 onResume/onPause。 */
    private void setupCards() {
        mMusic = (MusicPlayerView) findViewById(R.id.music_player);
        mRadio = (RadioCapsuleView) findViewById(R.id.radio_capsule);
        mAir = (AirCapsuleView) findViewById(R.id.air_capsule);
        mMusicEngine = new MusicEngine(this, new MusicEngine.Listener() {
            // Each music engine's updates reach the card only while that engine is the selected
            // source.
            @Override public void onMusicStateChanged(String json) { if (!mMusicLocal) mMusic.onStateChanged(json); }
        });
        mLocalMusic = new LocalMusicEngine(this, new LocalMusicEngine.Listener() {
            @Override public void onLocalStateChanged(String json) { if (mMusicLocal) mMusic.onStateChanged(json); }
        });
        mRadioEngine = new RadioEngine(this, new RadioEngine.Listener() {
            @Override public void onRadioStateChanged(String json) { mRadio.applyStateJson(json); }
        });
        mAirEngine = new AirEngine(this, new AirEngine.Listener() {
            @Override public void onAirStateChanged(String json) { mAir.applyStateJson(json); }
        });
        mMusic.setEngine(mMusicEngine);
        mMusic.setLocalEngine(mLocalMusic);
        mRadio.setEngine(mRadioEngine);
        mAir.setEngine(mAirEngine);
        // Body taps on the music card open the source chooser; on the radio card they go to its
        // own body handler.
        mMusic.setOnTouchListener(bodyTap(new Runnable() { @Override public void run() { chooseMusicSource(); } }));
        mRadio.setOnTouchListener(bodyTap(new Runnable() { @Override public void run() { mRadio.onBodyTap(); } }));
        // All four engines start here and run until onDestroy.
        mMusicEngine.start();
        mLocalMusic.start();
        mRadioEngine.start();
        mAirEngine.start();
    }

    /** 卡片主体点按：事件先交给卡片自己（按钮）；按钮没接住的抬起算点在主体上。 */
    private static View.OnTouchListener bodyTap(final Runnable onBody) {
        return new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // The view's own handling runs first, and only an unhandled UP counts as a body
                // tap. The listener always returns true, so it keeps receiving the whole gesture.
                if (!v.onTouchEvent(e) && e.getAction() == MotionEvent.ACTION_UP) onBody.run();
                return true;
            }
        };
    }

    /** 音乐卡片主体点按：选音源，其他播放器或一首本地歌曲（选中即进本地模式并播放）。 */
    private void chooseMusicSource() {
        List<LocalMusicEngine.Song> songs = mLocalMusic.getSongs();
        // Item 0 is the other player; song i is item i + 1.
        String[] items = new String[songs.size() + 1];
        items[0] = "其他播放器";
        for (int i = 0; i < songs.size(); i++) {
            LocalMusicEngine.Song s = songs.get(i);
            // The artist is appended only when it is non-empty.
            items[i + 1] = s.artist.length() > 0 ? s.title + " - " + s.artist : s.title;
        }
        // In local mode the current song is pre-checked (index 2 checks item 3); otherwise item 0
        // is checked.
        int checked = mMusicLocal ? mLocalMusic.getCurrentIndex() + 1 : 0;
        new AlertDialog.Builder(this).setTitle("本地音乐")
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // The source is switched before select, so the card already follows the
                        // local engine when the song starts.
                        setMusicLocal(which > 0);
                        if (which > 0) mLocalMusic.select(which - 1);
                    }
                }).show();
    }

    /** 切音源：本地模式下卡片只听 LocalMusicEngine（不再轮询 MusicEngine）；回到其他播放器时暂停本地播放。 */
    private void setMusicLocal(boolean local) {
        // Local playback is paused only when leaving local mode.
        if (!local) mLocalMusic.pause();
        mMusicLocal = local;
        mMusic.setLocalMode(local);
        // Detaching the other-player engine in local mode stops the card polling it.
        mMusic.setEngine(local ? null : mMusicEngine);
        // Pushes the new source's current state at once instead of waiting for its next update.
        mMusic.onStateChanged(local ? mLocalMusic.getStateJson() : mMusicEngine.getStateJson());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before applyVideo so that this call actually starts playback.
        mResumed = true;
        applyVideo();
        mMusic.start();
        mRadio.start();
        mAir.start();
        mClock.startTicking();
        runDrive(true);
        DriveOverlayService.pushCurrentConfig(this); // 开关开着、刚授权悬浮窗回到桌面时拉起它
    }

    @Override
    public void onPause() {
        mResumed = false;
        // Video is stopped, not paused, when the desktop leaves the foreground; onResume restarts
        // it through applyVideo.
        mVideo.setWantPlay(false);
        mVideo.stop();
        mMusic.stop();
        mRadio.stop();
        mAir.stop();
        mClock.stopTicking();
        runDrive(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Failures to unregister are ignored so that the rest of the teardown still runs.
        try { unregisterReceiver(mReceiver); } catch (Throwable ignore) { }
        try { unregisterReceiver(mTaskConds); } catch (Throwable ignore) { }
        releaseProjection();
        // The engines started in setupCards stop here.
        mMusicEngine.stop();
        mLocalMusic.stop();
        mRadioEngine.stop();
        mAirEngine.stop();
        // A clean exit is recorded only when the activity is really finishing, not when it is
        // recreated.
        if (isFinishing()) CarGlassApp.markCleanExit(this);
        super.onDestroy();
    }
}
