/*
 * Reads and writes tasks through Prefs on one lazily started background HandlerThread and delivers
 * results on the main thread. Calls post to the same thread, so they run one at a time in the
 * order they were posted, and each read-modify-write finishes before the next begins. After any
 * change, the callback receives the full reloaded list. loadSync is the only method that reads on
 * the caller's thread.
 */
package com.garnevel.carglass.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.garnevel.carglass.util.Prefs;

import java.util.List;

/**
 * 计划任务存取（Prefs.getTasks/getTask/putTask/removeTask）。
 * UI 通过 Callback 拿结果；IO 在后台线程，回调 post 回主线程。
 */
public final class TaskStore {

    /**
     * Bound to the main looper, so every Callback.onLoaded runs on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static HandlerThread sThread;
    private static Handler sHandler;

    private TaskStore() {}

    public interface Callback {
        void onLoaded(List<TaskItem> tasks);
    }

    /**
     * Synchronized, so the first concurrent callers create and start exactly one thread. Its
     * Handler is kept for the life of the process.
     */
    private static synchronized Handler bg() {
        if (sHandler == null) {
            sThread = new HandlerThread("task-store");
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
        return sHandler;
    }

    private static Context app(Context ctx) {
        return ctx.getApplicationContext();
    }

    public static void loadAsync(final Context ctx, final Callback cb) {
        bg().post(new Runnable() {
            @Override public void run() {
                // The list is read even when cb is null; only the main-thread post is skipped.
                final List<TaskItem> tasks = Prefs.getTasks(app(ctx));
                if (cb == null) return;
                UI.post(new Runnable() {
                    @Override public void run() { cb.onLoaded(tasks); }
                });
            }
        });
    }

    /**
     * Reads Prefs directly on the calling thread and bypasses the background queue.
     */
    public static List<TaskItem> loadSync(Context ctx) {
        return Prefs.getTasks(app(ctx));
    }

    public static void putAsync(final Context ctx, final TaskItem t, final Callback cb) {
        bg().post(new Runnable() {
            @Override public void run() {
                Prefs.putTask(app(ctx), t);
                afterChange(ctx, cb);
            }
        });
    }

    public static void removeAsync(final Context ctx, final String id, final Callback cb) {
        bg().post(new Runnable() {
            @Override public void run() {
                Prefs.removeTask(app(ctx), id);
                afterChange(ctx, cb);
            }
        });
    }

    public static void setEnabledAsync(final Context ctx, final String id,
                                       final boolean enabled, final Callback cb) {
        bg().post(new Runnable() {
            @Override public void run() {
                // Load, change and store happen in one background job. A null from getTask means
                // no such id, and then nothing is written, but the callback still gets the
                // reloaded list.
                TaskItem t = Prefs.getTask(app(ctx), id);
                if (t != null) {
                    t.enabled = enabled;
                    Prefs.putTask(app(ctx), t);
                }
                afterChange(ctx, cb);
            }
        });
    }

    /** 执行完一次任务后回写结果 */
    public static void markResultAsync(final Context ctx, final String id,
                                       final String errOrNull) {
        bg().post(new Runnable() {
            @Override public void run() {
                // A missing task is silently skipped. Unlike the other writers, this method takes
                // no callback.
                TaskItem t = Prefs.getTask(app(ctx), id);
                if (t == null) return;
                // The stored lastRun is the time of this write-back, not the moment the action
                // began.
                t.lastRun = System.currentTimeMillis();
                t.lastErr = (errOrNull == null) ? "" : errOrNull;
                Prefs.putTask(app(ctx), t);
            }
        });
    }

    /**
     * Called on the background thread right after a write, so the list it reads already contains
     * that change.
     */
    private static void afterChange(Context ctx, final Callback cb) {
        if (cb == null) return;
        final List<TaskItem> tasks = Prefs.getTasks(app(ctx));
        UI.post(new Runnable() {
            @Override public void run() { cb.onLoaded(tasks); }
        });
    }
}
