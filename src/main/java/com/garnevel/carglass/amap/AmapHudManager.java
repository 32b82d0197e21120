/*
 * Collects navigation frames handed to post as JSON, parses them into AmapNavData, and keeps the
 * latest frame plus two flags: mLive, which follows the data stream, and mUiConnected, which
 * sticky mode can hold true after a disconnect. post and touch raise both flags at once. A
 * setConnected(false) call only arms a 12 s timer on the main looper, and post, touch,
 * setConnected(true) or resetHard cancel it. Each change reaches the Listener, the LiveListener
 * and an in-package broadcast, and post also forwards the JSON to the AmapIpc server once startIpc
 * has run.
 */
package com.garnevel.carglass.amap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

/**
 * 全局单例：接收到的导航数据统一落到这里。
 * - DISCONNECT_DEBOUNCE: 新数据到达取消pending；否则 12s 无数据 → 断开。
 * - sticky mode: 曾连接过时，防抖断开不改 UI 连接态。
 * - lastJsonModifiedAt: 缓存文件的修改时间。
 */
public final class AmapHudManager {

    public static final String ACTION_AMAP_DATA = "com.garnevel.carglass.action.AMAP_HUD_DATA";
    public static final String ACTION_AMAP_CONN = "com.garnevel.carglass.action.AMAP_CONN";
    public static final String EXTRA_CONNECTED = "connected";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_HARD = "hard";

    public interface Listener {
        void onData(AmapNavData data);
        void onConnectionChanged(boolean connected);
    }

    private static final long DISCONNECT_DEBOUNCE_MS = 12_000;
    private static final String RELAY_CACHE_FILE = "amap_relay_last.json";

    private static AmapHudManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mCtx;
    private Listener mListener;

    private AmapNavData mLast;
    private long mLastReceiveAt;
    private boolean mUiConnected; // UI 显示连接态（sticky + everConnected 决定）
    private volatile boolean mLive; // 数据流真活，不受 sticky 影响
    private boolean mSticky = true;
    private boolean mEverConnected;       // hard reset 清
    private Runnable mPendingDisconnect;

    /** 公开：数据流真活状态变化（不受 sticky） */
    public interface LiveListener { void onLiveChanged(boolean live); }
    private LiveListener mLiveListener;
    public void setLiveListener(LiveListener l) { mLiveListener = l; }

    private AmapIpc.Server mIpcServer;

    /**
     * Creates the instance on the first call; every later call returns that same object, so all
     * state below is shared by every caller.
     */
    public static AmapHudManager get() {
        if (sInstance == null) sInstance = new AmapHudManager();
        return sInstance;
    }

    private AmapHudManager() {}

    public void initContext(Context c) {
        setContext(c);
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to an Activity or Service; null clears it and stops broadcasts.
     */
    private void setContext(Context c) {
        mCtx = c == null ? null : c.getApplicationContext();
    }

    public void setListener(Listener l) { mListener = l; }

    public AmapNavData getLast() { return mLast; }
    public long getLastReceiveAt() { return mLastReceiveAt; }
    public boolean isConnected() { return mUiConnected; }
    public boolean isEverConnected() { return mEverConnected; }
    public boolean isLive() { return mLive; }

    public void setSticky(boolean sticky) { mSticky = sticky; }
    public boolean isSticky() { return mSticky; }

    /**
     * Returns early on an unchanged value, so repeated post calls broadcast and notify the
     * LiveListener only on the false-to-true edge.
     */
    private void setLive(boolean live) {
        if (mLive == live) return;
        mLive = live;
        broadcastConnection(); // 同步 live 标志
        if (mLiveListener != null) mLiveListener.onLiveChanged(mLive);
    }

    private Context ctx() { return mCtx; }

    // ── 数据落盘：Json 走 filesDir ──
    public static void saveLastJson(Context c, String json) {
        if (c == null || json == null) return;
        try {
            File f = new File(c.getFilesDir(), RELAY_CACHE_FILE);
            // Each save replaces the whole file. Write errors are swallowed, so a failed save can
            // leave an empty or partial file.
            try (Writer w = new FileWriter(f)) {
                w.write(json);
            }
        } catch (Throwable ignored) {}
    }

    public static String loadLastJson(Context c) {
        if (c == null) return null;
        try {
            File f = new File(c.getFilesDir(), RELAY_CACHE_FILE);
            if (!f.exists()) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new FileReader(f))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Throwable t) { return null; }
    }

    public static long lastJsonModifiedAt(Context c) {
        if (c == null) return 0;
        try {
            File f = new File(c.getFilesDir(), RELAY_CACHE_FILE);
            return f.exists() ? f.lastModified() : 0;
        } catch (Throwable t) { return 0; }
    }

    /** 收到新数据：更新缓存、状态，通知 Listener 并转发给 IPC 客户端。 */
    public void post(String json) {
        if (json == null || TextUtils.isEmpty(json)) return;
        AmapNavData d = AmapNavData.fromJson(json);
        if (d == null) return;
        // Overwrites the sender's timestamp with the receive time, so isStale and replayIfFresh
        // measure age from arrival here, e.g. a replay only happens within 8 s of receipt.
        d.ts = System.currentTimeMillis();
        mLast = d;
        mLastReceiveAt = System.currentTimeMillis();
        // The pending disconnect is dropped and mEverConnected set before the flags change, so
        // listeners see a connected, live state before onData delivers the frame.
        cancelPendingDisconnect();
        mEverConnected = true;
        setLive(true);
        setConnected(true);
        if (mListener != null) mListener.onData(d);
        // Forwards the original string rather than the parsed object, so IPC clients get exactly
        // the received JSON.
        if (mIpcServer != null) mIpcServer.push(json);
    }

    /** 仅当未陈旧时回放最后一帧 */
    public void replayIfFresh(Context c) {
        if (mLast == null) return;
        if (mLast.isStale(System.currentTimeMillis())) return;
        if (mListener != null) mListener.onData(mLast);
    }

    /** 连接立即生效；断开走 12s 防抖 */
    public void setConnected(boolean connected) {
        if (connected) {
            cancelPendingDisconnect();
            applyConnected(true);
            return;
        }
        // A second disconnect request while one is pending does not restart the timer: calls at 0
        // s and 5 s still disconnect at 12 s unless data arrives first.
        if (mPendingDisconnect != null) return;
        mPendingDisconnect = new Runnable() {
            @Override public void run() {
                // Cleared first so a later setConnected(false) can arm a new timer.
                mPendingDisconnect = null;
                setLive(false); // 12s 无数据 = 真没在导航
                applyConnected(false);
            }
        };
        mHandler.postDelayed(mPendingDisconnect, DISCONNECT_DEBOUNCE_MS);
    }

    /** 外部明确动作：跳过防抖立即生效 */
    public void touch() {
        cancelPendingDisconnect();
        mEverConnected = true;
        setLive(true); // 真活
        applyConnected(true);
    }

    public void resetHard() {
        cancelPendingDisconnect();
        // Cleared before applyConnected so the sticky rule no longer applies and mUiConnected
        // drops to false at once.
        mEverConnected = false;
        setLive(false);
        applyConnected(false);
    }

    private void cancelPendingDisconnect() {
        if (mPendingDisconnect != null) {
            mHandler.removeCallbacks(mPendingDisconnect);
            mPendingDisconnect = null;
        }
    }

    private void applyConnected(boolean connected) {
        // sticky mode：曾连接过时断开不改 uiConnected，只广播当前状态
        if (!connected && mSticky && mEverConnected) {
            // Example: after a frame, then setConnected(false) with sticky on, the timer sets
            // mLive false and this broadcast still carries connected=true with live=false;
            // onConnectionChanged is not called.
            broadcastConnection();
            return;
        }
        // Only a real change of mUiConnected reaches the Listener, so the connected call made by
        // each post is silent after the first.
        if (connected != mUiConnected) {
            mUiConnected = connected;
            broadcastConnection();
            if (mListener != null) mListener.onConnectionChanged(connected);
        }
    }

    /**
     * Sends both flags together, limited to this app's package; without a context from initContext
     * nothing is sent, and any failure is ignored.
     */
    private void broadcastConnection() {
        try {
            Context c = ctx();
            if (c == null) return;
            Intent i = new Intent(ACTION_AMAP_CONN);
            i.putExtra(EXTRA_CONNECTED, mUiConnected);
            i.putExtra(EXTRA_LIVE, mLive);
            i.setPackage(c.getPackageName());
            c.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /**
     * A second call while a server exists does nothing; stopIpc discards the server so a later
     * startIpc creates a fresh one.
     */
    public void startIpc() {
        if (mIpcServer == null) {
            mIpcServer = new AmapIpc.Server();
            mIpcServer.start();
        }
    }

    public void stopIpc() {
        if (mIpcServer != null) { mIpcServer.stop(); mIpcServer = null; }
    }
}
