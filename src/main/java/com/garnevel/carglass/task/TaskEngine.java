/*
 * Runs stored scheduled tasks when a desktop-launch, timed or condition trigger arrives. onTrigger
 * posts schedule onto one background HandlerThread. schedule reloads the tasks, keeps the matching
 * enabled ones, orders them by delay and applies the cooldown, one-shot and relaunch checks. It
 * then posts execute after each task's delay on the same thread, and execute hands the task to
 * TaskExecutor and stores the result through TaskStore. Because schedule and execute both run on
 * that thread, the cooldown, one-shot and launch-time maps are only touched there.
 */
package com.garnevel.carglass.task;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.garnevel.carglass.util.CrashLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 计划任务引擎（单例）。
 *
 * <p>触发入口把调度投递到专用 {@link HandlerThread}；命中的任务按 {@code delaySec} 升序、
 * 各自延时 {@code delaySec} 秒后执行。
 *
 * <ul>
 *   <li><b>桌面启动</b>：同一任务 3s 内不重复执行；目标应用刚被本引擎拉起或仍在运行时跳过；</li>
 *   <li><b>定时</b>：仅在当前分钟等于设定分钟且重复掩码含今天时命中；</li>
 *   <li><b>条件</b>：条件值一致时命中；</li>
 *   <li><b>单次</b>：本次开机已执行过则跳过。</li>
 * </ul>
 */
public final class TaskEngine {

    /**
     * Created lazily by get; nothing here quits its thread, so it lives as long as the process.
     */
    private static TaskEngine sInstance;

    private final Context mApp;
    private final HandlerThread mThread;
    private final Handler mHandler;

    /** taskId → 上次安排执行的时刻（ms），用于冷却。 */
    private final Map<String, Long> mLastRun = new HashMap<>();
    /** 本次开机已执行过的单次任务 id。 */
    private final Set<String> mRanThisBoot = new HashSet<>();
    /** 目标应用包名 → 上次被本引擎成功拉起的时刻（ms）。 */
    private final Map<String, Long> mLaunchedAt = new HashMap<>();

    /** 桌面启动触发的冷却时长。 */
    private static final long COOLDOWN_MS = 3_000L;
    /** 拉起保护窗：距上次拉起不足该时长时，桌面启动触发不再重复拉起。 */
    private static final long RELAUNCH_GUARD_MS = 60_000L;

    /**
     * The thread must be started before getLooper is used to build the Handler.
     */
    private TaskEngine(Context app) {
        mApp = app;
        mThread = new HandlerThread("task-sched");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Synchronized so that concurrent first calls create a single engine. The first caller's
     * application context is kept, and later ctx arguments are ignored.
     */
    public static synchronized TaskEngine get(Context ctx) {
        if (sInstance == null) sInstance = new TaskEngine(ctx.getApplicationContext());
        return sInstance;
    }

    /**
     * Automatic trigger, so the cooldown and one-shot bookkeeping apply.
     */
    public void onTrigger(final int triggerType, final int cond) { onTrigger(triggerType, cond, false); }

    /**
     * @param manual 是否手动「立即执行」：手动触发跳过冷却与单次任务护栏，
     *               也不写入 lastRun / mRanThisBoot。
     */
    public void onTrigger(final int triggerType, final int cond, final boolean manual) {
        // Moves schedule and all its state updates onto the task-sched thread. A throwing schedule
        // is logged instead of escaping into that thread's looper.
        mHandler.post(new Runnable() { @Override public void run() {
            try {
                schedule(triggerType, cond, manual);
            } catch (Throwable t) {
                CrashLog.step("计划任务调度失败：" + t);
            }
        }});
    }

    // ================ 内部 ================

    private static int minuteOfDayNow() {
        Calendar now = Calendar.getInstance();
        // Minute of the day; 08:30 gives 8*60+30 = 510.
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** 重复掩码判定：bit0=周日 … bit6=周六；{@code repeat=0} 表示不限星期。 */
    private static boolean repeatHitToday(int repeat) {
        if (repeat == 0) return true;
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK is 1 for Sunday, so dow 0..6 lines up with the bits. For example, repeat 62
        // (bits 1–5, Monday to Friday) on a Saturday tests bit 6, finds it clear and returns
        // false.
        int dow = now.get(Calendar.DAY_OF_WEEK) - 1;
        return !(dow >= 0 && dow <= 6 && (repeat & (1 << dow)) == 0);
    }

    /** @param triggerType 0 = 桌面启动，1 = 定时，2 = 条件 */
    private void schedule(final int triggerType, final int cond, final boolean manual) {
        final int nowMin = minuteOfDayNow();
        // Tasks are reloaded on every trigger, so edits take effect from the next trigger.
        final List<TaskItem> items = TaskStore.loadSync(mApp);
        final List<TaskItem> hits = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < items.size(); i++) {
            TaskItem t = items.get(i);
            // total counts non-null tasks and is used only in the log line.
            if (t == null) continue; total++;
            if (!t.enabled || t.trigger != triggerType) continue;
            // Condition triggers must match the task's cond exactly; other trigger types ignore
            // cond.
            if (triggerType == 2 && t.cond != cond) continue;
            // alarmAt is cut to whole minutes and compared with the minute of day, so an alarmAt
            // of 30,600,000 ms matches 510 (08:30). The trigger has to arrive within that minute.
            if (triggerType == 1) {
                // 定时：当前分钟等于设定分钟且重复掩码含今天才命中
                if (t.alarmAt / 60000L != nowMin) continue;
                if (!repeatHitToday(t.alarmRepeat)) continue;
            }
            hits.add(t);
        }
        CrashLog.step("计划任务触发 | 类型=" + triggerName(triggerType) + " 条件=" + cond
                + " 启用中=" + countEnabled(items) + " 共 " + total + " 条 | 命中 " + hits.size() + " 条");
        if (hits.isEmpty()) return;
        // Sorts by ascending delaySec, and equal delays keep their stored order because the sort
        // is stable.
        Collections.sort(hits, new Comparator<TaskItem>() {
            @Override public int compare(TaskItem a, TaskItem b) {
                return a.delaySec - b.delaySec;
            }
        });
        // One timestamp serves the whole batch, so every hit is checked against and recorded with
        // the same time.
        final long now = System.currentTimeMillis();
        for (int i = 0; i < hits.size(); i++) {
            final TaskItem t = hits.get(i);
            String skip = skipReason(t, triggerType, now, manual);
            if (skip != null) {
                CrashLog.step("计划任务跳过 | " + t.summary() + " | " + skip);
                continue;
            }
            // One-shot tasks are held back only by the in-memory set, which starts empty for each
            // engine instance.
            if (t.oneShot && !manual && mRanThisBoot.contains(t.id)) {
                CrashLog.step("计划任务跳过 | " + t.summary() + " | 单次任务本次开机已执行过");
                continue;
            }
            // For desktop-launch triggers only. The task is skipped if execute launched its target
            // within 60 s (actions 0 and 3), or, for action 0, if the target is among the running
            // tasks.
            if (triggerType == 0 && (justLaunched(t) || launchStillAlive(t))) {
                CrashLog.step("计划任务跳过 | " + t.summary()
                        + " | 目标应用刚由本任务拉起/仍在运行（用户已返回桌面，不再重复拉起）");
                continue;
            }
            // Bookkeeping is written when the task is scheduled, not when it runs, so a delayed or
            // failing task still starts the cooldown. Two desktop triggers 2 s apart therefore
            // schedule the task once.
            if ((triggerType == 1 || triggerType == 0) && !manual) mLastRun.put(t.id, now);
            if (t.oneShot && !manual) mRanThisBoot.add(t.id);
            // The delay is in seconds: delaySec 5 runs after 5000 ms, and 0 runs as soon as the
            // thread is free.
            mHandler.postDelayed(new Runnable() { @Override public void run() {
                execute(t);
            }}, t.delaySec * 1000L);
        }
    }

    /** 自动的桌面启动触发：同一任务冷却期内刚安排过则跳过。 */
    private String skipReason(TaskItem t, int triggerType, long now, boolean manual) {
        // Only automatic desktop-launch triggers are cooled down, against the times earlier
        // schedule calls stored in mLastRun.
        if (!manual && triggerType == 0) {
            Long last = mLastRun.get(t.id);
            if (last != null && now - last < COOLDOWN_MS) return "冷却中（" + (now - last) + "ms 前刚跑过）";
        }
        return null;
    }

    /** 目标应用是否在当前运行任务的根 Activity 中。 */
    private static boolean isAppRunning(Context ctx, String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;
            // Checks at most 64 running tasks and matches on each one's base activity package; any
            // exception counts as not running.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(64);
            if (tasks != null) {
                for (int i = 0; i < tasks.size(); i++) {
                    ActivityManager.RunningTaskInfo t = tasks.get(i);
                    if (t.baseActivity != null && pkg.equals(t.baseActivity.getPackageName())) return true;
                }
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /** 该任务（动作 0 / 3）的目标应用是否在保护窗内刚被本引擎拉起。 */
    private boolean justLaunched(TaskItem t) {
        if (t == null || t.payA == null || t.payA.length() == 0) return false;
        int type = t.action;
        if (type != 0 && type != 3) return false;
        Long at = mLaunchedAt.get(t.payA);
        if (at == null) return false;
        // A launch 45 s ago gives 45000 < 60000, so true; after 60 s it is false.
        return System.currentTimeMillis() - at < RELAUNCH_GUARD_MS;
    }

    /** 动作 0 的目标应用此刻是否仍在运行。 */
    private boolean launchStillAlive(TaskItem t) {
        if (t == null || t.action != 0) return false;
        return isAppRunning(mApp, t.payA);
    }

    private void execute(TaskItem item) {
        String err = null;
        try {
            // Exceptions from TaskExecutor become error text, so the result is still logged and
            // stored.
            err = TaskExecutor.run(mApp, item);
        } catch (Throwable t) {
            err = "执行异常：" + t;
        }
        // 成功拉起目标应用（动作 0 / 3）时记下时刻，供 justLaunched 判断
        if (err == null && item.payA != null && item.payA.length() > 0
                && (item.action == 0 || item.action == 3)) {
            mLaunchedAt.put(item.payA, System.currentTimeMillis());
        }
        CrashLog.step("计划任务执行 | " + item.summary() + " | " + (err == null ? "成功" : err));
        // The result is stored asynchronously; a null err means success.
        TaskStore.markResultAsync(mApp, item.id, err);
    }

    private static int countEnabled(List<TaskItem> items) {
        // Counts enabled, non-null tasks for the trigger log.
        int n = 0; for (int i = 0; i < items.size(); i++) if (items.get(i) != null && items.get(i).enabled) n++; return n;
    }

    /**
     * Log label for trigger types 0 to 2; any other value is logged as unknown.
     */
    private static String triggerName(int t) {
        switch (t) {
            case 0: return "桌面启动";
            case 1: return "定时";
            case 2: return "条件";
            default: return "未知";
        }
    }
}
