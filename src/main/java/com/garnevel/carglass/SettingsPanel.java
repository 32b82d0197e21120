/*
 * Builds the desktop's settings screen as a two-pane FrameLayout: init() inflates the layout,
 * registers each section's name and builder in two parallel lists and adds one nav button per
 * section. showSection() empties the right pane and reruns the chosen builder. Every builder
 * appends rows through the shared title/row/button/switchRow/sliderRow/inputRow helpers, whose
 * callbacks write Prefs or call the network, task and video helpers and then call notifyDesktop()
 * and/or refresh(), so a change is shown by rebuilding the whole section. The task editor, the
 * running video job and the static thumbnail cache keep state across these rebuilds. The host must
 * call setHost() and init() first and must forward activity results and back presses.
 */
package com.garnevel.carglass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevel.carglass.amap.AmapHudOverlayService;
import com.garnevel.carglass.amap.AmapRelayPrefs;
import com.garnevel.carglass.amap.AmapRelayService;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.net.ActivationServer;
import com.garnevel.carglass.net.ConnManager;
import com.garnevel.carglass.net.UploadServer;
import com.garnevel.carglass.net.UploadService;
import com.garnevel.carglass.net.VideoWallpaperManager;
import com.garnevel.carglass.task.DesktopActions;
import com.garnevel.carglass.task.PhoneAppList;
import com.garnevel.carglass.task.TaskExecutor;
import com.garnevel.carglass.task.TaskItem;
import com.garnevel.carglass.task.TaskStore;
import com.garnevel.carglass.util.Activation;
import com.garnevel.carglass.util.ConfigBackup;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.util.UiSounds;
import com.garnevel.carglass.view.GlassSampleView;
import com.garnevel.carglass.view.GlassSlider;
import com.garnevel.carglass.view.GlassSwitchView;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.ProjectionController;
import com.jalbevo.link.R;
import com.jalbevo.link.WirelessDebugPairActivity;

import java.io.File;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 桌面设置页：左侧分区导航，右侧为选中分区的设置行，底部显示版本号。
 * 每一行读写 Prefs，改完发 PREFS_CHANGED 让桌面跟随。
 */
public class SettingsPanel extends FrameLayout {

    /** 单选列表的点选回调。 */
    public interface ChoiceSink { void onPicked(int index); }

    /** 设置页缩略图缓存（壁纸图库），内存告警时由 CarGlassApp 清空。 */
    private static final Map<String, Bitmap> sThumbCache = new LinkedHashMap<String, Bitmap>();

    /**
     * Host Activity used for startActivity and startActivityForResult; setHost must come before
     * any click that uses it, and the video picker result only arrives if the host hands it back
     * through handleActivityResult.
     */
    private Activity mHost;
    /**
     * Run on the back key; when it is null the key is still consumed.
     */
    private Runnable mOnClose;
    private LinearLayout mNav;
    private LinearLayout mBody;
    /**
     * Status line shared by toast() and the video progress callback; it stays null until init()
     * runs, which is why the progress callback checks it.
     */
    private TextView mStatus;
    /**
     * Parallel to mSections: entry i names the section built by mSections.get(i), and nav button i
     * opens index i.
     */
    private final List<String> mSectionNames = new ArrayList<String>();
    private final List<Runnable> mSections = new ArrayList<Runnable>();
    /**
     * Index of the section on screen, -1 until the first showSection; refresh() and the task-list
     * callback both read it.
     */
    private int mCurrent = -1;
    /**
     * Screen density read once for dp(); for example a density of 2.0 turns dp(96) into 192
     * pixels.
     */
    private final float mDensity;

    /**
     * Only reads density; nothing is inflated until init() is called, so the row helpers must not
     * run before that.
     */
    public SettingsPanel(Context c) {
        super(c);
        mDensity = c.getResources().getDisplayMetrics().density;
    }

    public void setHost(Activity host) { mHost = host; }

    public void setOnClose(Runnable r) { mOnClose = r; }

    /** 填充布局并建立分区列表，默认打开第一个分区。 */
    public void init() {
        // Attaching to this panel (true) puts the inflated views under it, so the findViewById
        // calls below search the inflated tree.
        LayoutInflater.from(getContext()).inflate(R.layout.activity_settings, this, true);
        mNav = (LinearLayout) findViewById(R.id.nav_body);
        mBody = (LinearLayout) findViewById(R.id.settings_body);
        mStatus = (TextView) findViewById(R.id.tv_status);
        findViewById(R.id.tv_icp).setVisibility(GONE);
        findViewById(R.id.tv_host).setVisibility(GONE);
        ((TextView) findViewById(R.id.tv_ver)).setText("版本 " + versionName());
        // Sections must be registered before the loop, which creates one button per name in
        // registration order so that button i matches section i.
        addSections();
        for (int i = 0; i < mSectionNames.size(); i++) {
            // Copied to a final local because the click listener captures the index, not the loop
            // variable.
            final int index = i;
            Button b = new Button(getContext());
            b.setText(mSectionNames.get(i));
            b.setOnClickListener(new OnClickListener() {
                public void onClick(View v) { showSection(index); }
            });
            mNav.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Guards against an empty section list, where showSection(0) would throw from
        // mSections.get.
        if (!mSections.isEmpty()) showSection(0);
    }

    /** 各分区：名称 + 构建其设置行的方法（每个分区一个 build* 方法）。 */
    private void addSections() {
        // Registration order fixes both the nav order and each section's index.
        section("壁纸", new Runnable() { public void run() { buildWallpaper(); } });
        section("视频壁纸", new Runnable() { public void run() { buildVideo(); } });
        section("主题", new Runnable() { public void run() { buildTheme(); } });
        section("玻璃与界面", new Runnable() { public void run() { buildGlass(); } });
        section("时钟", new Runnable() { public void run() { buildClock(); } });
        // tasksLoaded() compares mCurrent with indexOf of this exact name, so renaming it here
        // without changing that lookup would stop loaded task lists from ever being shown.
        section("定时任务", new Runnable() { public void run() { buildTasks(); } });
        section("行车", new Runnable() { public void run() { buildDrive(); } });
        section("应用市场", new Runnable() { public void run() { buildMarket(); } });
        section("激活", new Runnable() { public void run() { buildActivation(); } });
        section("上传", new Runnable() { public void run() { buildUpload(); } });
        section("网络", new Runnable() { public void run() { buildNetwork(); } });
        section("备份", new Runnable() { public void run() { buildBackup(); } });
        section("高德领航", new Runnable() { public void run() { buildAmapHud(); } });
        section("手机投屏", new Runnable() { public void run() { buildPhone(); } });
    }

    // ---- 高德领航 HUD ----

    private static final int[] AMAP_TEXT_COLORS = {Integer.MIN_VALUE, 0xFFFFFFFF, 0xFFFFD27A, 0xFF7CF7FF, 0xFF15181C};

    /**
     * Each control saves its pref and then either reapplies the relay and overlay services
     * (on/off, mode, address, port) or only pushes config to the overlay (day theme, scale, text
     * colour).
     */
    private void buildAmapHud() {
        final Context ctx = getContext();
        // Called before the AmapRelayPrefs getters used by the address and port rows below.
        AmapRelayPrefs.init(ctx);
        title("高德领航 HUD");
        switchRow("启用（连接手机中转，悬浮窗显示导航）", Prefs.isAmapHudOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setAmapHudOn(ctx, on); applyAmapHud(false); }
        });
        LinearLayout modes = row();
        String[] modeNames = {"仅中转", "悬浮窗"};
        // The stored mode is the array index: 0 for relay only and 1 for the floating window,
        // which applyAmapHud checks before starting the overlay service.
        for (int i = 0; i < modeNames.length; i++) {
            final int mode = i;
            // The check mark is computed at build time, so the click calls refresh() to redraw
            // which mode is marked.
            button(modes, modeNames[i] + (Prefs.getAmapHudMode(ctx) == i ? " ✓" : ""), new OnClickListener() {
                public void onClick(View v) { Prefs.setAmapHudMode(ctx, mode); applyAmapHud(false); refresh(); }
            });
        }
        switchRow("白天主题", Prefs.isAmapHudDay(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setAmapHudDay(ctx, on); AmapHudOverlayService.pushCurrentConfig(ctx); }
        });
        // Scale range is 0.25 to 3; the slider reports only on release, so the overlay gets one
        // push per drag.
        sliderRow("悬浮窗缩放", 0.25f, 3f, Prefs.getAmapOverlayScale(ctx), new ValueSink() {
            public void onValue(float v) { Prefs.setAmapOverlayScale(ctx, v); AmapHudOverlayService.pushCurrentConfig(ctx); }
        });
        LinearLayout colors = row();
        for (final int c : AMAP_TEXT_COLORS) {
            // Integer.MIN_VALUE in the colour table is the "自动" entry: it is saved like the
            // others, but the button text is not tinted with it.
            boolean auto = c == Integer.MIN_VALUE;
            Button b = button(colors, (auto ? "自动" : "颜色") + (Prefs.getAmapHudTextColor(ctx) == c ? " ✓" : ""), new OnClickListener() {
                public void onClick(View v) { Prefs.setAmapHudTextColor(ctx, c); AmapHudOverlayService.pushCurrentConfig(ctx); refresh(); }
            });
            if (!auto) b.setTextColor(c);
        }
        inputRow("手机地址", AmapRelayPrefs.getPeerIp(), "保存", new TextSink() {
            public void onText(String ip) {
                // Only emptiness is checked; inputRow has already trimmed, so an entry of only
                // spaces also lands here.
                if (ip.length() == 0) { toast("请输入手机地址"); return; }
                AmapRelayPrefs.setPeerIp(ip);
                applyAmapHud(true);
            }
        });
        inputRow("端口", String.valueOf(AmapRelayPrefs.getPort()), "保存", new TextSink() {
            public void onText(String text) {
                int port;
                // Non-numeric text becomes 0, which the range check then rejects along with
                // out-of-range values: "abc" gives 0 and "70000" exceeds 65535, so both show the
                // invalid-port toast and nothing is saved.
                try { port = Integer.parseInt(text); } catch (NumberFormatException e) { port = 0; }
                if (port < 1 || port > 65535) { toast("端口无效"); return; }
                AmapRelayPrefs.setPort(port);
                applyAmapHud(true);
            }
        });
    }

    /** 按开关启停中转服务（restart：用新的地址/端口重连），悬浮窗模式下拉起悬浮窗，并把配置推给它（关闭时它自行撤窗退出）。 */
    private void applyAmapHud(boolean restart) {
        Context ctx = getContext();
        Intent relay = new Intent(ctx, AmapRelayService.class);
        // The pref is read fresh on each call, so callers must save it first, as every caller in
        // this section does.
        if (Prefs.isAmapHudOn(ctx)) ctx.startService(relay.putExtra("restart", restart));
        else ctx.stopService(relay);
        // The overlay is started only when the master switch is on and the mode is 1; in mode 0 it
        // is not started, but the config push below still runs.
        if (Prefs.isAmapHudOn(ctx) && Prefs.getAmapHudMode(ctx) == 1) ctx.startService(new Intent(ctx, AmapHudOverlayService.class));
        AmapHudOverlayService.pushCurrentConfig(ctx);
    }

    // ---- 行车悬浮窗（桌面收到 PREFS_CHANGED 后把配置推给悬浮窗，或在总开关关时停掉它） ----

    private void buildDrive() {
        final Context ctx = getContext();
        title("行车悬浮窗");
        switchRow("显示行车悬浮窗", Prefs.isDriveOverlayOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) {
                Prefs.setDriveOverlayOn(ctx, on);
                // The pref is saved even when overlay permission is missing, so the desktop sees
                // the switch as on; the user is sent to the system permission screen, and a
                // failure to open it is ignored.
                if (on && !Prefs.canDrawOverlay(ctx)) {
                    toast("请先允许本应用显示悬浮窗");
                    try {
                        mHost.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                android.net.Uri.parse("package:" + ctx.getPackageName())));
                    } catch (Exception ignore) { }
                }
                // Sent on both branches, so the desktop rereads the new state even while
                // permission is still pending.
                notifyDesktop();
            }
        });
        switchRow("收起为圆点（点一下悬浮窗也可切换）", Prefs.isDriveOverlayDot(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean dot) { Prefs.setDriveOverlayDot(ctx, dot); notifyDesktop(); }
        });
    }

    // ---- 壁纸 ----

    private void buildWallpaper() {
        final Context ctx = getContext();
        // The title names the selected key at build time; the actions below end in done(), whose
        // rebuild updates it.
        title("壁纸（当前：" + DesktopActions.wallName(Prefs.getWallSelected(ctx)) + "）");
        switchRow("夜间模式（日 / 夜各记一张壁纸）", Prefs.isNightMode(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            // The switch state is not saved here directly; dayNight makes the change, and its
            // returned error, if any, goes to done().
            public void onCheckedChanged(GlassSwitchView v, boolean night) { done(DesktopActions.dayNight(ctx, night)); }
        });
        final List<String> keys = DesktopActions.wallKeys(ctx);
        for (final String key : keys) {
            LinearLayout r = row();
            ImageView thumb = new ImageView(getContext());
            // thumbOf can return null, which leaves the image view empty; decoded thumbnails are
            // reused from the static cache across rebuilds.
            thumb.setImageBitmap(thumbOf(key));
            r.addView(thumb, new LinearLayout.LayoutParams(dp(96), dp(54)));
            TextView name = new TextView(getContext());
            name.setText(DesktopActions.wallName(key) + (key.equals(Prefs.getWallSelected(ctx)) ? "（使用中）" : ""));
            name.setTextColor(0xFFFFFFFF);
            name.setPadding(dp(12), 0, dp(12), 0);
            r.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            button(r, "使用", new OnClickListener() {
                public void onClick(View v) { done(DesktopActions.wallpaper(ctx, DesktopActions.WALL_PICK, key)); }
            });
            // Remove appears only when more than one wallpaper exists, so the gallery never
            // becomes empty and removeWallpaper can fall back to g.get(0).
            if (keys.size() > 1) button(r, "移除", new OnClickListener() {
                public void onClick(View v) { removeWallpaper(key); }
            });
        }
    }

    private void removeWallpaper(String key) {
        Context ctx = getContext();
        // Removes from a new ArrayList, so the list returned by wallKeys is not modified and the
        // shortened copy is what gets saved.
        List<String> g = new ArrayList<String>(DesktopActions.wallKeys(ctx));
        g.remove(key);
        Prefs.setWallGallery(ctx, g);
        // Deletes the uploaded image only when wallUploadFile returns a file; a null result skips
        // deletion.
        File f = Prefs.wallUploadFile(ctx, key);
        if (f != null) f.delete();
        // Drops the cached thumbnail under the same lock that thumbOf and trimThumbCache use.
        synchronized (sThumbCache) { sThumbCache.remove(key); }
        // If the removed key was in use, switches to the first remaining key; g is non-empty
        // because the Remove button only exists when there were at least two keys.
        if (key.equals(Prefs.getWallSelected(ctx))) done(DesktopActions.wallpaper(ctx, DesktopActions.WALL_PICK, g.get(0)));
        else done(null);
    }

    /**
     * Returns the cached thumbnail, or else decodes one at dp(96): from the built-in set when
     * wallBuiltinIndex is 0 or more, otherwise from the uploaded file, otherwise null.
     */
    private Bitmap thumbOf(String key) {
        synchronized (sThumbCache) {
            Bitmap b = sThumbCache.get(key);
            if (b != null) return b;
        }
        int idx = Prefs.wallBuiltinIndex(key);
        File f = Prefs.wallUploadFile(getContext(), key);
        Bitmap b = idx >= 0 ? WallpaperView.decodeBuiltinThumb(getContext(), idx, dp(96))
                : f != null ? WallpaperView.decodeThumb(f.getAbsolutePath(), dp(96)) : null;
        // Only non-null results are cached, so a failed decode is tried again on the next build.
        if (b != null) synchronized (sThumbCache) { sThumbCache.put(key, b); }
        return b;
    }

    /** 动作结束：err 为 null 表示成功，通知桌面并刷新本页；否则提示错误。 */
    private void done(String err) {
        if (err != null) {
            toast(err);
            return;
        }
        notifyDesktop();
        // The rebuild makes check marks and labels computed at build time match the new prefs.
        refresh();
    }

    // ---- 视频壁纸 ----

    private static final int REQ_PICK_VIDEO = 41;
    /**
     * Handle of the running import or download, kept so that release() can cancel it.
     */
    private VideoWallpaperManager.Handle mVideoJob;
    /** 最近一次发起的视频任务序号，只有它结束时才清空 mVideoJob。 */
    private int mVideoSeq;

    private void buildVideo() {
        final Context ctx = getContext();
        title("视频壁纸");
        switchRow("启用视频壁纸", Prefs.isVideoWallpaperOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) {
                // Enabling with no current video is refused: the switch is set back off and the
                // pref is never written, so the desktop keeps its old state.
                if (on && Prefs.getVideoCurrent(ctx) == null) {
                    v.setChecked(false, false);
                    toast("画廊里还没有视频，请先导入或下载");
                    return;
                }
                Prefs.setVideoWallpaperOn(ctx, on);
                notifyDesktop();
            }
        });
        switchRow("静音", Prefs.isVideoMuted(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setVideoMuted(ctx, on); notifyDesktop(); }
        });
        // Only stored; unlike the two switches above, no desktop notice is sent.
        switchRow("允许 https 失败时改用 http 下载", Prefs.isVideoAllowDowngrade(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setVideoAllowDowngrade(ctx, on); }
        });
        // One row per gallery name; the current one is marked by comparing with getVideoCurrent at
        // build time.
        for (final String name : Prefs.getVideoGallery(ctx)) {
            LinearLayout r = row();
            TextView t = new TextView(ctx);
            t.setText(name + (name.equals(Prefs.getVideoCurrent(ctx)) ? "（当前）" : ""));
            t.setTextColor(0xFFFFFFFF);
            r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            button(r, "使用", new OnClickListener() {
                public void onClick(View v) {
                    Prefs.setVideoCurrent(ctx, name);
                    // Picking a video also turns video wallpaper on, so the enable switch shows on
                    // after done() rebuilds.
                    Prefs.setVideoWallpaperOn(ctx, true);
                    done(null);
                }
            });
        }
        button(null, "导入本地视频", new OnClickListener() {
            public void onClick(View v) {
                // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream;
                // the chosen Uri comes back to handleActivityResult under REQ_PICK_VIDEO.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    mHost.startActivityForResult(pick, REQ_PICK_VIDEO);
                } catch (Exception e) {
                    toast("没有可用的文件选择器");
                }
            }
        });
        inputRow("视频地址 http(s)://…", "", "下载", new TextSink() {
            // The trimmed URL is passed as typed; each download gets a new callback and sequence
            // number and replaces the stored handle.
            public void onText(String url) { mVideoJob = VideoWallpaperManager.downloadRemote(ctx, url, videoCallback()); }
        });
    }

    /**
     * Each call bumps mVideoSeq and captures the new value, so a callback can tell whether its job
     * is still the latest: if a download gets seq 1 and an import then gets seq 2, the download
     * finishing sees 1 != 2 and leaves the import's handle in mVideoJob.
     */
    private VideoWallpaperManager.Callback videoCallback() {
        final int seq = ++mVideoSeq;
        return new VideoWallpaperManager.Callback() {
            public void onProgress(int percent, String note) {
                // A negative percent shows only the note; 42 with note n shows "42% n".
                if (mStatus != null) mStatus.setText((percent >= 0 ? percent + "% " : "") + note);
            }
            public void onDone(boolean ok, String msg) {
                if (seq == mVideoSeq) mVideoJob = null;
                toast(msg);
                // Only success notifies the desktop and rebuilds; a failure just shows the
                // message.
                if (ok) done(null);
            }
        };
    }

    // ---- 主题 ----

    private void buildTheme() {
        // Theme index i is passed straight to DesktopActions.theme, and its error string, if any,
        // goes to done().
        title("主题");
        for (int i = 0; i < DesktopActions.THEME_NAMES.length; i++) {
            final int index = i;
            button(null, DesktopActions.themeName(i), new OnClickListener() {
                public void onClick(View v) { done(DesktopActions.theme(getContext(), index)); }
            });
        }
    }

    // ---- 玻璃与界面 ----

    private void buildGlass() {
        final Context ctx = getContext();
        // One GlassConfig object is captured by every slider and button below; each change sets a
        // field, saves the whole object and rebuilds the page from its values.
        final GlassConfig cfg = GlassConfig.get(ctx);
        title("玻璃效果");
        mBody.addView(new GlassSampleView(ctx), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
        LinearLayout perf = row();
        String[] tiers = {"性能：低", "性能：中", "性能：高"};
        for (int i = 0; i < tiers.length; i++) {
            final int level = i;
            button(perf, tiers[i] + (cfg.perfLevel == i ? " ✓" : ""), new OnClickListener() {
                // The rebuild after saveGlass reloads every slider from cfg, so whatever applyPerf
                // changed is shown.
                public void onClick(View v) { cfg.applyPerf(level); saveGlass(cfg); }
            });
        }
        sliderRow("透明度", 0f, 0.6f, cfg.tintAlpha, new ValueSink() {
            public void onValue(float v) { cfg.tintAlpha = v; saveGlass(cfg); }
        });
        sliderRow("模糊", 1f, 16f, cfg.blurRadius, new ValueSink() {
            public void onValue(float v) { cfg.blurRadius = v; saveGlass(cfg); }
        });
        sliderRow("折射", 1f, 1.3f, cfg.refraction, new ValueSink() {
            public void onValue(float v) { cfg.refraction = v; saveGlass(cfg); }
        });
        sliderRow("高光", 0f, 1f, cfg.specular, new ValueSink() {
            public void onValue(float v) { cfg.specular = v; saveGlass(cfg); }
        });
        sliderRow("阴影", 0f, 1f, cfg.shadow, new ValueSink() {
            public void onValue(float v) { cfg.shadow = v; saveGlass(cfg); }
        });
        title("界面");
        LinearLayout air = row();
        // Only styles 0 and 2 are offered; the check mark compares the stored style with each.
        for (final int style : new int[] {0, 2}) {
            button(air, (style == 2 ? "空调胶囊：状态栏" : "空调胶囊：默认") + (Prefs.getAirStyle(ctx) == style ? " ✓" : ""), new OnClickListener() {
                public void onClick(View v) { Prefs.setAirStyle(ctx, style); done(null); }
            });
        }
        sliderRow("界面缩放", 0.5f, 2f, Prefs.getUiScale(ctx), new ValueSink() {
            public void onValue(float v) { Prefs.setUiScale(ctx, v); notifyDesktop(); }
        });
        switchRow("界面音效", Prefs.isUiSoundOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setUiSoundOn(ctx, on); }
        });
        sliderRow("音效音量", 0f, 100f, Prefs.getUiSoundVol(ctx), new ValueSink() {
            // The volume is rounded to a whole number from 0 to 100, and a click sound plays at
            // once as a preview.
            public void onValue(float v) { Prefs.setUiSoundVol(ctx, Math.round(v)); UiSounds.play(ctx, UiSounds.CLICK); }
        });
        // Shown as on when either the pref or the safe-mode file flag is set, but toggling only
        // writes the pref.
        switchRow("安全模式（软件渲染 + 关闭模糊，重启桌面生效）", Prefs.getSafeMode(ctx) || Prefs.isSafeModeFile(ctx),
                new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setSafeMode(ctx, on); }
        });
    }

    // ---- 时钟 ----

    private static final String[] CLOCK_STYLES = {"经典", "可爱数码", "翻页", "KDA"};
    /**
     * Full-alpha colours: the time uses them as they are, while the date and lunar lines get the
     * same colour with alpha 0xCC.
     */
    private static final int[] CLOCK_COLORS = {0xFFFFFFFF, 0xFFFFD27A, 0xFF7CF7FF};

    private void buildClock() {
        final Context ctx = getContext();
        title("时钟样式");
        LinearLayout styles = row();
        for (int i = 0; i < CLOCK_STYLES.length; i++) {
            final int style = i;
            button(styles, CLOCK_STYLES[i] + (Prefs.getClockStyle(ctx) == i ? " ✓" : ""), new OnClickListener() {
                public void onClick(View v) { Prefs.setClockStyle(ctx, style); done(null); }
            });
        }
        // A flag that is not yet stored shows the default given here, for example 24-hour on and
        // seconds off.
        clockFlag("24 小时制", "24h", true);
        clockFlag("显示秒", "seconds", false);
        clockFlag("显示日期", "date", true);
        clockFlag("显示农历", "lunar", true);
        clockFlag("样式二", "style2", false);
        clockValue("大小", "scale", 0.5f, 3f, 1f);
        clockValue("日期间距", "date_gap", 0.5f, 3f, 1f);
        // Offsets span -600 to 600 horizontally and -400 to 400 vertically, with 0 as the unset
        // default.
        clockValue("水平偏移", "offset_x", -600f, 600f, 0f);
        clockValue("垂直偏移", "offset_y", -400f, 400f, 0f);
        clockValue("顶部留白", "top_inset", 0f, 300f, 0f);
        LinearLayout colors = row();
        for (final int c : CLOCK_COLORS) {
            Button b = button(colors, "颜色", new OnClickListener() {
                public void onClick(View v) {
                    Prefs.setClockColor(ctx, "time", c);
                    // Masking with 0xCCFFFFFF keeps the colour and lowers alpha to 0xCC:
                    // 0xFFFFD27A becomes 0xCCFFD27A.
                    Prefs.setClockColor(ctx, "date", c & 0xCCFFFFFF);
                    Prefs.setClockColor(ctx, "lunar", c & 0xCCFFFFFF);
                    done(null);
                }
            });
            b.setTextColor(c);
        }
    }

    /**
     * Switch bound to a named clock flag; it saves and notifies without rebuilding, since the
     * switch already shows the new state.
     */
    private void clockFlag(String label, final String name, boolean def) {
        switchRow(label, Prefs.getClockFlag(getContext(), name, def), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setClockFlag(getContext(), name, on); notifyDesktop(); }
        });
    }

    /**
     * Slider bound to a named clock value with its range and default; the value is saved and
     * broadcast on release.
     */
    private void clockValue(String label, final String name, float min, float max, float def) {
        sliderRow(label, min, max, Prefs.getClockValue(getContext(), name, def), new ValueSink() {
            public void onValue(float v) { Prefs.setClockValue(getContext(), name, v); notifyDesktop(); }
        });
    }

    // ---- 定时任务 ----

    private static final String[] TASK_TRIGGERS = {"桌面启动", "定时", "条件"};
    private static final String[] TASK_ACTIONS = {"打开应用", "系统开关", "桌面动作", "手机应用"};
    private static final String[] TASK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};

    /** 刚从 TaskStore 读到的任务（建一次页面就用掉，下次重读）；mTaskEdit 非空时显示编辑器。 */
    private List<TaskItem> mTasks;
    /**
     * Task under edit; while it is non-null, the task section shows the editor instead of the
     * list, and load callbacks are ignored.
     */
    private TaskItem mTaskEdit;
    /**
     * Editor input boxes for time and package; they are set only by the branches that create them
     * and are read back by applyTaskFields before each rebuild.
     */
    private EditText mTaskTime, mTaskPay;

    private void buildTasks() {
        if (mTaskEdit != null) {
            buildTaskEditor(mTaskEdit);
            return;
        }
        final Context ctx = getContext();
        // Takes the pending list and clears it: the first build starts an async load, the callback
        // stores the list and refreshes, and that second build shows it; the next rebuild loads
        // again.
        List<TaskItem> tasks = mTasks;
        mTasks = null;
        if (tasks == null) {
            title("定时任务（读取中…）");
            TaskStore.loadAsync(ctx, tasksLoaded());
            return;
        }
        title("定时任务（" + tasks.size() + " 条）");
        for (final TaskItem t : tasks) {
            // Toggling saves through TaskStore and reloads through tasksLoaded rather than
            // changing t locally.
            GlassSwitchView sw = switchRow(t.summary() + "\n" + taskResult(t), t.enabled, new GlassSwitchView.OnCheckedChangeListener() {
                public void onCheckedChanged(GlassSwitchView v, boolean on) { TaskStore.setEnabledAsync(ctx, t.id, on, tasksLoaded()); }
            });
            // switchRow returns the switch, and its parent is the row, so the action buttons below
            // sit on the same line.
            LinearLayout r = (LinearLayout) sw.getParent();
            button(r, "立即执行", new OnClickListener() {
                public void onClick(View v) {
                    // Runs the task at once on the UI thread, then records the result and requests
                    // a fresh list; the toast shows the error string or the action name.
                    String err = TaskExecutor.run(ctx, t);
                    TaskStore.markResultAsync(ctx, t.id, err);
                    TaskStore.loadAsync(ctx, tasksLoaded());
                    toast(err == null ? "已执行：" + TaskItem.actionName(t) : err);
                }
            });
            button(r, "编辑", new OnClickListener() {
                // The editor gets an object rebuilt from t's JSON, not t itself, so edits reach
                // the store only through Save.
                public void onClick(View v) { editTask(TaskItem.fromJson(t.toJson())); }
            });
            button(r, "删除", new OnClickListener() {
                public void onClick(View v) { TaskStore.removeAsync(ctx, t.id, tasksLoaded()); }
            });
        }
        button(null, "添加任务", new OnClickListener() {
            public void onClick(View v) {
                TaskItem t = new TaskItem();
                Calendar now = Calendar.getInstance();
                // The default time is now, in milliseconds after midnight: 07:30 gives
                // (7*60+30)*60000 = 27,000,000.
                t.alarmAt = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60000L;
                editTask(t);
            }
        });
    }

    /** 读完任务列表：仍停在任务列表页时显示出来。 */
    private TaskStore.Callback tasksLoaded() {
        return new TaskStore.Callback() {
            public void onLoaded(List<TaskItem> tasks) {
                // Ignored when the editor is open or the user has moved to another section, so a
                // late load cannot replace what is on screen.
                if (mTaskEdit != null || mCurrent != mSectionNames.indexOf("定时任务")) return;
                mTasks = tasks;
                refresh();
            }
        };
    }

    private static String taskResult(TaskItem t) {
        // A lastRun of 0 or less means never run; a null or empty lastErr counts as success.
        if (t.lastRun <= 0) return "尚未执行";
        String when = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(t.lastRun));
        return "上次 " + when + "：" + (t.lastErr == null || t.lastErr.length() == 0 ? "成功" : t.lastErr);
    }

    private void editTask(TaskItem t) {
        mTaskEdit = t;
        refresh();
    }

    /** 编辑器：触发（时间与星期 / 条件）、单次、延时、动作及其参数；保存经 TaskStore。 */
    private void buildTaskEditor(final TaskItem t) {
        final Context ctx = getContext();
        // Cleared first so that boxes from an earlier build are never read; only the branches
        // below that show a box set these again.
        mTaskTime = null;
        mTaskPay = null;
        title(t.summary());
        LinearLayout r = row();
        for (int i = 0; i < TASK_TRIGGERS.length; i++) {
            final int v = i;
            // Every editor click calls applyTaskFields before changing t, so time or package text
            // that was typed but not yet confirmed survives the rebuild that refresh() triggers.
            button(r, mark(TASK_TRIGGERS[i], t.trigger == i), new OnClickListener() {
                public void onClick(View b) { applyTaskFields(t); t.trigger = v; refresh(); }
            });
        }
        if (t.trigger == TaskItem.TRIGGER_ALARM) {
            mTaskTime = inputRow("时间 HH:MM", TaskItem.hhmm(t.alarmAt), "设定", new TextSink() {
                public void onText(String text) {
                    String err = applyTaskFields(t);
                    if (err != null) toast(err);
                    else refresh();
                }
            });
            r = row();
            for (int d = 0; d < TASK_DAYS.length; d++) {
                // Day d maps to bit 1<<d in TASK_DAYS order, starting with "日": "一" is bit 2 and
                // "六" is bit 64. XOR toggles the bit, and 0 means every day, so picking "一" from 0
                // gives 2, that day only.
                final int bit = 1 << d;
                button(r, mark("周" + TASK_DAYS[d], (t.alarmRepeat & bit) != 0), new OnClickListener() {
                    public void onClick(View b) { applyTaskFields(t); t.alarmRepeat ^= bit; refresh(); }
                });
            }
            button(r, mark("每天", t.alarmRepeat == 0), new OnClickListener() {
                public void onClick(View b) { applyTaskFields(t); t.alarmRepeat = 0; refresh(); }
            });
        } else if (t.trigger == TaskItem.TRIGGER_COND) {
            r = row();
            for (int c = TaskItem.COND_POWER_ON; c <= TaskItem.COND_PHONE; c++) {
                final int v = c;
                // Conditions from COND_BT_CONN onward start a second row.
                if (c == TaskItem.COND_BT_CONN) r = row();
                button(r, mark(TaskItem.condName(c), t.cond == c), new OnClickListener() {
                    public void onClick(View b) { applyTaskFields(t); t.cond = v; refresh(); }
                });
            }
        }
        switchRow("单次（每次开机只执行一次）", t.oneShot, new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) { applyTaskFields(t); t.oneShot = on; refresh(); }
        });
        // The delay is rounded to whole seconds from 0 to DELAY_MAX_SEC.
        sliderRow("延时（秒）", 0, TaskItem.DELAY_MAX_SEC, t.delaySec, new ValueSink() {
            public void onValue(float v) { applyTaskFields(t); t.delaySec = Math.round(v); refresh(); }
        });
        r = row();
        for (int i = 0; i < TASK_ACTIONS.length; i++) {
            final int v = i;
            button(r, mark(TASK_ACTIONS[i], t.action == i), new OnClickListener() {
                public void onClick(View b) {
                    applyTaskFields(t);
                    // Switching the action clears both payload strings, so a package chosen for
                    // one action type is not kept under another.
                    if (t.action != v) { t.action = v; t.payA = ""; t.payB = ""; mTaskPay = null; }
                    refresh();
                }
            });
        }
        TextSink payload = new TextSink() {
            public void onText(String text) { applyTaskFields(t); refresh(); }
        };
        if (t.action == TaskItem.A_OPEN_APP) {
            mTaskPay = appPickerRow("应用包名", t.payA, "确定", payload);
        } else if (t.action == TaskItem.A_PHONE_APP) {
            mTaskPay = inputRow("手机应用包名", t.payA, "确定", payload);
            // The phone-app list button sits beside the package box in the same row.
            button((LinearLayout) mTaskPay.getParent(), "手机应用列表", new OnClickListener() {
                public void onClick(View v) { pickPhoneApp(t); }
            });
        } else if (t.action == TaskItem.A_SYSTEM) {
            for (int op = TaskItem.SYS_WIFI_ON; op <= TaskItem.SYS_HOTSPOT_OFF; op++) {
                final int v = op;
                // A new row starts at every even op value.
                if (op % 2 == 0) r = row();
                button(r, mark(TaskItem.sysName(op), t.sysOp == op), new OnClickListener() {
                    public void onClick(View b) { applyTaskFields(t); t.sysOp = v; refresh(); }
                });
            }
        } else {
            buildDesktopPayload(t);
        }
        r = row();
        button(r, "保存", new OnClickListener() {
            public void onClick(View v) {
                // Save validates first, and a bad time keeps the editor open with the hint. On
                // success the editor is closed before putAsync, so its callback, which skips while
                // editing, can show the updated list.
                String err = applyTaskFields(t);
                if (err != null) {
                    toast(err);
                    return;
                }
                mTaskEdit = null;
                TaskStore.putAsync(ctx, t, tasksLoaded());
            }
        });
        button(r, "取消", new OnClickListener() {
            // Cancel drops the edited object; nothing is written.
            public void onClick(View v) { mTaskEdit = null; refresh(); }
        });
    }

    /** 桌面动作：主题 / 壁纸 / 昼夜，以及各自的参数（payA）。 */
    private void buildDesktopPayload(final TaskItem t) {
        LinearLayout r = row();
        // Changing the desktop op clears payA, so the first option of the new op becomes the
        // default below.
        for (int op = TaskItem.DESK_THEME; op <= TaskItem.DESK_DAY_NIGHT; op++) {
            final int v = op;
            button(r, mark(TaskItem.deskName(op), t.deskOp == op), new OnClickListener() {
                public void onClick(View b) { applyTaskFields(t); t.deskOp = v; t.payA = ""; refresh(); }
            });
        }
        // Each option is {label, stored value}; the value is what goes into payA.
        List<String[]> opts = new ArrayList<String[]>();
        if (t.deskOp == TaskItem.DESK_THEME) {
            for (int i = 0; i < DesktopActions.THEME_NAMES.length; i++) opts.add(new String[]{DesktopActions.themeName(i), String.valueOf(i)});
        } else if (t.deskOp == TaskItem.DESK_WALLPAPER) {
            opts.add(new String[]{"下一张", "next"});
            opts.add(new String[]{"上一张", "prev"});
            for (String key : DesktopActions.wallKeys(getContext())) opts.add(new String[]{DesktopActions.wallName(key), key});
        } else {
            opts.add(new String[]{"白天", "day"});
            opts.add(new String[]{"夜晚", "night"});
        }
        // An empty payA takes the first option's value, for example "next" for wallpaper or "day"
        // for day/night, so one option is marked.
        if (t.payA == null || t.payA.length() == 0) t.payA = opts.get(0)[1];
        r = row();
        for (final String[] o : opts) {
            button(r, mark(o[0], o[1].equals(t.payA)), new OnClickListener() {
                public void onClick(View b) { applyTaskFields(t); t.payA = o[1]; refresh(); }
            });
        }
    }

    /** 从投屏中枢 / 缓存读手机应用，点选后填入包名与名称。 */
    private void pickPhoneApp(final TaskItem t) {
        PhoneAppList.loadAsync(getContext(), new PhoneAppList.Callback() {
            public void onLoaded(final List<PhoneAppList.PhoneApp> apps) {
                // An empty list ends with a hint; the package can still be typed by hand.
                if (apps.isEmpty()) {
                    toast("还没有手机应用列表，请先连上手机或手动输入包名");
                    return;
                }
                final ChoiceSink sink = new ChoiceSink() {
                    public void onPicked(int i) {
                        if (mAppIconPickerDialog != null) mAppIconPickerDialog.dismiss();
                        // The picked app's package and display name go straight into t, without
                        // reading the package box.
                        t.payA = apps.get(i).pkg;
                        t.payB = apps.get(i).displayName();
                        mTaskPay = null;
                        refresh();
                    }
                };
                showAppIconPicker("手机应用", apps, new OnClickListener() {
                    // Icon rows carry their index as the tag, so both the icon rows and the plain
                    // list end in the same sink.
                    public void onClick(View v) { sink.onPicked((Integer) v.getTag()); }
                }, sink);
            }
        });
    }

    /** 把编辑器输入框里的时间与包名写回任务；时间写错时返回提示。 */
    private String applyTaskFields(TaskItem t) {
        // Package text is written back only when it differs from payA, so an unchanged box keeps
        // the existing payB, such as a phone app's display name.
        if (mTaskPay != null) {
            String pkg = mTaskPay.getText().toString().trim();
            if (!pkg.equals(t.payA)) {
                t.payA = pkg;
                // For open-app actions the label comes from this device's PackageManager and is
                // empty if the package is not found; other actions get an empty payB.
                t.payB = t.action == TaskItem.A_OPEN_APP ? appLabel(pkg) : "";
            }
        }
        // With no time box there is nothing to check, so the fields count as valid.
        if (mTaskTime == null) return null;
        // Splits on either an ASCII or a full-width colon: "7：30" gives h=7 and m=30.
        String[] hm = mTaskTime.getText().toString().trim().split("[:：]");
        try {
            // Text without a colon leaves hm with one element, so hm[1] throws and the catch falls
            // through to the hint; "24:00" parses but fails the range check.
            int h = Integer.parseInt(hm[0].trim()), m = Integer.parseInt(hm[1].trim());
            if (hm.length == 2 && h >= 0 && h < 24 && m >= 0 && m < 60) {
                // 23:59 gives (23*60+59)*60000 = 86,340,000 ms.
                t.alarmAt = (h * 60 + m) * 60000L;
                return null;
            }
        } catch (RuntimeException e) {
            // 落到下面的提示
        }
        return "时间格式应为 HH:MM，例如 07:30";
    }

    /**
     * Any lookup failure, such as a package that is not installed, yields an empty label.
     */
    private String appLabel(String pkg) {
        try {
            PackageManager pm = getContext().getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String mark(String label, boolean on) {
        return on ? label + " ✓" : label;
    }

    /**
     * Saves the whole config and then rebuilds, so every slider shows the stored values.
     */
    private void saveGlass(GlassConfig cfg) {
        cfg.save(getContext());
        done(null);
    }

    private void section(String name, Runnable builder) {
        mSectionNames.add(name);
        mSections.add(builder);
    }

    /** 应用市场：市场服务器地址 + 打开市场。 */
    private void buildMarket() {
        title("应用市场");
        // The trimmed text is saved as it is, including when empty; no host or port format check
        // is made.
        inputRow("市场地址（host[:port]）", Prefs.getMarketHost(getContext()), "保存", new TextSink() {
            public void onText(String text) {
                Prefs.setMarketHost(getContext(), text);
                toast("市场地址已保存");
            }
        });
        button(null, "打开应用市场", new OnClickListener() {
            public void onClick(View v) { getContext().startActivity(new Intent(getContext(), AppMarketActivity.class)); }
        });
    }

    // ---- 激活 / 上传 / 网络 / 备份 ----

    /** 授权激活：设备码、激活状态与到期时间；未激活时列出授权激活页（端口 8901）的访问地址。 */
    private void buildActivation() {
        final Context ctx = getContext();
        title("授权激活");
        line("设备码：" + Prefs.getDeviceCode(ctx));
        long expire = Prefs.getActivationExpireAt(ctx);
        // Returns early when authorized, so the access URLs are listed only otherwise; an expiry
        // of 0 or less reads as permanent.
        if (Activation.isAuthorized(ctx)) {
            line("状态：已激活（" + (expire <= 0 ? "永久" : "到期 " + timeText(expire)) + "）");
            return;
        }
        // An activated flag without authorization is shown as expired at the stored time.
        line(Prefs.isActivated(ctx) ? "状态：授权已于 " + timeText(expire) + " 到期" : "状态：未激活");
        String urls = ActivationServer.accessUrls();
        // An empty URL string means no local address was found.
        line(urls.length() > 0 ? "手机连上同一网络后，用浏览器打开下面的地址输入激活码：\n" + urls
                : "未取到本机地址：请先连接 WLAN 或开启热点");
    }

    /** 热点上传：开关上传服务（端口 8899），显示当前热点 / WLAN 名称和访问地址。 */
    private void buildUpload() {
        final Context ctx = getContext();
        title("热点上传（手机传壁纸、视频壁纸、Dock 图标）");
        switchRow("开启上传服务", Prefs.isUploadServerOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) {
                Prefs.setUploadServerOn(ctx, on);
                // sync runs after the pref is saved; the rebuild then shows or hides the address
                // list.
                UploadService.sync(ctx);
                refresh();
            }
        });
        String[] ap = UploadServer.apInfo(ctx);
        // apInfo returns a pair or null; element 0 is printed as the kind and element 1 as the
        // name.
        line(ap != null ? "当前" + ap[0] + "：" + ap[1] : "未连接 WLAN，也未开启热点");
        if (!Prefs.isUploadServerOn(ctx)) return;
        StringBuilder urls = new StringBuilder("手机连上同一网络后，用浏览器打开：");
        // One http URL per local IP, all on UploadServer.PORT.
        for (String ip : UploadServer.localIps()) urls.append("\nhttp://").append(ip).append(':').append(UploadServer.PORT);
        line(urls.toString());
    }

    /** 网络：WLAN 开关、当前连接、扫描到的网络（连接 / 忘记），便携热点开关与配置。 */
    private void buildNetwork() {
        final Context ctx = getContext();
        title("WLAN");
        switchRow("WLAN", ConnManager.isWifiOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) {
                // Rebuilt whether or not the toggle worked, so the switch falls back to the state
                // read by isWifiOn.
                if (!ConnManager.setWifi(ctx, on)) toast("无法切换 WLAN，请在系统设置中操作");
                refresh();
            }
        });
        String ssid = ConnManager.wifiSsid(ctx);
        if (ssid != null) {
            String ip = ConnManager.wifiIp(ctx);
            line("已连接：" + ssid + " " + ConnManager.levelText(ConnManager.wifiLevel(ctx)) + (ip != null ? "  IP " + ip : ""));
        }
        LinearLayout actions = row();
        button(actions, "扫描", new OnClickListener() {
            public void onClick(View v) {
                // startScan only starts a scan; results appear in the list on a later rebuild.
                toast(ConnManager.startScan(ctx) ? "正在扫描，稍后刷新列表" : "扫描失败");
                refresh();
            }
        });
        button(actions, "系统 WLAN 设置", new OnClickListener() {
            public void onClick(View v) { ConnManager.openWifiSettings(ctx); }
        });
        for (final ConnManager.WifiItem item : ConnManager.wifiItems(ctx)) {
            LinearLayout r = row();
            TextView t = new TextView(ctx);
            t.setText(item.ssid + "  " + ConnManager.levelText(item.level) + (item.secured ? "  加密" : "  开放")
                    + (item.connected ? "（已连接）" : item.saved ? "（已保存）" : ""));
            t.setTextColor(0xFFFFFFFF);
            r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // Connect is hidden for the connected network, and Forget is shown only for saved
            // ones.
            if (!item.connected) button(r, "连接", new OnClickListener() {
                public void onClick(View v) { connectWifi(item); }
            });
            if (item.saved) button(r, "忘记", new OnClickListener() {
                public void onClick(View v) {
                    toast(ConnManager.forget(ctx, item.ssid) ? "已忘记 " + item.ssid : "忘记失败：" + item.ssid);
                    refresh();
                }
            });
        }
        title("便携热点");
        switchRow("开启热点", ConnManager.isApOn(ctx), new GlassSwitchView.OnCheckedChangeListener() {
            public void onCheckedChanged(GlassSwitchView v, boolean on) {
                // When the app cannot toggle the hotspot, it opens the system hotspot settings
                // instead; the rebuild then shows the real state.
                if (!ConnManager.setAp(ctx, on)) {
                    toast("本机不能直接开关热点，请在系统热点设置中操作");
                    ConnManager.openApSettings(ctx);
                }
                refresh();
            }
        });
        String[] ap = ConnManager.apDetail(ctx);
        // apDetail gives name, security and password; the password line is left out when the
        // password is empty.
        if (ap != null) line("名称：" + ap[0] + "\n安全：" + ap[1] + (ap[2].length() > 0 ? "\n密码：" + ap[2] : ""));
        button(null, "系统热点设置", new OnClickListener() {
            public void onClick(View v) { ConnManager.openApSettings(ctx); }
        });
    }

    /** 开放或已保存的网络直接连；加密的新网络先问密码。 */
    private void connectWifi(final ConnManager.WifiItem item) {
        final Context ctx = getContext();
        // Saved secured networks connect with a null password and open networks use connectOpen;
        // only new secured networks open the password dialog.
        if (!item.secured || item.saved) {
            connected(item.ssid, item.secured ? ConnManager.connect(ctx, item.ssid, null) : ConnManager.connectOpen(ctx, item.ssid));
            return;
        }
        final EditText pwd = new EditText(ctx);
        pwd.setHint("密码");
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password is read only when Connect is pressed; Cancel does nothing.
        new AlertDialog.Builder(ctx).setTitle(item.ssid).setView(pwd).setNegativeButton("取消", null)
                .setPositiveButton("连接", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        connected(item.ssid, ConnManager.connect(ctx, item.ssid, pwd.getText().toString()));
                    }
                }).show();
    }

    /**
     * The toast reports that a connection has started, not that it has finished; the page is then
     * rebuilt.
     */
    private void connected(String ssid, boolean ok) {
        toast(ok ? "正在连接 " + ssid : "连接失败：" + ssid);
        refresh();
    }

    /** 配置备份：导出到外部存储 CarGlass/ 目录，从其中任一份导入（授权信息不进备份）。 */
    private void buildBackup() {
        final Context ctx = getContext();
        title("配置备份");
        // A null directory disables export: the export click then reports failure without writing
        // anything.
        final File dir = ConfigBackup.getBackupDir();
        line(dir != null ? "备份目录：" + dir.getAbsolutePath() : "外部存储不可用，无法导出");
        button(null, "导出当前配置", new OnClickListener() {
            public void onClick(View v) {
                // Each export gets a new file named from local time as
                // config-yyyyMMdd-HHmmss.json, with Locale.US so the digits stay ASCII.
                File out = dir == null ? null : new File(dir, "config-"
                        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".json");
                if (out != null && ConfigBackup.exportToFile(ctx, out)) {
                    toast("已导出：" + out.getAbsolutePath());
                    refresh();
                } else {
                    toast("导出失败");
                }
            }
        });
        // One row per file returned by listBackups, each with its own import button.
        for (final File f : ConfigBackup.listBackups()) {
            LinearLayout r = row();
            TextView t = new TextView(ctx);
            t.setText(f.getName() + "  " + timeText(f.lastModified()));
            t.setTextColor(0xFFFFFFFF);
            r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            button(r, "导入", new OnClickListener() {
                public void onClick(View v) {
                    // A failed import leaves the page unchanged and names the file that failed.
                    if (!ConfigBackup.importFromFile(ctx, f)) {
                        toast("导入失败：" + f.getName() + " 不是有效的配置备份");
                        return;
                    }
                    toast("已导入 " + f.getName());
                    notifyDesktop();
                    // After a good import, the desktop is notified and the upload service is
                    // resynced so that both follow the imported prefs; then the page is rebuilt.
                    UploadService.sync(ctx);
                    refresh();
                }
            });
        }
    }

    /**
     * Formats as yyyy-MM-dd HH:mm in the default time zone, with Locale.US digits.
     */
    private static String timeText(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }

    /** 一行说明文字。 */
    private TextView line(String text) {
        // Dimmer than titles (alpha 0xCC) and appended to the body in call order.
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(0xCCFFFFFF);
        t.setPadding(0, dp(4), 0, dp(4));
        mBody.addView(t);
        return t;
    }

    /** 打开第 index 个分区：清空右侧并重建其设置行。 */
    public void showSection(int index) {
        // mCurrent is set before the builder runs, so callbacks that compare it already see the
        // new section; index must be in range, or get() throws.
        mCurrent = index;
        mBody.removeAllViews();
        mSections.get(index).run();
        // Highlights nav button index, which relies on init() adding the nav children in section
        // order.
        for (int i = 0; i < mNav.getChildCount(); i++) mNav.getChildAt(i).setSelected(i == index);
    }

    private void refresh() {
        // Does nothing before any section has been shown.
        if (mCurrent >= 0) showSection(mCurrent);
    }

    public boolean onKeyDown(int code, KeyEvent event) {
        // Back always goes through mOnClose and is consumed; other keys return false.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (mOnClose != null) mOnClose.run();
            return true;
        }
        return false;
    }

    public void handleActivityResult(int req, int res, Intent data) {
        // Only a successful pick that carries a Uri starts an import; cancels and other request
        // codes are ignored.
        if (req == REQ_PICK_VIDEO && res == Activity.RESULT_OK && data != null && data.getData() != null) {
            mVideoJob = VideoWallpaperManager.importLocal(getContext(), data.getData(), videoCallback());
        }
    }

    public void onShow() {
        // Rebuilds on show, so values changed while the panel was hidden appear.
        refresh();
    }

    public void onHide() {
    }

    public void release() {
        // Cancels a running video job and empties the static thumbnail cache, which is shared by
        // every panel.
        if (mVideoJob != null) mVideoJob.cancel();
        trimThumbCache();
    }

    public static void trimThumbCache() {
        synchronized (sThumbCache) {
            // Static and locked, so it can be called without a panel instance.
            sThumbCache.clear();
        }
    }

    // ---- 应用选择器 ----

    /** 当前弹出的应用图标选择框（ItemClickListener 选中后关闭它）。 */
    AlertDialog mAppIconPickerDialog;

    /** 应用的小图标（Bitmap）；读不到返回 null。 */
    public Bitmap iconOf(PackageManager pm, String pkg) {
        try {
            // Draws the application icon into a new dp(40) square ARGB_8888 bitmap; any Throwable,
            // including a missing package, gives null.
            Drawable d = pm.getApplicationIcon(pkg);
            int size = dp(40);
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, size, size);
            d.draw(new Canvas(b));
            return b;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 包名输入框 + 「选择应用」按钮：后台读取已安装应用，读完弹出选择器把包名填回输入框。 */
    private EditText appPickerRow(String hint, String value, String action, TextSink sink) {
        final EditText target = inputRow(hint, value, action, sink);
        button((LinearLayout) target.getParent(), "选择应用", new OnClickListener() {
            public void onClick(View v) {
                // Shows a progress dialog and reads the app list on a separate thread named
                // app-list; AppListLoader gets the panel, an empty list, the dialog and the target
                // box.
                ProgressDialog wait = ProgressDialog.show(getContext(), null, "正在读取应用列表…");
                new Thread(new AppListLoader(SettingsPanel.this, new ArrayList<PhoneAppList.PhoneApp>(), wait, target),
                        "app-list").start();
            }
        });
        return target;
    }

    /**
     * 弹出应用选择框：有图标时每行「图标 + 名称」，点击交给 onItem（行的 tag 是下标）；
     * 全都没有图标时退化为单选名称列表，点选交给 sink。
     */
    public void showAppIconPicker(String title, List<PhoneAppList.PhoneApp> opts, View.OnClickListener onItem, final ChoiceSink sink) {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext()).setTitle(title).setNegativeButton("取消", null);
        boolean icons = false;
        // icons becomes true if at least one app has an icon.
        for (PhoneAppList.PhoneApp a : opts) icons |= a.icon != null;
        if (icons) {
            LinearLayout list = new LinearLayout(getContext());
            list.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < opts.size(); i++) {
                TextView item = new TextView(getContext());
                item.setText(opts.get(i).displayName());
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setCompoundDrawablePadding(dp(12));
                item.setPadding(dp(16), dp(8), dp(16), dp(8));
                if (opts.get(i).icon != null) {
                    item.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), opts.get(i).icon), null, null, null);
                }
                // The row index is the tag that onItem reads back.
                item.setTag(i);
                item.setOnClickListener(onItem);
                list.addView(item);
            }
            // Wrapped in a ScrollView so that long lists stay reachable inside the dialog.
            ScrollView scroll = new ScrollView(getContext());
            scroll.addView(list);
            b.setView(scroll);
        } else {
            String[] names = new String[opts.size()];
            for (int i = 0; i < names.length; i++) names[i] = opts.get(i).displayName();
            // In the plain list the standard dialog closes itself and passes the picked index to
            // sink.
            b.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) { sink.onPicked(which); }
            });
        }
        // Kept so a sink can dismiss the icon dialog, which does not close by itself when one of
        // its custom rows is clicked.
        mAppIconPickerDialog = b.show();
    }

    public void toast(String msg) {
        // The message also stays in the status line after the toast fades.
        if (mStatus != null) mStatus.setText(msg);
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /** 告诉桌面重新读取设置。 */
    private void notifyDesktop() {
        // setPackage limits the broadcast to this app's own receivers.
        getContext().sendBroadcast(new Intent(MainActivity.ACTION_PREFS_CHANGED).setPackage(getContext().getPackageName()));
    }

    /** 手机投屏：「手机应用」开关、手动手机地址（只取 IP，端口固定 5555）、无线调试配对。 */
    private void buildPhone() {
        final Context c = getContext();
        final ProjectionController pc = ProjectionController.get(c);
        title("手机投屏");
        switchRow("手机应用（在桌面打开手机上的应用）", Prefs.isPhoneAppOn(c), new GlassSwitchView.OnCheckedChangeListener() {
            // Only saved; no desktop notice is sent.
            public void onCheckedChanged(GlassSwitchView v, boolean on) { Prefs.setPhoneAppOn(c, on); }
        });
        inputRow("手机地址（IP，留空自动发现）", pc.getManualPhoneTarget(), "保存", new TextSink() {
            public void onText(String t) {
                // An empty string restores automatic discovery, as the toast reports.
                pc.setManualPhoneTarget(t);
                toast(t.isEmpty() ? "已恢复自动发现手机" : "手机地址已保存：" + t);
            }
        });
        button(null, "无线调试配对", new OnClickListener() {
            public void onClick(View v) { c.startActivity(new Intent(c, WirelessDebugPairActivity.class)); }
        });
    }

    // ---- 行控件 ----

    private TextView title(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        // Size 18 is in sp, the TextView default unit.
        t.setTextSize(18);
        t.setPadding(0, dp(12), 0, dp(6));
        mBody.addView(t);
        return t;
    }

    /**
     * A null parent appends to the body, otherwise to the given row; the button is returned so
     * callers can tint it.
     */
    private Button button(LinearLayout parent, String text, OnClickListener l) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setOnClickListener(l);
        (parent != null ? parent : mBody).addView(b);
        return b;
    }

    /**
     * Appended to the body at once, so rows appear in the order they are created and callers fill
     * them afterwards.
     */
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(getContext());
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        mBody.addView(r);
        return r;
    }

    /** 一行：左侧文字，右侧开关；拨动即回调。 */
    private GlassSwitchView switchRow(String label, boolean on, GlassSwitchView.OnCheckedChangeListener l) {
        LinearLayout r = row();
        TextView t = new TextView(getContext());
        t.setText(label);
        t.setTextColor(0xFFFFFFFF);
        r.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        GlassSwitchView sw = new GlassSwitchView(getContext());
        // The initial state is set before the listener is attached, so building the row does not
        // fire it.
        sw.setChecked(on, false);
        sw.setOnCheckedChangeListener(l);
        r.addView(sw);
        return sw;
    }

    /** 滑块行：松手时回调最终值。 */
    private GlassSlider sliderRow(String label, float min, float max, float value, final ValueSink sink) {
        GlassSlider s = new GlassSlider(getContext());
        s.setLabel(label);
        s.setRange(min, max);
        s.setValue(value);
        // Preview updates are ignored, so prefs writes and broadcasts happen once per drag.
        s.setOnValueChangeListener(new GlassSlider.OnValueChangeListener() {
            public void onValueChanged(GlassSlider slider, float v) { sink.onValue(v); }
            public void onPreviewValueChanged(GlassSlider slider, float v) { }
        });
        // Full width and a fixed dp(56) high.
        mBody.addView(s, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        return s;
    }

    private interface ValueSink { void onValue(float v); }

    /** 文本输入行：输入框 + 保存按钮，保存时回调文本。 */
    private EditText inputRow(String hint, String value, String action, final TextSink sink) {
        LinearLayout r = row();
        final EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setSingleLine(true);
        e.setText(value);
        e.setTextColor(0xFFFFFFFF);
        r.addView(e, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        button(r, action, new OnClickListener() {
            // Text is trimmed before the callback, so handlers never see leading or trailing
            // spaces.
            public void onClick(View v) { sink.onText(e.getText().toString().trim()); }
        });
        return e;
    }

    private interface TextSink { void onText(String text); }

    /**
     * Rounds to the nearest pixel: 96 dp at density 1.5 is 144 px.
     */
    private int dp(float v) { return Math.round(v * mDensity); }

    private String versionName() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Shows "?" when the package info cannot be read.
            return "?";
        }
    }
}
