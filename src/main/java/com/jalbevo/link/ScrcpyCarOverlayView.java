/*
 * Runs a floating overlay window that shows a remote phone's video stream, forwards touches,
 * scroll and key events to a session object, and offers a pop-up menu, a side navigation bar and
 * an app launcher layer. The constructor builds every view first, then creates the session, whose
 * callbacks post results back onto the UI thread, and then applies the stored wireless target and
 * any saved virtual-display lock. attachToWindow later supplies the WindowManager and restores the
 * saved geometry. Window size and position live in the manualWidth, manualHeight, manualLeft and
 * manualTop fields; they are clamped, pushed to the WindowManager and persisted through the nested
 * preferences class. A virtual-display flag switches between mirroring, where the video fills the
 * panel, and a launcher mode, where the video is hidden and paused until an app is launched.
 */
package com.jalbevo.link;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class ScrcpyCarOverlayView extends FrameLayout {
    private static final String TAG = "OverlayView";
    /**
     * createPopupButton multiplies its 18sp base text size by this factor, so every menu button is
     * drawn at 36sp.
     */
    private static final float MENU_BTN_SCALE = 2.0f;   // 菜单按钮放大系数
    /**
     * Zoom in multiplies the current width by 1.12 and zoom out by its reciprocal, about 0.893.
     * One press of each returns close to the starting width, with rounding and the minimum width
     * allowed for.
     */
    private static final float WINDOW_ZOOM_FACTOR = 1.12f;
    /**
     * These are width-to-height ratios used by getTargetAspect when no remote video size is known:
     * 0.45 for portrait and about 2.33 for landscape and virtual-display mode.
     */
    private static final float DEFAULT_PORTRAIT_ASPECT = 9f / 20f;
    private static final float DEFAULT_LANDSCAPE_ASPECT = 21f / 9f;
    /**
     * cycleOrientationMode steps through these values in the order 0, 1, 2 and back to 0, and the
     * value is persisted. The numbering must therefore stay stable.
     */
    private static final int ORIENTATION_AUTO = 0;
    private static final int ORIENTATION_LANDSCAPE = 1;
    private static final int ORIENTATION_PORTRAIT = 2;
    private static final float PANEL_CORNER_RADIUS_DP = 12f;
    /**
     * These sizes are in dp and are turned into pixels by dp(). For example, 160dp at density 2.0
     * gives a 320px minimum width.
     */
    private static final int WINDOW_MIN_WIDTH_DP = 160;
    private static final int WINDOW_MIN_HEIGHT_DP = 220;
    private static final int WINDOW_WIDTH_STEP_DP = 72;
    private static final int WINDOW_HEIGHT_STEP_DP = 72;
    /**
     * The anchor uses the idle opacity while nothing is open. It uses the active opacity during an
     * anchor gesture or while the menu or input dialog is shown.
     */
    private static final float ANCHOR_ALPHA_IDLE = 0.34f;
    private static final float ANCHOR_ALPHA_ACTIVE = 0.82f;

    private final Context appContext;
    /**
     * These buffers are reused by isInside and obtainLocalEvent so touch dispatch does not
     * allocate for each event. Because the buffers are shared, calls to those methods must not
     * overlap.
     */
    private final Rect tempRect = new Rect();
    private final int[] rootLocation = new int[2];
    private final int[] viewLocation = new int[2];

    /**
     * This is the platform's scaled touch slop. The finger must move further than this on either
     * axis before an anchor press counts as a drag instead of a tap.
     */
    private final int anchorTouchSlop;
    private final ScrcpyOverlayWindowState windowState;
    private ScrcpyCarSession session;
    private ScrcpyWirelessSettings wirelessSettings;
    private ScrcpyWirelessDiscovery wirelessDiscovery;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowLayoutParams;

    private FrameLayout floatingPanel;
    private FrameLayout videoHost;
    private ScrcpyVideoHost videoView;
    private TextView controlAnchor;
    private View controlMenuView;
    private TextView statusView;
    private Button fullscreenToggleButton;
    private Button orientationToggleButton;
    private Button rotateButton;
    private ScrcpyCarLauncherLayer launcherLayer;
    private LinearLayout navBar;
    /**
     * This flag follows the nav bar's visibility. buildNavBar and showNavBar set it true,
     * hideNavBar clears it, and pokeNavBar reads it to choose between showing the bar and
     * restarting the hide timer.
     */
    private boolean navBarVisible;
    /**
     * This is true while either the control menu or the input dialog is open. dispatchTouchEvent
     * then keeps every tap inside the overlay instead of forwarding it to the phone.
     */
    private boolean controlsVisible;
    /**
     * This flag limits requestAutoConnectIfReady to one connect request per attachment.
     * onDetachedFromWindow and releaseOverlay clear it.
     */
    private boolean startupConnectIssued;
    private boolean fullscreenMode;
    private boolean landscapeStyle;
    private boolean virtualDisplayMode;
    /**
     * launcherMode means the launcher layer is shown and the video is paused. appActive means a
     * launched app or a mirrored screen is in front. enterHomeMode and enterAppMode always change
     * both flags together.
     */
    private boolean launcherMode = false;
    private boolean appActive = false;
    /**
     * A value of 0 or less makes getTargetAspect fall back to DEFAULT_LANDSCAPE_ASPECT in
     * virtual-display mode.
     */
    private float vdPanelAspect = 0f;
    private int orientationMode = ORIENTATION_AUTO;
    /**
     * These hold the last positive size reported through onVideoSizeChanged. A value of 0 means
     * unknown, and aspect and orientation logic skips its work until both sizes are positive.
     */
    private int remoteVideoWidth;
    private int remoteVideoHeight;
    /**
     * The sentinels are -1 for "no manual size" and Integer.MIN_VALUE for "no position yet".
     * resolvePanelLeft, resolvePanelTop, updateWindowPosition and the drag start all read a
     * missing position as 0.
     */
    private int manualWidth = -1;
    private int manualHeight = -1;
    private int manualLeft = Integer.MIN_VALUE;
    private int manualTop = Integer.MIN_VALUE;
    /**
     * This flag is set once a rotate command is sent. While it stays set, enforceOrientation sends
     * nothing more. The attempt counter caps sends at four until a reset zeroes it.
     */
    private boolean pendingOrientationRotate;
    private int orientationRotateAttempts;
    /**
     * On ACTION_DOWN the raw finger point and the window position are stored here. Each move adds
     * the raw finger delta to the stored position.
     */
    private int dragStartRawX;
    private int dragStartRawY;
    private int dragStartLeft;
    private int dragStartTop;
    private boolean anchorMoved;
    /**
     * This stays true from an anchor ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     * dispatchTouchEvent then sends the whole gesture to the children even after the finger leaves
     * the anchor, since the window moves under it.
     */
    private boolean anchorGestureLocked;
    /**
     * These throttle discovery-driven connects. shouldAutoConnect needs more than 4000 ms since
     * lastAutoConnectAt, or a target different from lastAutoConnectTarget while a session is
     * active.
     */
    private long lastAutoConnectAt;
    private String lastAutoConnectTarget = "";
    /**
     * This is shown by buildTargetStatusText when no target is stored. ensureStartupTarget and
     * applyWirelessTarget update it.
     */
    private String lastDiscoveredTarget = "";
    private TextView connectLogView;

    /**
     * buildContentView runs before the session exists, so handlers created there null-check the
     * session. loadManualVdOverride and ensureStartupTarget run last because both act only once
     * the session is set.
     */
    public ScrcpyCarOverlayView(Context context) {
        super(context);
        appContext = context.getApplicationContext();
        anchorTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        windowState = new ScrcpyOverlayWindowState(appContext);
        wirelessSettings = new ScrcpyWirelessSettings(appContext);
        // The root is fully transparent and does not clip its children. This lets the anchor and
        // the panel's elevated children draw past their parents' bounds.
        setBackgroundColor(0x00000000);
        setClipChildren(false);
        setClipToPadding(false);
        buildContentView();

        // Every session callback wraps its UI work in post. The view and field updates therefore
        // run on the view's UI thread, whatever thread delivered the callback.
        session = new ScrcpyCarSession(appContext, new ScrcpyCarSession.Callback() {
            @Override
            public void onClipboardChanged(String text) { }

            @Override
            public void onStatusChanged(String message) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        setStatusText(message);
                    }
                });
            }

            @Override
            public void onVideoSizeChanged(int width, int height) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateRemoteVideoAspect(width, height);
                    }
                });
            }
        });
        // These launcher callbacks also go through post. They keep the launcher layer's app list,
        // status hint and connection label in step with the session's bridge state.
        session.setLauncherCallback(new ScrcpyCarSession.LauncherCallback() {
            @Override
            public void onAppList(List<CarBridgeClient.AppEntry> apps) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (launcherLayer != null) {
                            boolean empty = apps == null || apps.isEmpty();
                            // 空列表时已有应用则不覆盖
                            if (empty && launcherLayer.hasApps()) return;
                            // The connection label comes from session.appSourceLabel each time a
                            // list arrives. A null session passes null through.
                            launcherLayer.setApps(apps);
                            launcherLayer.setConnectionInfo(session != null ? session.appSourceLabel() : null);
                            if (empty) {
                                launcherLayer.setStatusHint("未获取到可启动的应用：请打开手机端「小雪投屏」并保持运行");
                            }
                        }
                        // When a list arrives in virtual-display mode and no app is in front, the
                        // launcher is shown. enterHomeMode ignores the call if launcher mode is
                        // already on.
                        if (virtualDisplayMode && !appActive) {
                            enterHomeMode();
                        }
                    }
                });
            }

            @Override
            public void onBridgeState(boolean connected) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The hint is written only while the launcher has no apps, so a filled
                        // list keeps its own hint. The connection label below is updated whatever
                        // the list holds.
                        if (launcherLayer != null && !launcherLayer.hasApps()) {
                            launcherLayer.setStatusHint(connected
                                    ? "已连接手机，正在获取应用列表…"
                                    : "未获取到手机应用：请确认手机端「小雪投屏」2.7.36 已打开（正在尝试其他方式获取…）");
                        }
                        if (launcherLayer != null) {
                            launcherLayer.setConnectionInfo(connected
                                    ? "手机桥已连接"
                                    : "手机桥未连接（回退 ADB 列表）");
                        }
                    }
                });
            }

            @Override
            public void onForegroundHome() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The view returns to the launcher only when no app is active.
                        // enterHomeMode adds its own check that virtual-display mode is on.
                        if (!appActive) {
                            enterHomeMode();
                        }
                    }
                });
            }
        });
        // When the session reports new phone info, the virtual-display decision is re-run on the
        // UI thread. This can switch modes and reconnect.
        session.setPhoneInfoListener(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        reapplyVirtualDisplayMode();
                    }
                });
            }
        });
        // Only the target, virtual-display request, display id and nav size are used further on.
        // The receiver flag and the record counts are not forwarded.
        wirelessDiscovery = new ScrcpyWirelessDiscovery(appContext, new ScrcpyWirelessDiscovery.Callback() {
            @Override
            public void onDiscovered(String resolvedTarget, String gatewayHost, boolean requestedVdm,
                                     int displayId, float navSize, boolean receiverOk, int inRecords,
                                     int dropRecords) {
                handleWirelessDiscovery(resolvedTarget, gatewayHost, requestedVdm, displayId, navSize);
            }
        });
        // A saved manual lock is applied first. Then the stored or gateway target is pushed into
        // the session before any connect can happen.
        loadManualVdOverride();
        ensureStartupTarget();
    }

    /**
     * Clamps the size to at least the minimum and at most four times the screen, where the screen
     * counts as at least 320dp. For example, on a 1080px-wide screen at density 2.75 the width
     * stays between 440 and 4320px. It then sets the position, pushes it to the window, re-anchors
     * the anchor, persists the state and reports the host size to the session.
     */
    private void applyFloatingWindowSize(int requestedWidth, int requestedHeight,
                                         boolean leftProvided, int requestedLeft, int requestedTop) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxWidth = Math.max(dm.widthPixels, dp(320));
        int maxHeight = Math.max(dm.heightPixels, dp(320));
        int minWidth = dp(WINDOW_MIN_WIDTH_DP);
        int minHeight = dp(WINDOW_MIN_HEIGHT_DP);
        // Scrcpy: 窗口可以比屏幕大 (4 倍限制)
        int clampedWidth = Math.max(minWidth, Math.min(requestedWidth, maxWidth * 4));
        // The height follows the same rule as the width, so an oversized request is cut to four
        // times the screen height.
        int clampedHeight = Math.max(minHeight, Math.min(requestedHeight, maxHeight * 4));
        // When no explicit position is given, the current position is re-clamped against the new
        // size. This keeps at least 64dp of the window on screen.
        if (leftProvided) {
            clampWindowPosition(clampedWidth, clampedHeight, requestedLeft, requestedTop);
        } else {
            clampWindowPosition(clampedWidth, clampedHeight, resolvePanelLeft(), resolvePanelTop());
        }

        LayoutParams params = (LayoutParams) floatingPanel.getLayoutParams();
        params.width = clampedWidth;
        params.height = clampedHeight;
        // The panel is inset by 24dp inside the root window unless fullscreen mode is on.
        params.leftMargin = fullscreenMode ? 0 : dp(24);
        params.topMargin = fullscreenMode ? 0 : dp(24);
        params.gravity = Gravity.TOP | Gravity.START;
        floatingPanel.setLayoutParams(params);
        updateWindowPosition();
        requestLayout();
        updateControlAnchorPosition();
        persistWindowState();
        // videoHost still holds the size from its last layout pass here. Math.max(1, ...) stops a
        // zero size from reaching the session before the first layout.
        if (session != null) {
            session.updateDisplaySize(Math.max(1, videoHost.getWidth()), Math.max(1, videoHost.getHeight()));
        }
    }

    /**
     * Normalizes the profile number, stores it, turns off the session's quality governor so the
     * manual choice is kept, and asks the session to reconnect so the new profile is applied.
     */
    private void applyVideoQuality(int profile, String successLabel) {
        int safeProfile = ScrcpyServerConfig.normalizeQuality(profile);
        wirelessSettings.setVideoQuality(safeProfile);
        if (session != null) {
            session.setVideoQualityProfile(safeProfile);
            session.setQualityGovernorEnabled(false);
            session.requestWirelessConnect();
        }
        setStatusText(successLabel + "，已更新");
    }

    /**
     * A null or invalid surface, or a missing session, is ignored. The display size is sent before
     * attachSurface, and reconnectNow then starts streaming to the new surface.
     */
    private void attachVideoSurface(Surface surface, int width, int height) {
        if (surface == null || !surface.isValid() || session == null) return;
        releaseVideoSurface(false);
        session.updateDisplaySize(Math.max(1, width), Math.max(1, height));
        session.attachSurface(surface);
        reconnectNow();
    }

    /**
     * Builds the view tree. The root holds floatingPanel and the anchor. floatingPanel holds the
     * video host, menu, nav bar and launcher layer, and later the input dialog. The panel starts
     * at 250x560dp until updateFloatingLayout resizes it.
     */
    private void buildContentView() {
        // 悬浮面板: 黑底圆角，承载视频区与菜单浮层。
        floatingPanel = new RoundedPanelLayout(getContext(), dp(PANEL_CORNER_RADIUS_DP));
        floatingPanel.setBackgroundDrawable(createPanelDrawable(0xFF000000, 0xFF2A3440,
                dp(1), dp(PANEL_CORNER_RADIUS_DP)));
        floatingPanel.setClipChildren(false);
        floatingPanel.setClipToPadding(false);
        addView(floatingPanel, new LayoutParams(dp(250), dp(560), Gravity.TOP | Gravity.START));

        videoHost = new FrameLayout(getContext());
        videoHost.setBackgroundColor(0xFF000000);
        videoHost.setClipChildren(true);
        floatingPanel.addView(videoHost, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // shouldUseDirectVideoView picks the direct view only on single-core devices. Only the GL
        // view gets keep-screen-on and rounded corners here.
        boolean useDirectVideo = shouldUseDirectVideoView();
        if (useDirectVideo) {
            videoView = new ScrcpyDirectVideoView(getContext());
        } else {
            videoView = new ScrcpyGlVideoView(getContext());
            ((View) videoView).setKeepScreenOn(true);
            videoView.setCornerRadius(dp(PANEL_CORNER_RADIUS_DP));
        }
        // Surface callbacks connect the video view to the session. A destroyed surface is
        // detached, a new surface is attached and connected, and size changes are forwarded.
        videoView.setVideoCallback(new ScrcpyVideoHost.Callback() {
            @Override
            public void onSurfaceDestroyed() {
                releaseVideoSurface(true);
            }

            @Override
            public void onSurfaceReady(Surface surface, int width, int height) {
                attachVideoSurface(surface, width, height);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                if (session != null) {
                    session.updateDisplaySize(width, height);
                }
            }
        });
        videoHost.addView((View) videoView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // layoutVideoContent re-runs on every videoHost layout change, so the video view's params
        // follow panel resizes and mode changes.
        videoHost.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                layoutVideoContent();
            }
        });

        // 小白点: 拖动移动窗口，单击展开菜单。
        controlAnchor = new TextView(getContext());
        controlAnchor.setText("●");
        controlAnchor.setTextColor(0xFF128CFF);
        controlAnchor.setTextSize(30);
        controlAnchor.setGravity(Gravity.CENTER);
        controlAnchor.setBackgroundDrawable(createPanelDrawable(0xCCFFFFFF, 0xFFFFFFFF,
                dp(1.5f), dp(24)));
        AndroidCompat.setViewZ(controlAnchor, dp(12), 0f,
                getResources().getDisplayMetrics().density);
        // Any exception in the anchor handler is logged and shown as a toast. The handler then
        // returns false instead of letting the overlay crash.
        controlAnchor.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    return handleAnchorTouch(v, event);
                } catch (Throwable t) {
                    CrashLogger.log(TAG + ".AnchorTouch", t);
                    CrashLogger.toast(getContext(), "小白点触摸异常: " + t.getMessage());
                    return false;
                }
            }
        });
        // The anchor is added to the root, not to the panel, as a 48dp square.
        // updateControlAnchorPosition then sets its final gravity and margins.
        addView(controlAnchor, new LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.START));
        controlAnchor.setAlpha(ANCHOR_ALPHA_IDLE);
        updateControlAnchorPosition();

        // The menu and nav bar add themselves to floatingPanel, so they must be built after it
        // exists. The launcher layer is added after them with a Z of 4dp, below the nav bar's 6dp
        // and the menu's 8dp.
        buildControlMenu();
        buildNavBar();

        // 启动器浮层 (默认隐藏)
        launcherLayer = new ScrcpyCarLauncherLayer(getContext(),
                new ScrcpyCarLauncherLayer.LauncherListener() {
                    @Override
                    public void onLaunchApp(String pkg) {
                        // Launch requests are posted to the UI thread before onLauncherLaunchApp
                        // changes any views.
                        ScrcpyCarOverlayView.this.post(new Runnable() {
                            @Override
                            public void run() { onLauncherLaunchApp(pkg); }
                        });
                    }
                });
        // The launcher layer starts hidden and only appears through enterHomeMode.
        launcherLayer.setVisibility(View.GONE);
        AndroidCompat.setViewZ(launcherLayer, dp(4), 0f,
                getResources().getDisplayMetrics().density);
        floatingPanel.addView(launcherLayer, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the menu as a vertical list inside a ScrollView inside a rounded panel. It starts
     * GONE and is kept in controlMenuView for showControlPopup and dismissControlPopup. Every
     * button goes through createPopupButton, so click exceptions are caught.
     */
    private void buildControlMenu() {
        RoundedPanelLayout menu = new RoundedPanelLayout(getContext(), dp(18));
        menu.setBackgroundDrawable(createPanelDrawable(0xAAFFFFFF, 0xFFFFFFFF, dp(1.5f), dp(18)));
        AndroidCompat.setViewZ(menu, dp(8), 0f,
                getResources().getDisplayMetrics().density);
        menu.setClipChildren(true);
        menu.setClipToPadding(true);

        // ScrollView 包裹内容，防止按钮超出黑框被裁掉
        ScrollView mScroll = new ScrollView(getContext());
        mScroll.setFillViewport(true);
        mScroll.setVerticalScrollBarEnabled(false);
        mScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The content wraps its height so the
        // ScrollView can scroll it when the buttons are taller than the panel.
        mScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        menu.addView(mScroll, new FrameLayout.LayoutParams(-1, -2));

        TextView menuTitle = new TextView(getContext());
        menuTitle.setText("小雪Link");
        menuTitle.setTextColor(0xFF10243A);
        menuTitle.setTextSize(18);
        menuTitle.setPadding(dp(6), dp(2), dp(6), dp(8));
        content.addView(menuTitle, new LinearLayout.LayoutParams(-1, -2));

        statusView = new TextView(getContext());
        statusView.setTextColor(0xFF3A4A5A);
        statusView.setTextSize(14);
        statusView.setPadding(dp(6), dp(4), dp(6), dp(10));
        // The status line starts with the target text. setStatusText later replaces it, and
        // showControlPopup restores the last message.
        statusView.setText(buildTargetStatusText());
        content.addView(statusView, new LinearLayout.LayoutParams(-1, -2));

        // 全屏按钮 (单独一行)
        fullscreenToggleButton = createFullWidthPopupButton("全屏",
                new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullscreen();
            }
        });
        content.addView(fullscreenToggleButton);

        content.addView(createFullWidthPopupButton("文字输入", new OnClickListener() {
            @Override
            public void onClick(View v) { showInputDialog(); }
        }));

        content.addView(createFullWidthPopupButton("连接日志（看失败在哪一步）", new OnClickListener() {
            @Override
            public void onClick(View v) { toggleConnectLog(); }
        }));
        // The connection log view is hidden until toggled. It is filled from LinkLog.dump, with
        // forUser applied, each time it is opened or the menu is reopened.
        connectLogView = new TextView(getContext());
        connectLogView.setTextColor(0xFF33475C);
        connectLogView.setTextSize(12);
        connectLogView.setTypeface(Typeface.MONOSPACE);
        connectLogView.setPadding(dp(8), dp(8), dp(8), dp(8));
        connectLogView.setBackgroundDrawable(createPanelDrawable(0x14000000, 0x22000000, dp(1), dp(8)));
        connectLogView.setVisibility(View.GONE);
        content.addView(connectLogView, new LinearLayout.LayoutParams(-1, -2));

        // 横竖屏 (单独一行)
        orientationToggleButton = createFullWidthPopupButton(orientationLabel(),
                new OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleOrientationMode();
            }
        });
        // The orientation button keeps its field so refreshOrientationButton can relabel it and
        // applyVirtualDisplayUi can disable it.
        content.addView(orientationToggleButton);

        // 画质切换
        content.addView(createButtonRow(
                createPopupButton("普清", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Profiles 0 to 3 go through normalizeQuality before use, so an
                        // out-of-range number never reaches the settings or the session.
                        applyVideoQuality(0, "已切换为普清");
                    }
                }),
                createPopupButton("高清", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyVideoQuality(1, "已切换为高清");
                    }
                }),
                createPopupButton("超清", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyVideoQuality(2, "已切换为超清");
                    }
                })));

        content.addView(createButtonRow(
                createPopupButton("热点直连", new OnClickListener() {
                    @Override
                    public void onClick(View v) { connectGatewayNow(); }
                }),
                createPopupButton("重新连接", new OnClickListener() {
                    @Override
                    public void onClick(View v) { reconnectNow(); }
                }),
                createPopupButton("恢复默认", new OnClickListener() {
                    @Override
                    public void onClick(View v) { restoreDefaultWindow(); }
                })));

        content.addView(createButtonRow(
                createPopupButton("放大", new OnClickListener() {
                    @Override
                    public void onClick(View v) { scaleFloatingWindow(WINDOW_ZOOM_FACTOR); }
                }),
                createPopupButton("缩小", new OnClickListener() {
                    @Override
                    public void onClick(View v) { scaleFloatingWindow(1f / WINDOW_ZOOM_FACTOR); }
                }),
                createPopupButton("极低延迟", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyVideoQuality(3, "已切换为极低延迟");
                    }
                })));

        // ── 虚拟显示器（自研界面/车机全屏模式）──
        vdToggleButton = createFullWidthPopupButton(vdToggleLabel(),
                new OnClickListener() {
            // vdToggleButton is declared near the end of the class. vdToggleLabel gives its first
            // label, and refreshVdToggleButton relabels it after toggles and when the menu opens.
            @Override
            public void onClick(View v) { toggleVirtualDisplayMode(); }
        });
        content.addView(vdToggleButton);

        content.addView(createFullWidthPopupButton("投主屏（看导航）", new OnClickListener() {
            @Override
            public void onClick(View v) { showMainScreenMirror(); }
        }));

        content.addView(createFullWidthPopupButton("无线调试配对", new OnClickListener() {
            @Override
            public void onClick(View v) { startWirelessDebugPair(); }
        }));

        content.addView(createFullWidthPopupButton("网络诊断（看不通在哪）", new OnClickListener() {
            @Override
            public void onClick(View v) { runNetworkDiagnostics(); }
        }));

        // The rotate button is kept in a field so applyVirtualDisplayUi can disable it and dim it
        // to 0.4 opacity in virtual-display mode.
        rotateButton = createPopupButton("旋转", new OnClickListener() {
            @Override
            public void onClick(View v) { forceRotate(); }
        });
        // 加减宽高 + 旋转
        content.addView(createButtonRow(
                createPopupButton("加宽", new OnClickListener() {
                    @Override
                    public void onClick(View v) { resizeFloatingWindow(dp(WINDOW_WIDTH_STEP_DP), 0); }
                }),
                createPopupButton("缩窄", new OnClickListener() {
                    @Override
                    public void onClick(View v) { resizeFloatingWindow(-dp(WINDOW_WIDTH_STEP_DP), 0); }
                }),
                rotateButton));

        // Each width or height press changes the size by 72dp, for example 144px at density 2.0.
        // resizeFloatingWindow keeps the result at or above the minimum.
        content.addView(createButtonRow(
                createPopupButton("加高", new OnClickListener() {
                    @Override
                    public void onClick(View v) { resizeFloatingWindow(0, dp(WINDOW_HEIGHT_STEP_DP)); }
                }),
                createPopupButton("减高", new OnClickListener() {
                    @Override
                    public void onClick(View v) { resizeFloatingWindow(0, -dp(WINDOW_HEIGHT_STEP_DP)); }
                }),
                createPopupButton("关闭菜单", new OnClickListener() {
                    @Override
                    public void onClick(View v) { dismissControlPopup(); }
                })));

        // 最后一行: 息屏/亮屏/退出
        content.addView(createButtonRow(
                createPopupButton("息屏", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The && stops at a null session, so runAction then shows the failure
                        // message without calling setRemoteScreenOn.
                        runAction(session != null && session.setRemoteScreenOn(false),
                                "已发送息屏指令", "发送息屏失败");
                    }
                }),
                createPopupButton("亮屏", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runAction(session != null && session.setRemoteScreenOn(true),
                                "已发送亮屏指令", "发送亮屏失败");
                    }
                }),
                createPopupButton("退出", new OnClickListener() {
                    // Exit sends a stop intent to the overlay service instead of removing this
                    // view directly.
                    @Override
                    public void onClick(View v) { stopOverlayService(); }
                })));

        // ScrollView 已作为 content 的父容器, 无需再挂载
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        lp.setMargins(dp(10), dp(10), dp(10), dp(10));
        menu.setLayoutParams(lp);
        // The menu is built hidden and is only shown by showControlPopup.
        menu.setVisibility(View.GONE);
        floatingPanel.addView(menu);
        controlMenuView = menu;
    }

    /**
     * Built lazily on the first showInputDialog call. Its EditText needs key focus, which
     * showInputDialog provides by making the window focusable.
     */
    private void buildInputDialog() {
        RoundedPanelLayout dialog = new RoundedPanelLayout(getContext(), dp(18));
        dialog.setBackgroundDrawable(createPanelDrawable(0xAAFFFFFF, 0xFFFFFFFF, dp(1.5f), dp(18)));
        AndroidCompat.setViewZ(dialog, dp(9), 0f,
                getResources().getDisplayMetrics().density);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(14), dp(12), dp(14), dp(12));
        dialog.addView(content, new FrameLayout.LayoutParams(-1, -2));

        TextView title = new TextView(getContext());
        title.setText("文字输入到手机");
        title.setTextColor(0xFF10243A);
        title.setTextSize(17);
        title.setPadding(dp(4), dp(2), dp(4), dp(4));
        content.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView hint = new TextView(getContext());
        hint.setText("先在投屏画面点一下要输入的框，再在此输入并发送");
        hint.setTextColor(0xFF5A6A7A);
        hint.setTextSize(12);
        hint.setPadding(dp(4), 0, dp(4), dp(8));
        content.addView(hint, new LinearLayout.LayoutParams(-1, -2));

        inputEditText = new EditText(getContext());
        inputEditText.setHint("输入文字（支持中文）");
        inputEditText.setTextSize(15);
        inputEditText.setMinLines(2);
        inputEditText.setMaxLines(4);
        inputEditText.setGravity(Gravity.TOP | Gravity.START);
        inputEditText.setBackgroundDrawable(createPanelDrawable(0x14FFFFFF,
                0x33888888, dp(1), dp(10)));
        inputEditText.setPadding(dp(10), dp(8), dp(10), dp(8));
        content.addView(inputEditText, new LinearLayout.LayoutParams(-1, -2));

        content.addView(createButtonRow(
                createPopupButton("发送", new OnClickListener() {
                    @Override
                    public void onClick(View v) { sendInputDialogText(); }
                }),
                createPopupButton("清空", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (inputEditText != null) inputEditText.setText("");
                    }
                }),
                createPopupButton("收起", new OnClickListener() {
                    @Override
                    public void onClick(View v) { dismissInputDialog(); }
                })));

        // The dialog is centered with 24dp margins, starts hidden, and is reachable only through
        // inputDialogView.
        LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        lp.setMargins(dp(24), dp(24), dp(24), dp(24));
        dialog.setLayoutParams(lp);
        dialog.setVisibility(View.GONE);
        floatingPanel.addView(dialog);
        inputDialogView = dialog;
    }

    /**
     * If min is greater than max, min wins. For example, clamp(5, 10, 3) first takes Math.min(3,
     * 5) = 3 and then returns Math.max(10, 3) = 10.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A weight sum of 3 with three children of weight 1 each, as created by createPopupButton,
     * splits the row into equal thirds.
     */
    private LinearLayout createButtonRow(View first, View second, View third) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setWeightSum(3f);
        row.addView(first);
        row.addView(second);
        row.addView(third);
        return row;
    }

    /**
     * Replaces the weighted params set by createPopupButton with MATCH_PARENT width, so the button
     * takes its own row.
     */
    private Button createFullWidthPopupButton(String label, View.OnClickListener listener) {
        Button button = createPopupButton(label, listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        button.setLayoutParams(lp);
        return button;
    }

    private GradientDrawable createPanelDrawable(int fillColor, int strokeColor, float strokeWidth,
                                                 float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(cornerRadius);
        // Rounding can make a thin stroke 0px, so the width is floored at 1px.
        drawable.setStroke(Math.max(1, Math.round(strokeWidth)), strokeColor);
        return drawable;
    }

    /**
     * Clearing both minimum heights and the font padding lets the 28dp vertical padding alone set
     * the button height. Each click runs inside a try block.
     */
    private Button createPopupButton(final String label, final View.OnClickListener inner) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF10243A);
        button.setTextSize(18f * MENU_BTN_SCALE);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setPadding(dp(12), dp(28), dp(12), dp(28));
        button.setBackgroundDrawable(createPanelDrawable(0x1F000000, 0x33000000, dp(1), dp(10)));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 菜单点击异常只记录并提示, 不让悬浮窗崩溃
                try {
                    if (inner != null) inner.onClick(v);
                } catch (Throwable t) {
                    CrashLogger.log(TAG + ".Menu." + label, t);
                    CrashLogger.toast(getContext(), "菜单[" + label + "]异常: " + t.getMessage());
                }
            }
        });
        // Width 0 with weight 1 lets LinearLayout share the row equally.
        // createFullWidthPopupButton overwrites these params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Returns a zero-sized view with weight 1 that takes one equal share of a row in
     * createButtonRow.
     */
    private View createSpacerButton() {
        View spacer = new View(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 1f);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        spacer.setLayoutParams(lp);
        return spacer;
    }

    // ── 黑框内悬浮导航条 (home/back/多任务, 小巧不影响视频) ──

    /** 加载/保存 导航条缩放比例 */
    private static final String NAV_PREFS = "xiaoxue_car_nav_prefs";
    /**
     * The nav scale is stored in its own preferences file, separate from the window state
     * preferences.
     */
    private static final String KEY_NAV_SCALE = "nav_scale";
    // ─ 自动隐藏 ─
    private static final long NAV_HIDE_DELAY_MS = 3500; // 无操作 3.5s 后隐藏
    /**
     * The handler runs on the main looper, so hideNavBar always changes the view on the UI thread.
     */
    private final Handler navHideHandler = new Handler(Looper.getMainLooper());
    private final Runnable navHideRunnable = new Runnable() {
        @Override
        public void run() { hideNavBar(); }
    };
    /**
     * buildNavBar reloads this from preferences. applyNavSize keeps stored values between 0.05 and
     * 1.6.
     */
    private float navScale = 1.0f;

    /**
     * Any preferences failure gives the neutral scale 1.0.
     */
    private float loadNavScale() {
        try {
            SharedPreferences sp = getContext().getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE);
            return sp.getFloat(KEY_NAV_SCALE, 1.0f);
        } catch (Throwable ignored) { return 1.0f; }
    }

    private void saveNavScale(float scale) {
        try {
            SharedPreferences sp = getContext().getSharedPreferences(NAV_PREFS, Context.MODE_PRIVATE);
            sp.edit().putFloat(KEY_NAV_SCALE, scale).apply();
        } catch (Throwable ignored) { }
    }

    /** 用 newScale 重新构建导航条并替换 */
    private void applyNavSize(float newScale) {
        // Clamps the scale, for example 2.0 to 1.6. The rebuild is skipped when the change is
        // under 0.01 and a bar exists. The scale is saved before the rebuild because buildNavBar
        // reads it back from preferences, and apply updates the in-memory value at once.
        if (newScale < 0.05f) newScale = 0.05f;
        if (newScale > 1.6f) newScale = 1.6f;
        if (Math.abs(newScale - navScale) < 0.01f && navBar != null) return;
        CrashLogger.info(TAG, "applyNavSize: scale " + navScale + " -> " + newScale);
        navScale = newScale;
        saveNavScale(newScale);
        // If the bar has not been built yet, only the saved value changes. The first buildNavBar
        // will pick it up.
        if (navBar == null || floatingPanel == null) return;
        // 保存旧显隐状态
        boolean wasVisible = navBarVisible;
        // buildNavBar always shows the new bar, so the earlier hidden state is put back
        // afterwards.
        floatingPanel.removeView(navBar);
        navBar = null;
        buildNavBar();
        if (!wasVisible) hideNavBar();
    }

    /**
     * Stacks the back, home and app-switch buttons vertically at the right edge of the panel,
     * centered vertically. The padding and right margin scale with navScale. Each build leaves the
     * bar visible with a fresh hide timer.
     */
    private void buildNavBar() {
        navScale = loadNavScale();

        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(8 * navScale), dp(10 * navScale), dp(8 * navScale), dp(10 * navScale));
        bar.setBackgroundDrawable(createPanelDrawable(0x99000000, 0xCCFFFFFF,
                dp(1), dp(30)));

        // 顺序: 返回(‹) / 主页(⌂) / 多任务(▢)
        bar.addView(makeNavButton("‹", "返回", KeyEvent.KEYCODE_BACK));
        bar.addView(makeHomeButton());
        bar.addView(makeNavButton("▢", "多任务", KeyEvent.KEYCODE_APP_SWITCH));

        // RIGHT | CENTER_VERTICAL places the bar at the panel's right edge. The margin scales so
        // smaller bars sit closer to the edge.
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        barLp.setMargins(0, 0, dp(16 * navScale), 0);
        bar.setLayoutParams(barLp);
        AndroidCompat.setViewZ(bar, dp(6), 0f,
                getResources().getDisplayMetrics().density);
        bar.setAlpha(0.92f);
        floatingPanel.addView(bar);
        navBar = bar;
        // A new bar counts as visible. scheduleNavHide then hides it after 3.5 s unless a touch
        // pokes it.
        navBarVisible = true;
        scheduleNavHide();
    }

    /**
     * If the bar is hidden, it is shown again. If it is visible, only its hide timer restarts.
     */
    private void pokeNavBar() {
        if (!navBarVisible) showNavBar();
        else scheduleNavHide();
    }

    /**
     * Only the flag and visibility change. The bar stays in the panel, and showNavBar can bring it
     * back.
     */
    private void hideNavBar() {
        if (navBar == null) return;
        navBarVisible = false;
        navBar.setVisibility(View.GONE);
    }

    private void scheduleNavHide() {
        if (navHideHandler != null && navBar != null) {
            // Pending hides are removed first, so at most one is queued and each poke restarts the
            // full 3.5 s wait.
            navHideHandler.removeCallbacks(navHideRunnable);
            navHideHandler.postDelayed(navHideRunnable, NAV_HIDE_DELAY_MS);
        }
    }

    /** 主页按钮: 房子图标 */
    private View makeHomeButton() {
        // The icon and padding scale with navScale. The 11sp label keeps a fixed size.
        final float f = navScale;
        LinearLayout btn = new LinearLayout(getContext());
        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14 * f), dp(6 * f), dp(14 * f), dp(6 * f));

        android.widget.TextView icon = new android.widget.TextView(getContext());
        icon.setText("⌂");
        icon.setTextSize(24 * f);
        icon.setTextColor(0xFFFFFFFF);
        icon.setGravity(Gravity.CENTER);

        android.widget.TextView label = new android.widget.TextView(getContext());
        label.setText("主页");
        label.setTextSize(11);
        label.setTextColor(0xFFE0E0E0);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(2 * f), 0, 0);

        btn.addView(icon);
        btn.addView(label);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In virtual-display mode, home goes through the session's bridge and shows the
                // launcher. Otherwise session.navigateHome is used. Either way the bar's hide
                // timer restarts.
                try {
                    if (virtualDisplayMode) {
                        // 虚拟屏主页: 通过 bridge 回到主页并显示启动器浮层
                        if (session != null) session.goHomeBridge();
                        enterHomeMode();
                    } else {
                        if (session != null) session.navigateHome();
                    }
                    pokeNavBar();
                } catch (Throwable t) {
                    CrashLogger.log(TAG + ".Nav.主页", t);
                }
            }
        });
        return btn;
    }

    /** 导航按钮: 图标 + 文字，点击发送对应按键 */
    private View makeNavButton(String icon, String label, final int keyCode) {
        // Builds one icon-and-label button. A click sends keyCode as a down/up pair unless the
        // launcher consumes the back press first.
        final float f = navScale;
        LinearLayout btn = new LinearLayout(getContext());
        btn.setOrientation(LinearLayout.VERTICAL);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16 * f), dp(6 * f), dp(16 * f), dp(6 * f));

        android.widget.TextView iconView = new android.widget.TextView(getContext());
        iconView.setText(icon);
        iconView.setTextSize(26 * f);
        iconView.setTextColor(0xFFFFFFFF);
        iconView.setGravity(Gravity.CENTER);

        android.widget.TextView labelView = new android.widget.TextView(getContext());
        labelView.setText(label);
        labelView.setTextSize(11);
        labelView.setTextColor(0xFFE0E0E0);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(0, dp(2 * f), 0, 0);

        btn.addView(iconView);
        btn.addView(labelView);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 启动器模式下「返回」先交给启动器浮层处理，已处理则不发送按键
                    if (keyCode == KeyEvent.KEYCODE_BACK && launcherMode && launcherLayer != null
                            && launcherLayer.consumeBack()) {
                        pokeNavBar();
                        return;
                    }
                    // The key is sent as a down event and an up event through sendKeyToSession.
                    sendKeyToSession(keyCode);
                    pokeNavBar();
                } catch (Throwable t) {
                    CrashLogger.log(TAG + ".Nav." + label, t);
                }
            }
        });
        return btn;
    }

    /**
     * Down records the raw start point and the window position. Moves beyond touch slop drag the
     * window. Up without a drag closes the input dialog if it is open and otherwise toggles the
     * menu, and up after a drag persists the position. Raw coordinates are used because the window
     * moves under the finger, which would shift view-local coordinates.
     */
    private boolean handleAnchorTouch(View v, MotionEvent event) {
        if (event == null) return false;
        int action = event.getActionMasked();
        // The drag baseline is taken on down. The anchor brightens at once to show the press
        // before the gesture is classed as a tap or a drag.
        if (action == MotionEvent.ACTION_DOWN) {
            dragStartRawX = Math.round(event.getRawX());
            dragStartRawY = Math.round(event.getRawY());
            // A missing position counts as 0, the same as resolvePanelLeft. The first drag of a
            // window that was never placed therefore starts from the screen corner.
            dragStartLeft = manualLeft == Integer.MIN_VALUE ? 0 : manualLeft;
            dragStartTop = manualTop == Integer.MIN_VALUE ? 0 : manualTop;
            anchorMoved = false;
            anchorGestureLocked = true;
            controlAnchor.setAlpha(ANCHOR_ALPHA_ACTIVE);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int dx = Math.round(event.getRawX()) - dragStartRawX;
            int dy = Math.round(event.getRawY()) - dragStartRawY;
            // Either axis past the slop starts the drag, for example dx=10 and dy=20 with a slop
            // of 16. The offset is measured from the down point, so the window catches up by the
            // full distance, including the slop.
            if (Math.abs(dx) > anchorTouchSlop || Math.abs(dy) > anchorTouchSlop) {
                anchorMoved = true;
                moveFloatingWindow(dragStartLeft + dx, dragStartTop + dy);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // For a tap, an open input dialog closes first, then an open menu closes, and
            // otherwise the menu opens.
            if (!anchorMoved) {
                if (inputDialogVisible) dismissInputDialog();
                else if (controlsVisible) dismissControlPopup();
                else showControlPopup();
            } else {
                persistWindowState();
            }
            anchorMoved = false;
            anchorGestureLocked = false;
            updateControlAnchorAlpha();
            return true;
        }
        // On cancel the position is saved only if a drag took place. The menu is never toggled on
        // cancel.
        if (action == MotionEvent.ACTION_CANCEL) {
            if (anchorMoved) persistWindowState();
            anchorMoved = false;
            anchorGestureLocked = false;
            updateControlAnchorAlpha();
            return true;
        }
        return false;
    }

    /**
     * Compares the raw event point with the view's on-screen rectangle. Views that are not VISIBLE
     * never match, so hidden overlays do not take touches.
     */
    private boolean isInside(View view, MotionEvent event) {
        if (view == null || event == null || view.getVisibility() != View.VISIBLE) return false;
        view.getLocationOnScreen(viewLocation);
        int x = Math.round(event.getRawX());
        int y = Math.round(event.getRawY());
        tempRect.set(viewLocation[0], viewLocation[1],
                viewLocation[0] + view.getWidth(), viewLocation[1] + view.getHeight());
        return tempRect.contains(x, y);
    }

    private void layoutVideoContent() {
        if (videoView == null || videoHost == null) return;
        View view = (View) videoView;
        // Outside virtual-display mode the video view fills the host. Params are set only when
        // they differ, because this runs from a layout listener.
        if (!virtualDisplayMode) {
            ViewGroup.LayoutParams current = view.getLayoutParams();
            if (current instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) current;
                if (lp.width == LayoutParams.MATCH_PARENT && lp.height == LayoutParams.MATCH_PARENT) return;
            }
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            return;
        }
        // Nothing changes until both the remote size and the host size are known.
        if (remoteVideoWidth <= 0 || remoteVideoHeight <= 0) return;
        int width = videoHost.getWidth();
        int height = videoHost.getHeight();
        if (width <= 0 || height <= 0) return;
        float videoAspect = remoteVideoWidth / (float) remoteVideoHeight;
        // 虚拟屏模式下竖向画面按比例居中，横向画面铺满
        if (remoteVideoWidth < remoteVideoHeight) {
            // Portrait video is fitted inside the host. For example, 1080x2400 video (aspect 0.45)
            // in a 1600x600 host gets width round(600*0.45)=270 and height 600. Landscape video
            // keeps the full host size.
            if (videoAspect >= width / (float) height) {
                height = Math.max(1, Math.round(width / videoAspect));
            } else {
                width = Math.max(1, Math.round(height * videoAspect));
            }
        }
        ViewGroup.LayoutParams current = view.getLayoutParams();
        if (current instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) current;
            // New params are skipped when they match the current ones, so repeated layout
            // callbacks do not keep requesting layout.
            if (lp.width == width && lp.height == height && lp.gravity == Gravity.CENTER) return;
        }
        view.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    /**
     * Does nothing before attachToWindow or after releaseOverlay. Exceptions from
     * updateViewLayout, such as when the view is not attached, are swallowed.
     */
    private void updateWindowPosition() {
        if (windowManager == null || windowLayoutParams == null) {
            return;
        }
        windowLayoutParams.x = manualLeft == Integer.MIN_VALUE ? 0 : manualLeft;
        windowLayoutParams.y = manualTop == Integer.MIN_VALUE ? 0 : manualTop;
        try {
            windowManager.updateViewLayout(this, windowLayoutParams);
        } catch (Throwable ignored) { }
    }

    /**
     * Keeps at least 64dp of the window on screen on each axis. For example, at density 2.75
     * (176px) with a 1080px screen and a 1000px window, left stays between -824 and 904.
     */
    private void clampWindowPosition(int windowWidth, int windowHeight, int requestedLeft, int requestedTop) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxWidth = Math.max(dm.widthPixels, dp(320));
        int maxHeight = Math.max(dm.heightPixels, dp(320));
        int keepVisible = dp(64);
        int minLeft = -windowWidth + keepVisible;
        int maxLeft = maxWidth - keepVisible;
        int minTop = -windowHeight + keepVisible;
        int maxTop = maxHeight - keepVisible;
        manualLeft = clamp(requestedLeft, minLeft, maxLeft);
        manualTop = clamp(requestedTop, minTop, maxTop);
    }

    /**
     * Uses the panel's laid-out size when it has one, and otherwise the manual size. If neither is
     * positive, nothing is saved. Orientation is saved separately through setOrientation.
     */
    private void persistWindowState() {
        int width = floatingPanel.getWidth() > 0 ? floatingPanel.getWidth() : manualWidth;
        int height = floatingPanel.getHeight() > 0 ? floatingPanel.getHeight() : manualHeight;
        if (width > 0 && height > 0) {
            windowState.save(manualLeft, manualTop, width, height, landscapeStyle, fullscreenMode);
        }
    }

    /**
     * Loads the saved values into fields only. attachToWindow applies them afterwards through
     * updateFloatingLayout.
     */
    private void restoreWindowState() {
        landscapeStyle = windowState.isLandscape();
        orientationMode = windowState.getOrientation();
        fullscreenMode = windowState.isFullscreen();
        // Saved size and position are restored only when present. Otherwise the -1 and
        // Integer.MIN_VALUE sentinels stay, and updateFloatingLayout picks a default size and
        // position.
        if (windowState.hasBounds()) {
            manualWidth = windowState.getWidth();
            manualHeight = windowState.getHeight();
        }
        if (windowState.hasPosition()) {
            manualLeft = windowState.getX();
            manualTop = windowState.getY();
        }
    }

    /**
     * Preferences store for the overlay window. Its defaults for missing keys, Integer.MIN_VALUE
     * for position and -1 for size, match the sentinels in the outer class's fields.
     */
    public static final class ScrcpyOverlayWindowState {
        private static final String PREFS_NAME = "scrcpycar_overlay_window";
        private static final String KEY_X = "x";
        private static final String KEY_Y = "y";
        private static final String KEY_WIDTH = "width";
        private static final String KEY_HEIGHT = "height";
        private static final String KEY_LANDSCAPE = "landscape";
        private static final String KEY_ORIENTATION = "orientation";
        private static final String KEY_FULLSCREEN = "fullscreen";

        private final SharedPreferences preferences;

        /**
         * MODE_PRIVATE keeps the preferences file readable only by this app.
         */
        public ScrcpyOverlayWindowState(Context context) {
            preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        /**
         * Both the width and the height must be stored and positive for saved bounds to count.
         */
        public boolean hasBounds() {
            return getWidth() > 0 && getHeight() > 0;
        }

        public boolean hasPosition() {
            return getX() != Integer.MIN_VALUE && getY() != Integer.MIN_VALUE;
        }

        /**
         * Writes position, size and the two style flags in one batch. apply writes to disk
         * asynchronously, and orientation is not part of this batch.
         */
        public void save(int x, int y, int width, int height, boolean landscape, boolean fullscreen) {
            preferences.edit()
                    .putInt(KEY_X, x)
                    .putInt(KEY_Y, y)
                    .putInt(KEY_WIDTH, width)
                    .putInt(KEY_HEIGHT, height)
                    .putBoolean(KEY_LANDSCAPE, landscape)
                    .putBoolean(KEY_FULLSCREEN, fullscreen)
                    .apply();
        }

        public void setOrientation(int orientation) {
            preferences.edit()
                    .putInt(KEY_ORIENTATION, orientation)
                    .apply();
        }

        /**
         * Integer.MIN_VALUE as the default lets hasPosition tell "never saved" apart from a real 0
         * coordinate.
         */
        public int getX() {
            return preferences.getInt(KEY_X, Integer.MIN_VALUE);
        }

        public int getY() {
            return preferences.getInt(KEY_Y, Integer.MIN_VALUE);
        }

        public int getWidth() {
            return preferences.getInt(KEY_WIDTH, -1);
        }

        public int getHeight() {
            return preferences.getInt(KEY_HEIGHT, -1);
        }

        public boolean isLandscape() {
            return preferences.getBoolean(KEY_LANDSCAPE, false);
        }

        /**
         * With no saved value, orientation defaults to automatic.
         */
        public int getOrientation() {
            return preferences.getInt(KEY_ORIENTATION, ORIENTATION_AUTO);
        }

        public boolean isFullscreen() {
            return preferences.getBoolean(KEY_FULLSCREEN, false);
        }
    }

    /**
     * inputDialogVisible makes dispatchKeyEvent give keys to the EditText instead of the session,
     * and makes anchor taps close the dialog.
     */
    private EditText inputEditText;
    private View inputDialogView;
    private boolean inputDialogVisible;

    private boolean shouldAutoConnect(String target) {
        if (TextUtils.isEmpty(target) || session == null) return false;
        // An active session already connected to the same target is not asked again.
        if (session.isSessionActive() && TextUtils.equals(target, lastAutoConnectTarget)) return false;
        // Otherwise the only limit is time. Since lastAutoConnectAt starts at 0, the first call
        // always passes.
        return System.currentTimeMillis() - lastAutoConnectAt > 4000L;
    }

    /**
     * Records the target for status text, stores it with the auto-connect flag, and pushes it to
     * the session. The stored Wi-Fi target becomes the session's fallback, hotspot is preferred,
     * and the stored quality profile is set.
     */
    private void applyWirelessTarget(String target, boolean autoConnect) {
        if (TextUtils.isEmpty(target)) return;
        lastDiscoveredTarget = target;
        wirelessSettings.setTarget(target);
        wirelessSettings.setAutoConnectEnabled(autoConnect);
        if (session != null) {
            session.setWirelessTarget(target);
            // The fallback is read from settings after setTarget, so it is the Wi-Fi target most
            // recently saved by discovery.
            session.setFallbackWirelessTarget(wirelessSettings.getWifiTarget());
            session.setHotspotPreferred(true);
            session.setAutoConnectEnabled(autoConnect);
            session.setVideoQualityProfile(wirelessSettings.getVideoQuality());
        }
        setStatusText(buildTargetStatusText());
    }

    /**
     * Closes only the menu. The input dialog keeps its state because it is closed separately by
     * dismissInputDialog.
     */
    private void dismissControlPopup() {
        try {
            controlsVisible = false;
            updateControlAnchorAlpha();
            if (controlMenuView != null) {
                controlMenuView.setVisibility(GONE);
            }
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".dismissControlPopup", t);
        }
    }

    /**
     * Hides the dialog and makes the window not focusable again, so the overlay stops taking key
     * focus from the app below. It also clears controlsVisible so touches go to the phone again.
     */
    private void dismissInputDialog() {
        try {
            inputDialogVisible = false;
            if (inputDialogView != null) {
                inputDialogView.setVisibility(GONE);
            }
            // The window stays focusable only while the dialog is open, because the EditText needs
            // key input.
            setWindowFocusable(false);
            controlsVisible = false;
            updateControlAnchorAlpha();
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".dismissInputDialog", t);
        }
    }

    /**
     * Rounds to the nearest pixel, so 1.5dp at density 2.0 gives 3px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * In virtual-display mode any pending rotation is dropped, because that mode stays landscape.
     */
    private void enforceOrientation() {
        if (virtualDisplayMode) {
            pendingOrientationRotate = false;
            orientationRotateAttempts = 0;
            return;
        }
        // 自动: 跟随设备方向，不强制旋转
        if (orientationMode == ORIENTATION_AUTO || remoteVideoWidth <= 0 || remoteVideoHeight <= 0) {
            // In automatic mode, or before the video size is known, no rotation is requested and
            // the retry state is cleared.
            pendingOrientationRotate = false;
            orientationRotateAttempts = 0;
            return;
        }
        // For example, with landscape mode and 1080x2400 video the orientations differ. One rotate
        // is sent if none is pending and fewer than four have been sent. The next size report
        // either matches, which clears the state, or waits on the pending flag.
        boolean currentlyLandscape = remoteVideoWidth > remoteVideoHeight;
        boolean wantLandscape = orientationMode == ORIENTATION_LANDSCAPE;
        if (currentlyLandscape != wantLandscape) {
            if (!pendingOrientationRotate && orientationRotateAttempts < 4 && session != null) {
                pendingOrientationRotate = true;
                orientationRotateAttempts++;
                session.rotateDevice();
                setStatusText("正在切换为" + (wantLandscape ? "横屏" : "竖屏"));
            }
            return;
        }
        // The video now matches the requested orientation, so the retry state is cleared.
        pendingOrientationRotate = false;
        orientationRotateAttempts = 0;
    }

    /**
     * Turns a portrait panel into landscape by swapping its sides, for example 600x1200 into
     * 1200x600, and turns fullscreen mode off. An already landscape panel only re-lays its video,
     * and an unknown size falls back to the default layout.
     */
    private void ensurePanelLandscape() {
        int currentWidth = floatingPanel != null && floatingPanel.getWidth() > 0
                ? floatingPanel.getWidth() : manualWidth;
        int currentHeight = floatingPanel != null && floatingPanel.getHeight() > 0
                ? floatingPanel.getHeight() : manualHeight;
        // With no laid-out size and no manual size, updateFloatingLayout computes one from the
        // target aspect.
        if (currentWidth <= 0 || currentHeight <= 0) {
            updateFloatingLayout(false);
            return;
        }
        if (currentWidth >= currentHeight) {
            layoutVideoContent();
            return;
        }
        int landscapeWidth = Math.max(currentWidth, currentHeight);
        int landscapeHeight = Math.min(currentWidth, currentHeight);
        fullscreenMode = false;
        manualWidth = landscapeWidth;
        manualHeight = landscapeHeight;
        applyFloatingWindowSize(landscapeWidth, landscapeHeight, false, 0, 0);
    }

    /**
     * Uses the stored target, or else the gateway address from discovery, which is then persisted.
     * It configures the session for that target with auto-connect on. The constructor,
     * onAttachedToWindow and reconnectNow call it.
     */
    private void ensureStartupTarget() {
        String storedTarget = wirelessSettings.getTarget();
        String targetToUse = storedTarget;
        if (TextUtils.isEmpty(targetToUse)) {
            targetToUse = ScrcpyWirelessDiscovery.resolveGatewayTarget(appContext);
            if (!TextUtils.isEmpty(targetToUse)) {
                wirelessSettings.setTarget(targetToUse);
            }
        }
        // Without a target or a session, the session is left as it was.
        if (TextUtils.isEmpty(targetToUse) || session == null) {
            return;
        }
        // The session gets the same target, fallback and quality as applyWirelessTarget, but
        // auto-connect is always turned on here.
        session.setWirelessTarget(targetToUse);
        session.setFallbackWirelessTarget(wirelessSettings.getWifiTarget());
        session.setHotspotPreferred(true);
        session.setAutoConnectEnabled(true);
        session.setVideoQualityProfile(wirelessSettings.getVideoQuality());
        wirelessSettings.setAutoConnectEnabled(true);
        lastDiscoveredTarget = targetToUse;
    }

    /** 从启动器切到应用画面 */
    private void enterAppMode() {
        // Only leaves launcher mode. Calls in any other state are ignored, so repeats are
        // harmless.
        if (!launcherMode) return;
        launcherMode = false;
        appActive = true;
        if (launcherLayer != null) launcherLayer.setVisibility(View.GONE);
        if (videoHost != null) videoHost.setVisibility(View.VISIBLE);
        if (session != null) session.resumeVideo();
    }

    /**
     * The manual size is cleared so updateFloatingLayout chooses the fullscreen screen size.
     * Leaving fullscreen later restores the default size, not the earlier manual one.
     */
    private void enterFullscreen() {
        fullscreenMode = true;
        manualWidth = -1;
        manualHeight = -1;
        updateFloatingLayout(false);
        setStatusText("已进入全屏");
        refreshFullscreenButton();
    }

    /** 虚拟屏模式下显示启动器浮层并暂停视频 */
    private void enterHomeMode() {
        // Acts only in virtual-display mode and only when the launcher is not already showing.
        // Repeated home events therefore do nothing.
        if (!virtualDisplayMode || launcherMode) return;
        launcherMode = true;
        appActive = false;
        // Fullscreen is entered only after attachToWindow has given layout params. If the view is
        // not yet attached, attachToWindow enters fullscreen once launcher mode is on.
        if (windowLayoutParams != null) {
            enterFullscreen();
        }
        if (launcherLayer != null) {
            launcherLayer.setVisibility(View.VISIBLE);
            if (!launcherLayer.hasApps()) {
                launcherLayer.setStatusHint("正在获取手机应用…");
            }
        }
        // INVISIBLE, not GONE, keeps videoHost's size, so layout and display-size values stay
        // valid while video is paused.
        if (videoHost != null) videoHost.setVisibility(View.INVISIBLE);
        if (session != null) session.pauseVideo();
    }

    /**
     * Rotation is refused in virtual-display mode. Otherwise the status shows whether
     * session.rotateDevice returned true.
     */
    private void forceRotate() {
        if (virtualDisplayMode) {
            setStatusText("虚拟显示器模式下不可旋转");
            return;
        }
        boolean ok = session != null && session.rotateDevice();
        setStatusText(ok ? "已发送旋转指令" : "发送旋转失败");
    }

    /**
     * Reads the gateway address, applies it with auto-connect on, and asks the session to connect.
     * If no gateway is found, only the status changes.
     */
    private void connectGatewayNow() {
        String target = ScrcpyWirelessDiscovery.resolveGatewayTarget(appContext);
        if (TextUtils.isEmpty(target)) {
            setStatusText("未读取到手机热点网关");
            return;
        }
        applyWirelessTarget(target, true);
        setStatusText("已切换为热点直连 " + target);
        if (session != null) session.requestWirelessConnect();
    }

    /**
     * Returns width divided by height. Virtual-display mode uses vdPanelAspect or the landscape
     * default. Known video sizes are floored at 0.1 so callers dividing by the aspect stay finite.
     */
    private float getTargetAspect() {
        if (virtualDisplayMode) {
            return vdPanelAspect > 0f ? vdPanelAspect : DEFAULT_LANDSCAPE_ASPECT;
        }
        // For example, 1080x2400 video gives 0.45. Unknown sizes fall back to a default chosen by
        // landscapeStyle.
        if (remoteVideoWidth > 0 && remoteVideoHeight > 0) {
            return Math.max(0.1f, remoteVideoWidth / (float) remoteVideoHeight);
        }
        return landscapeStyle ? DEFAULT_LANDSCAPE_ASPECT : DEFAULT_PORTRAIT_ASPECT;
    }

    /**
     * Returns the letterboxed rectangle the video occupies, in videoHost coordinates, for touch
     * mapping. For example, a 1000x1000 host with 1920x1080 video gives content height
     * round(562.5)=563 and offsetY 218, so the rectangle is (0,218,1000,781).
     */
    private Rect getVideoContentRect() {
        int hostWidth = videoHost != null ? videoHost.getWidth() : 0;
        int hostHeight = videoHost != null ? videoHost.getHeight() : 0;
        int contentWidth = hostWidth;
        int contentHeight = hostHeight;
        int offsetX = 0;
        int offsetY = 0;
        // Until both the video size and the host size are known, the whole host counts as content.
        if (remoteVideoWidth > 0 && remoteVideoHeight > 0 && hostWidth > 0 && hostHeight > 0) {
            float targetRatio = remoteVideoWidth / (float) remoteVideoHeight;
            float hostRatio = hostWidth / (float) hostHeight;
            if (targetRatio > hostRatio) {
                contentHeight = Math.round(hostWidth / targetRatio);
                offsetY = (hostHeight - contentHeight) / 2;
            } else {
                contentWidth = Math.round(hostHeight * targetRatio);
                offsetX = (hostWidth - contentWidth) / 2;
            }
        }
        return new Rect(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight);
    }

    /**
     * Discovery results are posted to the UI thread. An empty target is ignored. The target is
     * stored as the Wi-Fi target and the session fallback. The manual lock, if set, decides
     * whether the probed mode is followed, and an auto-connect to the target runs only if no
     * target is stored.
     */
    private void handleWirelessDiscovery(String target, String gatewayHost,
                                         boolean requestedVdm, int displayId, float navSize) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(target)) return;
                wirelessSettings.setWifiTarget(target);
                if (session != null) {
                    session.setFallbackWirelessTarget(target);
                    // 用户手动选定过投屏模式后，不再让探测结果自动覆盖
                    if (manualVdOverride) {
                        // With a manual lock and no virtual-display support, the session falls
                        // back to mirroring the probed display.
                        if (!session.isVirtualDisplaySupported()) {
                            // 手机不支持虚拟屏启动，降级为镜像主屏
                            session.setVirtualDisplayMode(false);
                            session.setDisplayId(displayId);
                            applyVirtualDisplayUi(false);
                            appliedVirtualDisplayMode = false;
                            setStatusText("手机系统低于 Android 8.0，虚拟屏启动不可用，已保持镜像主屏");
                        } else {
                            // 手动锁定时只更新 displayId
                            session.setDisplayId(displayId);
                            // 但仍然更新导航条缩放
                            applyNavSize(navSize);
                            // With a manual lock and support present, the locked mode is kept. A
                            // connected session reconnects only when the display id is valid and
                            // new.
                            appliedVirtualDisplayMode = virtualDisplayMode;
                            if (displayId >= 0 && appliedDisplayId != displayId
                                    && session.isSessionActive()) {
                                session.requestWirelessConnect();
                            }
                        }
                    } else {
                        boolean supported = session.isVirtualDisplaySupported();
                        if (requestedVdm != supported) {
                            // 默认策略: 支持虚拟屏就用虚拟屏，不支持则降级为镜像主屏，不跟随探测结果
                            CrashLogger.info(TAG, supported
                                    ? ("discovery vdm=" + requestedVdm + " 被默认策略覆盖为虚拟屏模式（如需镜像主屏请在菜单里手动锁定）")
                                    : "手机系统 < Android 8.0，虚拟屏启动不可用， 默认策略降级为镜像主屏（点图标即显示手机主屏 App）");
                        }
                        // Without a lock, the session's support flag decides the mode and the
                        // probed request is only logged. Virtual-display mode uses display id -1,
                        // and mirroring uses the probed id.
                        boolean effectiveVdm = supported;
                        session.setVirtualDisplayMode(effectiveVdm);
                        // 虚拟屏模式强制 displayId=-1，否则使用探测到的 displayId
                        session.setDisplayId(effectiveVdm ? -1 : displayId);
                        // 同步 launcherMode 与 UI：虚拟屏才进启动器，否则显示视频。
                        applyVirtualDisplayUi(effectiveVdm);
                        applyNavSize(navSize);
                        // A reconnect is requested only when the mode or display id differs from
                        // the last values sent and a session is active. The applied values are
                        // updated afterwards for the next comparison.
                        if ((appliedVirtualDisplayMode != effectiveVdm || appliedDisplayId != displayId)
                                && session.isSessionActive()) {
                            session.requestWirelessConnect();
                        }
                        appliedVirtualDisplayMode = effectiveVdm;
                    }
                    // This is stored after the comparisons above, so the next discovery compares
                    // against this result.
                    appliedDisplayId = displayId;
                }
                // Auto-connect goes to the discovered target only when nothing is stored. In that
                // case hotspot preference is turned off.
                if (shouldAutoConnect(target)) {
                    lastAutoConnectTarget = target;
                    lastAutoConnectAt = System.currentTimeMillis();
                    if (session != null && TextUtils.isEmpty(wirelessSettings.getTarget())) {
                        session.setHotspotPreferred(false);
                        session.setWirelessTarget(target);
                        session.requestWirelessConnect();
                    }
                }
            }
        });
    }

    /**
     * Uses the laid-out size, or else the manual size floored at the minimums, so clamping works
     * before the first layout.
     */
    private void moveFloatingWindow(int left, int top) {
        int width = floatingPanel.getWidth() > 0 ? floatingPanel.getWidth() : Math.max(dp(WINDOW_MIN_WIDTH_DP), manualWidth);
        int height = floatingPanel.getHeight() > 0 ? floatingPanel.getHeight() : Math.max(dp(WINDOW_MIN_HEIGHT_DP), manualHeight);
        clampWindowPosition(width, height, left, top);
        updateWindowPosition();
    }

    /**
     * Clones the event and shifts it from root coordinates to target coordinates. For example, a
     * root at screen (0,0) and a target at (30,30) move (100,80) to (70,50). Callers must recycle
     * the returned copy.
     */
    private MotionEvent obtainLocalEvent(MotionEvent event, View target) {
        if (event == null || target == null) return null;
        MotionEvent cloned = MotionEvent.obtain(event);
        getLocationOnScreen(rootLocation);
        target.getLocationOnScreen(viewLocation);
        // Both locations come from getLocationOnScreen, so the offset is correct even after the
        // window has moved.
        cloned.offsetLocation(rootLocation[0] - viewLocation[0], rootLocation[1] - viewLocation[1]);
        return cloned;
    }

    /**
     * The launch request goes to the session first, then the view leaves launcher mode and resumes
     * video.
     */
    private void onLauncherLaunchApp(final String pkg) {
        if (session != null) session.launchApp(pkg);
        enterAppMode();
    }

    /**
     * The label follows orientationMode, and any unknown value shows as automatic.
     */
    private String orientationLabel() {
        if (orientationMode == ORIENTATION_LANDSCAPE) return "横竖屏：横屏";
        if (orientationMode == ORIENTATION_PORTRAIT) return "横竖屏：竖屏";
        return "横竖屏：自动";
    }

    /** 手机信息更新后按是否支持虚拟屏重新应用投屏模式 */
    private void reapplyVirtualDisplayMode() {
        // Follows the session's support flag and ignores the manual lock. Supported phones use
        // display id -1, and others mirror the last applied display id. A reconnect happens only
        // when the mode changed and a session is active.
        if (session == null) return;
        boolean supported = session.isVirtualDisplaySupported();
        boolean changed = appliedVirtualDisplayMode != supported;
        appliedVirtualDisplayMode = supported;
        session.setVirtualDisplayMode(supported);
        session.setDisplayId(supported ? -1 : appliedDisplayId);
        applyVirtualDisplayUi(supported);
        if (!supported) {
            setStatusText("手机系统低于 Android 8.0：虚拟屏启动不支持，已用镜像主屏（点图标即显示手机主屏 App）");
        }
        if (changed && session.isSessionActive()) {
            session.requestWirelessConnect();
        }
    }

    /**
     * Re-runs ensureStartupTarget, then uses the stored target or the gateway address. The connect
     * request is sent only when a target exists, and the status names the target.
     */
    private void reconnectNow() {
        ensureStartupTarget();
        if (session == null) {
            setStatusText("会话尚未初始化");
            return;
        }
        // The target is read from settings again after ensureStartupTarget, so a gateway it just
        // saved is used here.
        String target = wirelessSettings.getTarget();
        if (TextUtils.isEmpty(target)) {
            target = ScrcpyWirelessDiscovery.resolveGatewayTarget(appContext);
            if (!TextUtils.isEmpty(target)) {
                applyWirelessTarget(target, true);
            }
        }
        if (TextUtils.isEmpty(target)) {
            setStatusText("未找到可连接的手机地址");
            return;
        }
        setStatusText("正在连接 " + target);
        session.requestWirelessConnect();
    }

    private void refreshFullscreenButton() {
        if (fullscreenToggleButton != null) {
            fullscreenToggleButton.setText(fullscreenMode ? "退出全屏" : "全屏");
        }
    }

    private void refreshOrientationButton() {
        if (orientationToggleButton != null) {
            orientationToggleButton.setText(orientationLabel());
        }
    }

    /**
     * The session's surface is detached only when detach is true.
     */
    private void releaseVideoSurface(boolean detach) {
        if (detach && session != null) session.detachSurface();
    }

    /**
     * Connects once per attachment, and only when the video surface is ready and either a stored
     * target or a Wi-Fi target exists.
     */
    private void requestAutoConnectIfReady() {
        if (startupConnectIssued || session == null || videoView == null || !videoView.isVideoSurfaceReady()) {
            return;
        }
        String target = wirelessSettings.getTarget();
        // The Wi-Fi target saved by discovery is the fallback when no main target is stored.
        if (TextUtils.isEmpty(target)) target = wirelessSettings.getWifiTarget();
        if (TextUtils.isEmpty(target)) return;
        startupConnectIssued = true;
        session.requestWirelessConnect();
    }

    /**
     * Steps the size from the current size, leaving fullscreen mode. For example, 800x1200 plus
     * 144px of width gives 944x1200. Both sides are floored at the minimums before
     * applyFloatingWindowSize.
     */
    private void resizeFloatingWindow(int deltaWidth, int deltaHeight) {
        fullscreenMode = false;
        int currentWidth = floatingPanel.getWidth() > 0 ? floatingPanel.getWidth() : Math.max(dp(WINDOW_MIN_WIDTH_DP), manualWidth);
        int currentHeight = floatingPanel.getHeight() > 0 ? floatingPanel.getHeight() : Math.max(dp(WINDOW_MIN_HEIGHT_DP), manualHeight);
        manualWidth = Math.max(dp(WINDOW_MIN_WIDTH_DP), currentWidth + deltaWidth);
        manualHeight = Math.max(dp(WINDOW_MIN_HEIGHT_DP), currentHeight + deltaHeight);
        applyFloatingWindowSize(manualWidth, manualHeight, false, 0, 0);
    }

    private int resolvePanelLeft() {
        return manualLeft == Integer.MIN_VALUE ? 0 : manualLeft;
    }

    private int resolvePanelTop() {
        return manualTop == Integer.MIN_VALUE ? 0 : manualTop;
    }

    /**
     * Clears fullscreen mode and the manual size, picks landscape only when the known video is
     * wider than tall, and moves the window to the 12dp margin through forceReset.
     */
    private void restoreDefaultWindow() {
        fullscreenMode = false;
        manualWidth = -1;
        manualHeight = -1;
        // With an unknown video size, 0 > 0 is false, so the default window is portrait.
        landscapeStyle = remoteVideoWidth > remoteVideoHeight;
        updateFloatingLayout(true);
        setStatusText("已恢复默认窗口");
        refreshFullscreenButton();
    }

    private void runAction(boolean success, String successMessage, String failureMessage) {
        setStatusText(success ? successMessage : failureMessage);
    }

    /** 网络诊断: 结论写入连接日志 */
    private void runNetworkDiagnostics() {
        // Reads the phone target, wireless-debug port and TLS flag from ProjectionController. It
        // passes them with the fixed port 27100 to BridgeDoctor, and the report is logged and
        // shown in the connection log.
        try {
            ProjectionController pc = ProjectionController.get(getContext());
            String phone = pc.getPhoneTarget();
            int wdb = pc.getPhoneWirelessDebugPort();
            final boolean tls = pc.isPhoneTlsTransport();
            LinkLog.stage("网络诊断", "开始（目标=" + phone
                    + "，wdb端口=" + wdb + "，tls=" + tls + "）");
            // The report arrives in the callback, perhaps off the UI thread, so updating the log
            // view is posted back to this view.
            BridgeDoctor.run(getContext(), phone, 27100, wdb, tls, new BridgeDoctor.Callback() {
                @Override
                public void onDone(String report) {
                    LinkLog.stage("网络诊断结论", report.replace("\n", " | "));
                    // 完成后显示连接日志
                    ScrcpyCarOverlayView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (connectLogView == null) return;
                            connectLogView.setText(forUser(LinkLog.dump()));
                            connectLogView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
            CrashLogger.toast(getContext(), "已发起网络诊断，稍后见「连接日志」");
        } catch (Throwable t) {
            CrashLogger.toast(getContext(), "诊断失败：" + t.getMessage());
        }
    }

    /** 打开无线调试配对页 */
    private void startWirelessDebugPair() {
        // FLAG_ACTIVITY_NEW_TASK is added because the view's context is not assumed to be an
        // Activity.
        try {
            android.content.Intent i = new android.content.Intent(getContext(), WirelessDebugPairActivity.class);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Throwable t) {
            CrashLogger.toast(getContext(), "无法打开配对页：" + t.getMessage());
        }
    }

    /**
     * Saves the lock flag and the chosen mode together, so loadManualVdOverride restores both at
     * the next construction.
     */
    private void saveManualVdOverride(boolean enabled, boolean vdMode) {
        try {
            android.content.SharedPreferences sp = getContext().getSharedPreferences(VD_PREFS, Context.MODE_PRIVATE);
            sp.edit().putBoolean(KEY_VD_OVERRIDE, enabled).putBoolean(KEY_VD_MODE, vdMode).apply();
        } catch (Throwable ignored) { }
    }

    /** 按当前宽度缩放，高度按目标比例计算 */
    private void scaleFloatingWindow(float factor) {
        // Scales the width by factor and derives the height from getTargetAspect. For example,
        // 800px times 1.12 gives 896, and a 16:9 aspect then gives a height of 504, floored at the
        // minimum height.
        fullscreenMode = false;
        int currentWidth = floatingPanel.getWidth() > 0 ? floatingPanel.getWidth() : Math.max(dp(WINDOW_MIN_WIDTH_DP), manualWidth);
        int newWidth = Math.max(dp(WINDOW_MIN_WIDTH_DP), Math.round(currentWidth * factor));
        float aspect = getTargetAspect();
        int newHeight = Math.max(dp(WINDOW_MIN_HEIGHT_DP), Math.round(newWidth / aspect));
        manualWidth = newWidth;
        manualHeight = newHeight;
        applyFloatingWindowSize(newWidth, newHeight, false, 0, 0);
    }

    /**
     * Empty text only shows a hint toast. The text is passed to sendClipboardText with true, and
     * the field is cleared and the dialog closed only on success, so a failed send keeps the text
     * for a retry.
     */
    private void sendInputDialogText() {
        try {
            if (inputEditText == null || session == null) return;
            String text = inputEditText.getText().toString();
            if (text == null || text.length() == 0) { CrashLogger.toast(getContext(), "请先输入内容"); return; }
            boolean ok = session.sendClipboardText(text, true);
            CrashLogger.toast(getContext(), ok ? "已发送到手机" : "发送失败（投屏未连接？）");
            if (ok) { inputEditText.setText(""); dismissInputDialog(); }
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".sendInputDialogText", t);
            CrashLogger.toast(getContext(), "发送异常: " + t.getMessage());
        }
    }

    /**
     * Sends a down event and an up event with the same uptime timestamp and a repeat count of 0,
     * which acts as a single key press.
     */
    private void sendKeyToSession(int keyCode) {
        if (session == null) return;
        long now = SystemClock.uptimeMillis();
        session.handleKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        session.handleKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    /**
     * Null or empty messages are dropped. The last message is kept so showControlPopup can show it
     * again when the menu reopens.
     */
    private void setStatusText(String message) {
        if (statusView == null || TextUtils.isEmpty(message)) return;
        lastStatusText = forUser(message);
        statusView.setText(lastStatusText);
    }

    private String lastStatusText = "";

    /**
     * Null passes through unchanged. Otherwise three casings of one fixed word are replaced by a
     * Chinese label before text is shown.
     */
    private static String forUser(String s) {
        if (s == null) return s;
        return s.replace("scrcpy", "投屏").replace("Scrcpy", "投屏")
                .replace("SCRCPY", "投屏");
    }

    /**
     * Toggles FLAG_NOT_FOCUSABLE on the window. It returns early when the flag already matches to
     * avoid a needless updateViewLayout, and does nothing before attachment.
     */
    private void setWindowFocusable(boolean focusable) {
        try {
            if (windowManager == null || windowLayoutParams == null) return;
            boolean currentlyFocusable = (windowLayoutParams.flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
            if (focusable == currentlyFocusable) return;
            if (focusable) {
                windowLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            } else {
                windowLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }
            windowManager.updateViewLayout(this, windowLayoutParams);
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".setWindowFocusable", t);
        }
    }

    /** 单核设备使用直连视频视图，其余使用 GL 渲染 */
    private static boolean shouldUseDirectVideoView() {
        try {
            if (Runtime.getRuntime().availableProcessors() <= 1) {
                return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Opens the menu and refreshes its status line, virtual-display label and, if visible, the
     * connection log, so reopened menus show current state.
     */
    private void showControlPopup() {
        try {
            if (controlMenuView == null) return;
            controlsVisible = true;
            updateControlAnchorAlpha();
            controlMenuView.setVisibility(VISIBLE);
            if (statusView != null) statusView.setText(!TextUtils.isEmpty(lastStatusText) ? lastStatusText : buildTargetStatusText());
            refreshVdToggleButton();
            if (connectLogView != null && connectLogView.getVisibility() == View.VISIBLE) {
                connectLogView.setText(forUser(LinkLog.dump()));
            }
            CrashLogger.info(TAG, "展开菜单已显示");
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".showControlPopup", t);
            CrashLogger.toast(getContext(), "展开菜单异常: " + t.getMessage());
        }
    }

    /**
     * Builds the dialog on first use, replaces the menu with it, and makes the window focusable so
     * the EditText can take the keyboard.
     */
    private void showInputDialog() {
        try {
            if (inputDialogView == null) buildInputDialog();
            controlsVisible = true;
            updateControlAnchorAlpha();
            if (controlMenuView != null) controlMenuView.setVisibility(GONE);
            inputDialogView.setVisibility(VISIBLE);
            inputDialogVisible = true;
            setWindowFocusable(true);
            if (inputEditText != null) {
                inputEditText.requestFocus();
            }
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".showInputDialog", t);
            CrashLogger.toast(getContext(), "打开输入弹层异常: " + t.getMessage());
        }
    }

    /**
     * Locks mirroring as a manual choice, saves the lock, and resets the applied values so later
     * discovery compares against mirroring on display -1.
     */
    private void showMainScreenMirror() {
        manualVdOverride = true;
        saveManualVdOverride(true, false);
        appliedVirtualDisplayMode = false;
        appliedDisplayId = -1;
        applyVirtualDisplayMode(false);
        if (session != null) {
            session.setDisplayId(-1);
            session.showMainScreenMirror();
        } else {
            setStatusText("会话未就绪，无法切换");
        }
    }

    /**
     * bringToFront moves the bar after its siblings in the panel, so it draws over the video and
     * launcher layers.
     */
    private void showNavBar() {
        if (navBar == null) return;
        navBarVisible = true;
        navBar.setVisibility(View.VISIBLE);
        navBar.setAlpha(0.92f);
        navBar.bringToFront();
        scheduleNavHide();
    }

    /**
     * Stopping goes through the service with a stop action. If startService fails, only the status
     * shows an error.
     */
    private void stopOverlayService() {
        try {
            Intent intent = new Intent(getContext(), ScrcpyCarOverlayService.class);
            intent.setAction("com.jalbevo.link.action.STOP_OVERLAY");
            getContext().startService(intent);
        } catch (Exception e) {
            setStatusText("停止失败");
        }
    }

    /**
     * Each opening loads a fresh dump of the log.
     */
    private void toggleConnectLog() {
        try {
            if (connectLogView == null) return;
            boolean nowVisible = connectLogView.getVisibility() == View.VISIBLE;
            if (nowVisible) {
                connectLogView.setVisibility(View.GONE);
            } else {
                connectLogView.setText(forUser(LinkLog.dump()));
                connectLogView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".toggleConnectLog", t);
            CrashLogger.toast(getContext(), "连接日志异常: " + t.getMessage());
        }
    }

    /**
     * Leaving fullscreen goes through restoreDefaultWindow, so the window returns to the default
     * size and position, not the earlier manual one.
     */
    private void toggleFullscreen() {
        String msg;
        if (fullscreenMode) {
            restoreDefaultWindow();
            msg = "已退出全屏";
        } else {
            enterFullscreen();
            msg = "已进入全屏";
        }
        setStatusText(msg);
        refreshFullscreenButton();
    }

    /** 手动切换「虚拟显示器投屏」与镜像主屏，并锁定，禁止探测结果自动覆盖 */
    private void toggleVirtualDisplayMode() {
        // The new mode is locked and saved before it is applied, so discovery results that arrive
        // during the reconnect do not override it.
        boolean nextVdm = !virtualDisplayMode;
        manualVdOverride = true;
        saveManualVdOverride(true, nextVdm);
        applyVirtualDisplayMode(nextVdm);
        if (session != null) {
            session.requestWirelessConnect();
        }
        // Build.VERSION.SDK_INT is the API level of the device running this overlay. It only
        // chooses which status text to show.
        setStatusText(nextVdm
                ? (Build.VERSION.SDK_INT < 21
                    ? "已强制切换：虚拟屏投屏（4.4弱解码，若6秒黑屏将自动降到480p）"
                    : "已强制切换：虚拟屏投屏（自研界面）")
                : "已切换：镜像手机主屏");
        refreshVdToggleButton();
    }

    /**
     * Any open menu or dialog keeps the anchor at its active opacity.
     */
    private void updateControlAnchorAlpha() {
        if (controlAnchor == null) return;
        controlAnchor.setAlpha(controlsVisible ? ANCHOR_ALPHA_ACTIVE : ANCHOR_ALPHA_IDLE);
    }

    /**
     * Centers the anchor at the top of the root window, 12dp down. bringToFront keeps it drawn
     * above floatingPanel, its sibling in the root.
     */
    private void updateControlAnchorPosition() {
        if (controlAnchor == null || floatingPanel == null) return;
        LayoutParams params = (LayoutParams) controlAnchor.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(dp(48), dp(48));
        }
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.leftMargin = 0;
        params.topMargin = dp(12);
        controlAnchor.setLayoutParams(params);
        updateControlAnchorAlpha();
        controlAnchor.bringToFront();
    }

    /**
     * Picks the size in this order: fullscreen screen size, then the manual size, then a fit into
     * the screen minus four margins. For example, a 1080x2400 screen at density 2.75 with aspect
     * 0.45 gives a fitted width of 1021, over the 948 available, so the size becomes 948x2107.
     */
    private void updateFloatingLayout(boolean forceReset) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = Math.max(dm.widthPixels, dp(320));
        int screenHeight = Math.max(dm.heightPixels, dp(320));
        int margin = dp(12);
        float aspect = getTargetAspect();
        int targetWidth;
        int targetHeight;

        // Fullscreen uses the screen size floored at 320dp per side. The window position is still
        // clamped, not forced to 0.
        if (fullscreenMode) {
            targetWidth = screenWidth;
            targetHeight = screenHeight;
        } else if (manualWidth > 0 && manualHeight > 0) {
            targetWidth = manualWidth;
            targetHeight = manualHeight;
        } else {
            // 先按可用高度求宽度，超出可用宽度时改按宽度求高度
            int availableWidth = screenWidth - margin * 4;
            int availableHeight = screenHeight - margin * 4;
            // The width for the full available height is tried first. If it is too wide, the
            // height is taken from the available width instead.
            int widthForHeight = Math.max(dp(WINDOW_MIN_HEIGHT_DP), Math.round(availableHeight * aspect));
            if (widthForHeight > availableWidth) {
                targetWidth = availableWidth;
                targetHeight = Math.max(dp(WINDOW_MIN_HEIGHT_DP), Math.round(availableWidth / aspect));
            } else {
                targetWidth = widthForHeight;
                targetHeight = availableHeight;
            }
        }

        // Unset positions, or a forced reset, go to the 12dp margin.
        if (forceReset || manualLeft == Integer.MIN_VALUE || manualTop == Integer.MIN_VALUE) {
            manualLeft = margin;
            manualTop = margin;
        }
        applyFloatingWindowSize(targetWidth, targetHeight, false, 0, 0);
    }

    /**
     * Stores the new size and updates the window. In virtual-display mode the window stays
     * landscape. Otherwise, when a known video flips orientation outside fullscreen, the window
     * sides are swapped, for example 1200x600 to 600x1200, before the size is applied and saved.
     */
    private void updateRemoteVideoAspect(int width, int height) {
        if (width <= 0 || height <= 0) return;
        int oldWidth = remoteVideoWidth;
        int oldHeight = remoteVideoHeight;
        boolean hadVideoSize = oldWidth > 0 && oldHeight > 0;
        boolean previousLandscape = oldWidth > oldHeight;
        boolean newLandscape = width > height;
        remoteVideoWidth = width;
        remoteVideoHeight = height;
        // Virtual-display mode skips orientation enforcement and resizing and only refits the
        // video inside the panel.
        if (virtualDisplayMode) {
            // 虚拟显示器模式永远横屏
            landscapeStyle = true;
            layoutVideoContent();
            persistWindowState();
            return;
        }
        landscapeStyle = newLandscape;
        enforceOrientation();
        // 远端横竖屏切换时, 把窗口方向也一起切换
        if (hadVideoSize && previousLandscape != newLandscape && !fullscreenMode) {
            // Only a real orientation change with a previous size and a known panel size swaps the
            // manual size. A first report keeps the current size.
            int currentW = floatingPanel.getWidth() > 0 ? floatingPanel.getWidth() : manualWidth;
            int currentH = floatingPanel.getHeight() > 0 ? floatingPanel.getHeight() : manualHeight;
            if (currentW > 0 && currentH > 0) {
                int larger = Math.max(currentW, currentH);
                int smaller = Math.min(currentW, currentH);
                manualWidth = newLandscape ? larger : smaller;
                manualHeight = newLandscape ? smaller : larger;
            }
        }
        // An existing manual size is kept. Otherwise the default layout is computed from the new
        // aspect.
        if (manualWidth > 0 && manualHeight > 0 && !fullscreenMode) {
            applyFloatingWindowSize(manualWidth, manualHeight, false, 0, 0);
        } else {
            updateFloatingLayout(false);
        }
        persistWindowState();
    }

    /**
     * Prefers the stored target, then the last discovered one. If neither exists but a Wi-Fi
     * target does, a fixed message followed by that target is returned.
     */
    private String buildTargetStatusText() {
        String targetHost = wirelessSettings.getTarget();
        if (TextUtils.isEmpty(targetHost)) {
            targetHost = lastDiscoveredTarget;
        }
        String gateway = wirelessSettings.getWifiTarget();
        // This branch runs only when there is no host target at all.
        if (TextUtils.isEmpty(targetHost) && !TextUtils.isEmpty(gateway)) {
            return "\u745c\u7248\u6338\u6fa7?WiFi \u95bb\u254a\u5597\u9416? " + gateway;
        }
        if (TextUtils.isEmpty(targetHost)) {
            return "未找到手机地址";
        }
        return "当前手机地址: " + targetHost;
    }

    private void cycleOrientationMode() {
        // Cycles 0, 1, 2 and back to 0, saving at once. The rotation retry state is cleared so the
        // new mode gets fresh attempts.
        orientationMode = (orientationMode + 1) % 3;
        windowState.setOrientation(orientationMode);
        pendingOrientationRotate = false;
        orientationRotateAttempts = 0;
        refreshOrientationButton();
        if (orientationMode == ORIENTATION_AUTO) {
            setStatusText("已切换：自动方向");
        } else {
            enforceOrientation();
        }
    }

    /** 返回悬浮窗根视图 */
    public View getOverlayHost() {
        return this;
    }

    // ─── 虚拟显示模式 ───
    private void applyVirtualDisplayMode(boolean enabled) {
        // The session mode is set before the UI sync so launcher and video changes see the
        // matching session state. No reconnect is requested here.
        if (session != null) {
            session.setVirtualDisplayMode(enabled);
        }
        applyVirtualDisplayUi(enabled);
    }

    /** 同步 UI(菜单按钮 + launcher 浮层)到指定 vdm 状态 (不重连 server). */
    private void applyVirtualDisplayUi(boolean enabled) {
        // Disables and dims the orientation and rotate buttons in virtual-display mode. Entering
        // the mode forces landscape and shows the launcher if the mode changed or no app is in
        // front. Leaving it shows video, and the status changes only when the mode changed.
        boolean changed = virtualDisplayMode != enabled;
        virtualDisplayMode = enabled;
        if (orientationToggleButton != null) {
            orientationToggleButton.setEnabled(!enabled);
            orientationToggleButton.setAlpha(enabled ? 0.4f : 1f);
        }
        if (rotateButton != null) {
            rotateButton.setEnabled(!enabled);
            rotateButton.setAlpha(enabled ? 0.4f : 1f);
        }
        if (enabled) {
            // 虚拟屏强制横屏
            landscapeStyle = true;
            ensurePanelLandscape();
            // The launcher is shown on a real mode change, or when no app is active even if the
            // mode was already on.
            if (launcherLayer != null && (changed || !appActive)) {
                enterHomeMode();
            }
        } else {
            // Outside launcher mode, the video is shown and resumed directly, because enterAppMode
            // would return at once.
            if (launcherMode) {
                enterAppMode();
            } else {
                appActive = true;
                if (launcherLayer != null) launcherLayer.setVisibility(View.GONE);
                if (videoHost != null) videoHost.setVisibility(View.VISIBLE);
                if (session != null) session.resumeVideo();
            }
        }
        if (changed) {
            setStatusText(enabled ? "已切换：虚拟显示器投屏（自研界面，不旋转/不关屏）"
                    : "已退出虚拟显示器模式（恢复镜像主屏）");
        }
    }

    /**
     * Stores the window references first because updateWindowPosition and setWindowFocusable need
     * them. Then it restores the saved state, lays out, refreshes the buttons and applies the
     * orientation. Launcher mode set before attachment gets its fullscreen here.
     */
    public void attachToWindow(WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        this.windowManager = windowManager;
        this.windowLayoutParams = layoutParams;
        restoreWindowState();
        updateFloatingLayout(false);
        refreshFullscreenButton();
        refreshOrientationButton();
        enforceOrientation();
        if (launcherMode && !fullscreenMode) {
            enterFullscreen();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Generic motion, such as scroll, goes to the session only inside the video host and
        // outside launcher mode. super is never called, so child views never get these events.
        if (event == null) return false;
        // 非启动器模式才把视频区内的事件转发到手机
        if (isInside(videoHost, event) && session != null && !launcherMode) {
            MotionEvent local = obtainLocalEvent(event, videoHost);
            if (local != null) {
                try {
                    // Coordinates are mapped with the letterboxed content rectangle. Math.max(1,
                    // ...) keeps the width and height from being zero.
                    Rect renderRect = getVideoContentRect();
                    if (session.handleGenericMotionEvent(local,
                            renderRect.left, renderRect.top,
                            Math.max(1, renderRect.width()),
                            Math.max(1, renderRect.height()))) {
                        return true;
                    }
                } finally {
                    local.recycle();
                }
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 文字输入弹层显示时按键交给 EditText
        if (inputDialogVisible) return super.dispatchKeyEvent(event);
        // While no dialog is open, the session gets the first chance at every key. Keys it does
        // not use go to the children.
        if (session != null && event != null && session.handleKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event == null) return false;
        // The order matters. A locked anchor gesture, the anchor itself, the visible nav bar and
        // any open menu or dialog all keep touches inside the overlay before anything can go to
        // the phone.
        if (anchorGestureLocked && controlAnchor != null) {
            return super.dispatchTouchEvent(event);
        }
        if (isInside(controlAnchor, event)) {
            return super.dispatchTouchEvent(event);
        }
        // 点导航条 → 交给导航按钮处理, 不转发到手机
        if (navBar != null && navBar.getVisibility() == View.VISIBLE
                && isInside(navBar, event)) {
            pokeNavBar();
            return super.dispatchTouchEvent(event);
        }
        // 控制菜单或输入弹层展开时 → 窗内点击都归浮层, 不转发到手机
        if (controlsVisible) {
            return super.dispatchTouchEvent(event);
        }
        // Touches in the panel go to the launcher in launcher mode. Otherwise they are mapped
        // against videoHost's content rectangle and sent to the session.
        if (isInside(floatingPanel, event) && session != null) {
            // 启动器模式 → 触摸交给启动器浮层
            if (launcherMode) {
                return super.dispatchTouchEvent(event);
            }
            MotionEvent local = obtainLocalEvent(event, videoHost);
            if (local != null) {
                try {
                    Rect renderRect = getVideoContentRect();
                    if (session.handleTouchEvent(local,
                            renderRect.left, renderRect.top,
                            Math.max(1, renderRect.width()),
                            Math.max(1, renderRect.height()))) {
                        pokeNavBar();
                        return true;
                    }
                } finally {
                    local.recycle();
                }
            }
        }
        // Touches outside the panel, or touches the session does not handle, are not consumed and
        // not passed to any child.
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Discovery starts while attached, and ensureStartupTarget re-runs before the one
        // auto-connect attempt.
        if (wirelessDiscovery != null) wirelessDiscovery.start();
        ensureStartupTarget();
        requestAutoConnectIfReady();
    }

    @Override
    public void onDetachedFromWindow() {
        // The flag is cleared so the next attachment can auto-connect again. Discovery stops and
        // the surface is detached before super finishes detaching.
        startupConnectIssued = false;
        dismissControlPopup();
        if (wirelessDiscovery != null) wirelessDiscovery.stop();
        releaseVideoSurface(true);
        super.onDetachedFromWindow();
    }

    public void releaseOverlay() {
        startupConnectIssued = false;
        // Clearing the window references first makes later updateWindowPosition and
        // setWindowFocusable calls do nothing. The window state is saved after the session is
        // released.
        windowManager = null;
        windowLayoutParams = null;
        dismissControlPopup();
        if (wirelessDiscovery != null) wirelessDiscovery.stop();
        if (session != null) session.release();
        persistWindowState();
        releaseVideoSurface(false);
    }

    /**
     * These are the last mode and display id sent to the session. handleWirelessDiscovery and
     * reapplyVirtualDisplayMode compare against them to decide whether to reconnect. The id starts
     * at -1.
     */
    private boolean appliedVirtualDisplayMode;
    private int appliedDisplayId = -1;
    private boolean manualVdOverride;   // 用户显式选过投屏模式 (持久化, 跨悬浮窗重建)
    /**
     * The manual mode lock has its own preferences file, separate from the window state and the
     * nav scale.
     */
    private static final String VD_PREFS = "xiaoxue_car_vd_prefs";
    private static final String KEY_VD_OVERRIDE = "vd_override";
    private static final String KEY_VD_MODE = "vd_mode";

    /** 恢复上次用户手动锁定的虚拟屏模式, 启动时立即 applyVirtualDisplayMode,避免被探测覆盖. */
    private void loadManualVdOverride() {
        try {
            android.content.SharedPreferences sp = getContext().getSharedPreferences(VD_PREFS, Context.MODE_PRIVATE);
            manualVdOverride = sp.getBoolean(KEY_VD_OVERRIDE, false);
            boolean savedVdm = sp.getBoolean(KEY_VD_MODE, false);
            // The saved mode is applied only when the lock is set. The constructor creates the
            // session before calling this, so the session is not null here.
            if (manualVdOverride && session != null) {
                applyVirtualDisplayMode(savedVdm);
                CrashLogger.info(TAG, "恢复手动虚拟屏锁定: mode=" + savedVdm);
            }
        } catch (Throwable t) {
            CrashLogger.log(TAG + ".loadManualVd", t);
        }
    }
    /**
     * Set in buildControlMenu and relabeled through refreshVdToggleButton.
     */
    private Button vdToggleButton;

    private void refreshVdToggleButton() {
        if (vdToggleButton != null) vdToggleButton.setText(vdToggleLabel());
    }

    /**
     * There are three labels: virtual display with the lock, virtual display without it, and
     * mirroring. Mirroring shows the same text whether or not it is locked.
     */
    private String vdToggleLabel() {
        if (virtualDisplayMode) {
            return manualVdOverride
                    ? "投屏模式：虚拟屏（已锁定）· 点此切主屏"
                    : "投屏模式：虚拟屏 · 点此切主屏";
        }
        return "投屏模式：主屏 · 点此切虚拟屏";
    }
}
