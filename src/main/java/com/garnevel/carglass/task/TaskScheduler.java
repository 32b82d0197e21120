/*
 * Keeps a single repeating AlarmManager alarm that fires every minute and broadcasts ACTION_TICK
 * to TaskTickReceiver. ensureScheduled arms it once per process, guarded by the static sArmed
 * flag. reschedule re-arms it unconditionally. Both go through the synchronized arm, which builds
 * the same PendingIntent each time.
 */
package com.garnevel.carglass.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garnevel.carglass.util.CrashLog;

/**
 * 计划任务分钟打点 —— 一个 AlarmManager 周期分钟打点，
 * 广播发给 TaskTickReceiver。
 */
public final class TaskScheduler {

    /**
     * The request code, together with the intent's action and class, identifies the PendingIntent.
     * Keeping it fixed makes each setRepeating replace the previous alarm instead of adding a
     * second one.
     */
    private static final int REQUEST_CODE = 31324;
    private static final long INTERVAL = 60_000L;

    public static final String ACTION_TICK = "com.garnevel.carglass.task.TICK";

    /** 是否已挂过周期 alarm —— 幂等保护 */
    private static boolean sArmed = false;

    private TaskScheduler() {}

    /**
     * 挂上周期分钟打点。幂等：已挂就跳过。
     * <p>
     * 解析式：
     * <pre>
     *   AlarmManager.setRepeating(
     *       AlarmManager.RTC_WAKEUP,
     *       System.currentTimeMillis() + INTERVAL,
     *       INTERVAL,
     *       PendingIntent.getBroadcast(ctx, REQUEST_CODE, tick, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE)
     *   );
     * </pre>
     */
    public static void ensureScheduled(Context ctx) {
        arm(ctx, false);
    }

    /**
     * Synchronized, so concurrent callers cannot both pass the sArmed check. sArmed is static and
     * starts false in each new process, so the first ensureScheduled after a restart arms again.
     */
    private static synchronized void arm(Context ctx, boolean force) {
        if (ctx == null) return;
        if (!force && sArmed) return;
        try {
            // Uses the application context so the PendingIntent and service lookup are not tied to
            // a short-lived caller context.
            Context app = ctx.getApplicationContext();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = pending(app);
            // setRepeating 对同 PendingIntent 重复设置会覆盖（不会叠加）
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + INTERVAL,
                    INTERVAL,
                    pi);
            // The flag is set only after setRepeating returns. A failure resets it to false, so
            // the next ensureScheduled tries again.
            sArmed = true;
            CrashLog.step("计划任务分钟打点已挂上");
        } catch (Throwable t) {
            // 任何一步抛错都不向调用方传播，只记日志
            CrashLog.step("计划任务定时打点设置失败（定时任务将不会触发）：" + t);
            sArmed = false;
        }
    }

    /** 重新挂 —— 不管是否已挂，强制重设 alarm。 */
    public static void reschedule(Context ctx) {
        // Ignores sArmed, which makes it the way to restart the one-minute cadence from now.
        arm(ctx, true);
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent with the same identity. FLAG_IMMUTABLE
     * keeps receivers from altering the intent.
     */
    private static PendingIntent pending(Context ctx) {
        Intent tick = new Intent(ACTION_TICK);
        tick.setClass(ctx, TaskTickReceiver.class);
        return PendingIntent.getBroadcast(
                ctx,
                REQUEST_CODE,
                tick,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
