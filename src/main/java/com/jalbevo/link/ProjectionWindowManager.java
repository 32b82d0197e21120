/*
 * Owns the floating phone-app windows on the desktop, at most three at a time. createWindow builds
 * each view tree in buildWindow and adds it to the container on the main thread. onStage,
 * onStatusHint, onVideoSize and onFirstFrame update the status text and size as the session
 * reports progress. VideoHost passes surface changes to the window's session. The windows list is
 * guarded by this object's monitor, and snapshot copies it so callers can iterate without holding
 * the lock. View work goes through runOnUi. sizeFor, place and areaHeight keep every window inside
 * the container and above the task bar.
 */
package com.jalbevo.link;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面上的手机应用悬浮窗：每个窗口一路 ScrcpyCarSession，标题栏带画质、文字输入、
 * 最小化与关闭按钮；画面上的触摸与窗口获得焦点时的按键都转给该窗口的会话。
 * 窗口是桌面容器里的子 View，位置避开任务栏。所有视图操作都在主线程执行。
 */
final class ProjectionWindowManager {

    /** 宿主（ProjectionController）接收窗口事件并提供画质档位。 */
    interface WindowHost {
        void onWindowMinimized(ProjectionWindow window);

        void onWindowClosed(ProjectionWindow window);

        String getVideoQualityLabel();

        String cycleVideoQuality(ProjectionWindow window);
    }

    /** 一个投屏窗口。session 由 ProjectionController 绑定与释放。 */
    static final class ProjectionWindow {
        final String pkg;
        final String label;
        /**
         * Bound and released from other threads while touch, key and surface handlers read it, so
         * each reader copies it into a local before the null check.
         */
        volatile ScrcpyCarSession session;
        View root;
        VideoHost videoHost;
        TextView statusView;
        Button qualityButton;
        LinearLayout inputBar;
        EditText inputText;
        boolean minimized;
        /**
         * Set by onFirstFrame. After that, onStage is ignored and onStatusHint hides its text
         * after 4 seconds.
         */
        boolean firstFrame;

        ProjectionWindow(String pkg, String label) {
            this.pkg = pkg;
            this.label = label;
        }
    }

    /** 窗口的视频面：保存当前 Surface，就绪时运行 onReady（ProjectionController 把会话接上去）。 */
    static final class VideoHost implements ScrcpyVideoHost.Callback {
        final ProjectionWindow window;
        Runnable onReady;
        /**
         * Written by the surface callbacks. It is volatile so that readers of currentSurface and
         * fireIfReady see the latest value.
         */
        private volatile Surface surface;

        VideoHost(ProjectionWindow window) {
            this.window = window;
        }

        Surface currentSurface() {
            return surface;
        }

        /** 已有有效 surface 时立即运行 onReady；否则等 onSurfaceReady。 */
        void fireIfReady() {
            // Each field is read once into a local so that the check and the run use the same pair
            // of values.
            Surface s = surface;
            Runnable r = onReady;
            if (r != null && s != null && s.isValid()) r.run();
        }

        @Override
        public void onSurfaceReady(Surface s, int width, int height) {
            surface = s;
            ScrcpyCarSession session = window.session;
            // The session learns the new size before fireIfReady runs onReady.
            if (session != null) session.updateDisplaySize(width, height);
            fireIfReady();
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            ScrcpyCarSession session = window.session;
            if (session != null) session.updateDisplaySize(width, height);
        }

        @Override
        public void onSurfaceDestroyed() {
            // Cleared first so that a later fireIfReady finds no surface and does not run against
            // a destroyed one.
            surface = null;
            ScrcpyCarSession session = window.session;
            if (session != null) session.detachSurface();
        }
    }

    private static final int MAX_WINDOWS = 3;
    private static final int TITLE_DP = 40;
    /**
     * Reported through getLastError when the window limit is hit; the other failure codes come
     * from ProjectionController.
     */
    private static final int ERR_LIMIT = 1;
    /** 虚拟屏默认 1920x824，首帧尺寸到来前按此比例建窗。 */
    private static final float DEFAULT_ASPECT = 1920f / 824f;

    private final Context context;
    private final ViewGroup desktopContainer;
    private final WindowHost host;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Guarded by this object's monitor. It is kept in creation order, not stacking order;
     * topWindow reads the stacking from the container's child indexes.
     */
    private final List<ProjectionWindow> windows = new ArrayList<ProjectionWindow>();
    private View dockView;
    private int dockKeepOutPx;
    /**
     * Written by createWindow without the lock and reset to 0 and "" after a successful create.
     */
    private int lastError;
    private String lastErrorDetail = "";

    ProjectionWindowManager(Context appCtx, ViewGroup desktopContainer, WindowHost host) {
        this.context = appCtx;
        this.desktopContainer = desktopContainer;
        this.host = host;
    }

    static int maxWindows() {
        return MAX_WINDOWS;
    }

    void setDockView(View dock) {
        dockView = dock;
    }

    void setDockKeepOutPx(int px) {
        // Negative values clamp to 0. Every window is then placed again at its current spot so the
        // new bound takes effect.
        dockKeepOutPx = Math.max(0, px);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                for (ProjectionWindow w : snapshot()) place(w, w.root.getX(), w.root.getY());
            }
        });
    }

    synchronized int windowCount() {
        return windows.size();
    }

    synchronized boolean canOpenMore() {
        return windows.size() < MAX_WINDOWS;
    }

    int getLastError() {
        return lastError;
    }

    String getLastErrorDetail() {
        return lastErrorDetail;
    }

    /** 最上层的未最小化窗口；没有则 null。 */
    synchronized ProjectionWindow topWindow() {
        ProjectionWindow top = null;
        ViewGroup c = container();
        for (ProjectionWindow w : windows) {
            if (w.minimized) continue;
            // A higher child index is drawn above, so it wins. With no container the condition is
            // always true, and the last non-minimized window in the list is returned.
            if (top == null || c == null || c.indexOfChild(w.root) > c.indexOfChild(top.root)) top = w;
        }
        return top;
    }

    synchronized ProjectionWindow findByPkg(String pkg) {
        for (ProjectionWindow w : windows) {
            if (TextUtils.equals(w.pkg, pkg)) return w;
        }
        return null;
    }

    /** 同一应用且会话仍在的窗口（可直接还原复用）。 */
    synchronized ProjectionWindow findUsableByPkg(String pkg) {
        ProjectionWindow w = findByPkg(pkg);
        return w != null && w.session != null ? w : null;
    }

    boolean isTextInputVisible() {
        for (ProjectionWindow w : snapshot()) {
            if (w.inputBar.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    void dismissTextInput() {
        for (ProjectionWindow w : snapshot()) showTextInput(w, false);
    }

    void reorderToFront(final ProjectionWindow win) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                win.root.bringToFront();
                // Focus on the root routes key events into its dispatchKeyEvent, which forwards
                // them to the session.
                win.root.requestFocus();
            }
        });
    }

    void restore(final ProjectionWindow win) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                win.minimized = false;
                win.root.setVisibility(View.VISIBLE);
                // Undoes the pauseVideo done in minimize.
                if (win.session != null) win.session.resumeVideo();
                win.root.bringToFront();
            }
        });
    }

    /**
     * 建窗并加到桌面容器；超出上限或没有容器时返回 null，原因见 getLastError。
     * 可在任意线程调用，加入容器的动作总在主线程执行。
     */
    ProjectionWindow createWindow(String pkg, String label) {
        final ViewGroup c = container();
        if (!canOpenMore()) {
            return fail(ERR_LIMIT, "并发上限 " + MAX_WINDOWS);
        }
        if (c == null) {
            return fail(ProjectionController.FAIL_NO_CONTAINER, "桌面容器未就绪");
        }
        final ProjectionWindow win = new ProjectionWindow(pkg, label);
        try {
            buildWindow(win);
        } catch (Throwable t) {
            return fail(ProjectionController.FAIL_ADD_VIEW, "建窗失败：" + t);
        }
        synchronized (this) {
            windows.add(win);
        }
        // Each new window is offset 32 dp further than the last. At density 2, the second window
        // gets cascade 64 px and is placed at 48 + 64 = 112 px on both axes.
        final int cascade = dp(32) * (windowCount() - 1);
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The size is computed on the main thread, when the container's measured width and
                // height are available.
                int[] size = defaultSize(c);
                c.addView(win.root, new ViewGroup.LayoutParams(size[0], size[1]));
                place(win, dp(24) + cascade, dp(24) + cascade);
                win.root.requestFocus();
            }
        });
        lastError = 0;
        lastErrorDetail = "";
        return win;
    }

    void onStage(final ProjectionWindow win, final String stage) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // After the first frame, stage text would cover the picture, so it is dropped, as
                // is empty text.
                if (win.firstFrame || TextUtils.isEmpty(stage)) return;
                win.statusView.setText(stage);
                win.statusView.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 提示一律显示；已出画面时 4 秒后自动收起。 */
    void onStatusHint(final ProjectionWindow win, final String hint) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(hint)) return;
                win.statusView.setText(hint);
                win.statusView.setVisibility(View.VISIBLE);
                if (win.firstFrame) {
                    // Pending hides use win as their token; removing them first makes each new
                    // hint restart the full 4-second timer.
                    ui.removeCallbacksAndMessages(win);
                    ui.postAtTime(new Runnable() {
                        @Override
                        public void run() { win.statusView.setVisibility(View.GONE); }
                    }, win, SystemClock.uptimeMillis() + 4000);
                }
            }
        });
    }

    /** 视频尺寸变了：保持窗口宽度，按画面比例调整高度，使触摸坐标与画面一一对应。 */
    void onVideoSize(final ProjectionWindow win, final int width, final int height) {
        // A zero or negative dimension would give a division by zero or a meaningless ratio, so it
        // is ignored.
        if (width <= 0 || height <= 0) return;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = win.root.getLayoutParams();
                if (lp == null) return;
                // Keeps the current outer width and recomputes the height from the video ratio;
                // sizeFor may still shrink both if the height does not fit.
                int[] size = sizeFor(container(), lp.width, width / (float) height);
                lp.width = size[0];
                lp.height = size[1];
                win.root.setLayoutParams(lp);
                // Clamps the position again, because a taller window may now reach past the bottom
                // edge.
                place(win, win.root.getX(), win.root.getY());
            }
        });
    }

    void onFirstFrame(final ProjectionWindow win) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                win.firstFrame = true;
                win.statusView.setVisibility(View.GONE);
            }
        });
    }

    void close(final ProjectionWindow win) {
        synchronized (this) {
            // remove returns false for a window that is already closed, so a second close does
            // nothing.
            if (!windows.remove(win)) return;
        }
        removeView(win);
        // The window is already out of the list, so windowCount() no longer counts it here.
        // Releasing the session joins its worker and sends pkill over adb, so it runs off the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() { host.onWindowClosed(win); }
        }, "proj-window-close").start();
    }

    void closeAll() {
        // Iterates a copy, because close removes entries from the live list.
        for (ProjectionWindow w : snapshot()) close(w);
    }

    // ---- 内部 ----

    private ProjectionWindow fail(int code, String detail) {
        lastError = code;
        lastErrorDetail = detail;
        return null;
    }

    /** ProjectionController 当前的桌面容器（Activity 重建后会换新），没有时用构造时给的。 */
    private ViewGroup container() {
        ProjectionController pc = ProjectionController.peek();
        ViewGroup c = pc != null ? pc.getDesktopContainer() : null;
        // Falls back to the container given at construction when there is no controller or it has
        // no container.
        return c != null ? c : desktopContainer;
    }

    private synchronized List<ProjectionWindow> snapshot() {
        // A copy lets callers iterate without the lock, even while close removes entries.
        return new ArrayList<ProjectionWindow>(windows);
    }

    private void runOnUi(Runnable r) {
        // On the main thread the action runs immediately and synchronously; from any other thread
        // it is queued behind pending UI work.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else ui.post(r);
    }

    private void removeView(final ProjectionWindow win) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The view's actual parent is used instead of container(), because the container
                // may have been replaced since the window was added.
                ViewGroup parent = (ViewGroup) win.root.getParent();
                if (parent != null) parent.removeView(win.root);
            }
        });
    }

    private void buildWindow(final ProjectionWindow win) {
        Context ctx = desktopContext();
        LinearLayout root = new LinearLayout(ctx) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Keys go to the phone unless the text input owns them. Back is left to the
                // activity, whose onBackPressed goes through ProjectionController.handleBackKey.
                ScrcpyCarSession s = win.session;
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK && win.inputBar.getVisibility() != View.VISIBLE
                        && s != null && s.handleKeyEvent(event)) {
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Always returns false so the children still receive the touch; a touch-down only
                // raises and focuses this window.
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    bringToFront();
                    requestFocus();
                }
                return false;
            }
        };
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setBackground(rounded(0xF0101820, dp(12)));
        root.setPadding(dp(4), 0, dp(4), dp(4));
        AndroidCompat.setViewZ(root, 12f, 0f, context.getResources().getDisplayMetrics().density);
        win.root = root;

        // 标题栏
        LinearLayout bar = new LinearLayout(ctx);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(10), 0, 0, 0);
        TextView title = new TextView(ctx);
        title.setText(win.label);
        title.setTextColor(Color.WHITE);
        title.setTextSize(15);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title takes the width left over by weight, and the buttons keep their text width.
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        // The label is read once here; afterwards only the click handler updates the button text.
        win.qualityButton = barButton(bar, host.getVideoQualityLabel(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                win.qualityButton.setText(host.cycleVideoQuality(win));
                // The new profile only applies to a new round, so the session reconnects.
                ScrcpyCarSession s = win.session;
                if (s != null) s.requestWirelessConnect();
            }
        });
        barButton(bar, "⌨", new View.OnClickListener() {
            @Override
            public void onClick(View v) { showTextInput(win, win.inputBar.getVisibility() != View.VISIBLE); }
        });
        barButton(bar, "—", new View.OnClickListener() {
            @Override
            public void onClick(View v) { minimize(win); }
        });
        barButton(bar, "✕", new View.OnClickListener() {
            @Override
            public void onClick(View v) { close(win); }
        });
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(TITLE_DP)));

        // 画面区：视频 + 连接状态
        FrameLayout videoFrame = new FrameLayout(ctx);
        videoFrame.setBackgroundColor(Color.BLACK);
        ScrcpyGlVideoView video = new ScrcpyGlVideoView(ctx);
        video.setCornerRadius(dp(8));
        win.videoHost = new VideoHost(win);
        video.setVideoCallback(win.videoHost);
        video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ScrcpyCarSession s = win.session;
                // The video view's own bounds, from (0, 0) to its width and height, are passed to
                // the session for mapping. The event is consumed only if a session exists and
                // handles it.
                return s != null && s.handleTouchEvent(event, 0, 0, v.getWidth(), v.getHeight());
            }
        });
        video.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                ScrcpyCarSession s = win.session;
                return s != null && s.handleGenericMotionEvent(event, 0, 0, v.getWidth(), v.getHeight());
            }
        });
        videoFrame.addView(video, new FrameLayout.LayoutParams(-1, -1));
        win.statusView = new TextView(ctx);
        win.statusView.setTextColor(0xDDFFFFFF);
        win.statusView.setTextSize(13);
        win.statusView.setGravity(Gravity.CENTER);
        win.statusView.setPadding(dp(12), dp(12), dp(12), dp(12));
        win.statusView.setText("正在连接手机…");
        videoFrame.addView(win.statusView, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // Height 0 with weight 1 makes the picture fill the space between the title bar and the
        // input bar.
        root.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1f));

        // 文字输入条：发到手机剪贴板并粘贴
        win.inputBar = new LinearLayout(ctx);
        win.inputBar.setVisibility(View.GONE);
        win.inputText = new EditText(ctx);
        win.inputText.setSingleLine(true);
        win.inputText.setHint("输入文字发到手机");
        win.inputText.setTextColor(Color.WHITE);
        win.inputBar.addView(win.inputText, new LinearLayout.LayoutParams(0, -2, 1f));
        barButton(win.inputBar, "发送", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = win.inputText.getText().toString();
                ScrcpyCarSession s = win.session;
                // Empty text, or no session yet, does nothing.
                if (text.length() == 0 || s == null) return;
                // Only a successful send clears the field and closes the bar; on failure the text
                // stays so it can be sent again.
                if (s.sendClipboardText(text, true)) {
                    win.inputText.setText("");
                    showTextInput(win, false);
                } else {
                    onStatusHint(win, "发送失败（投屏未连接？）");
                }
            }
        });
        root.addView(win.inputBar, new LinearLayout.LayoutParams(-1, -2));
    }

    /** 桌面容器所在 Activity 的 Context（输入法与主题需要它），没有时用应用 Context。 */
    private Context desktopContext() {
        ViewGroup c = container();
        return c != null ? c.getContext() : context;
    }

    private Button barButton(LinearLayout parent, String text, View.OnClickListener l) {
        Button b = new Button(parent.getContext());
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(14);
        b.setAllCaps(false);
        // Both the TextView and View minimum sizes are zeroed so the button shrinks to its text
        // plus padding.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(10), dp(4), dp(10), dp(4));
        b.setBackground(null);
        b.setOnClickListener(l);
        parent.addView(b, new LinearLayout.LayoutParams(-2, -1));
        return b;
    }

    private void minimize(ProjectionWindow win) {
        // The input bar and keyboard are closed first, so no IME stays open for a hidden window.
        showTextInput(win, false);
        win.minimized = true;
        win.root.setVisibility(View.GONE);
        if (win.session != null) win.session.pauseVideo();
        host.onWindowMinimized(win);
    }

    private void showTextInput(ProjectionWindow win, boolean show) {
        win.inputBar.setVisibility(show ? View.VISIBLE : View.GONE);
        InputMethodManager imm = (InputMethodManager) win.root.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            win.inputText.requestFocus();
            if (imm != null) imm.showSoftInput(win.inputText, 0);
        } else {
            if (imm != null) imm.hideSoftInputFromWindow(win.inputText.getWindowToken(), 0);
            // Focus returns to the root so keys again reach the phone through dispatchKeyEvent.
            win.root.requestFocus();
        }
    }

    /** 默认窗口：容器宽度的 60%，高度按画面比例加标题栏。 */
    private int[] defaultSize(ViewGroup c) {
        // For example, with an area 2000 px wide, the starting width asked for is 1200 px, before
        // sizeFor's limits apply.
        return sizeFor(c, Math.round(areaWidth(c) * 0.6f), DEFAULT_ASPECT);
    }

    /** 窗口外框尺寸：画面区（去掉标题栏与 4dp 边）保持 aspect，高度不超出可用区。 */
    private int[] sizeFor(ViewGroup c, int width, float aspect) {
        // At density 2, width 1200 and aspect 1920/824: h = round(1184 / 2.330) + 88 = 596. If
        // maxH is 500, then h = 500 and w = round(412 × 2.330) + 16 = 976. When maxH is below 160
        // dp, h stays at 160 dp and may extend past the area.
        int maxH = areaHeight(c) - dp(8);
        int w = Math.max(dp(200), width);
        int h = Math.round((w - dp(8)) / aspect) + dp(TITLE_DP + 4);
        if (h > maxH) {
            h = Math.max(dp(160), maxH);
            w = Math.round((h - dp(TITLE_DP + 4)) * aspect) + dp(8);
        }
        return new int[] { w, h };
    }

    /** 把窗口放到 (x, y)，限制在容器内且不压住任务栏。 */
    private void place(ProjectionWindow win, float x, float y) {
        ViewGroup c = container();
        ViewGroup.LayoutParams lp = win.root.getLayoutParams();
        if (lp == null) return;
        // Math.max(0, …) turns negative layout widths such as MATCH_PARENT into 0. For example, an
        // area 1000 wide with a window 600 wide moves x = 800 back to 400.
        int maxX = areaWidth(c) - Math.max(0, lp.width);
        int maxY = areaHeight(c) - Math.max(0, lp.height);
        win.root.setX(Math.max(0, Math.min(x, Math.max(0, maxX))));
        win.root.setY(Math.max(0, Math.min(y, Math.max(0, maxY))));
    }

    private int areaWidth(ViewGroup c) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Before the first layout the container width is 0, so the display width is used instead.
        return c != null && c.getWidth() > 0 ? c.getWidth() : dm.widthPixels;
    }

    /** 容器高度减去任务栏占用（setDockKeepOutPx 与任务栏 View 的位置取大者）。 */
    private int areaHeight(ViewGroup c) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int h = c != null && c.getHeight() > 0 ? c.getHeight() : dm.heightPixels;
        int keepOut = dockKeepOutPx;
        View dock = dockView;
        if (c != null && dock != null && dock.getVisibility() == View.VISIBLE && dock.getHeight() > 0) {
            int[] cl = new int[2];
            int[] dl = new int[2];
            c.getLocationInWindow(cl);
            dock.getLocationInWindow(dl);
            // The dock's top, measured from the container's top, gives the strip it covers. With h
            // = 1000 and the dock 920 px down, keepOut is 80, unless setDockKeepOutPx gave more.
            keepOut = Math.max(keepOut, h - (dl[1] - cl[1]));
        }
        // The result never drops below 160 dp, even when the dock covers more than that.
        return Math.max(dp(160), h - keepOut);
    }

    private int dp(float v) {
        return Math.round(v * context.getResources().getDisplayMetrics().density);
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }
}
