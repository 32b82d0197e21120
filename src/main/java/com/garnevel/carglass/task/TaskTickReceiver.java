/*
 * Routes two broadcasts: the scheduler's minute tick becomes an alarm trigger for TaskEngine, and
 * boot completion re-arms that tick.
 */
package com.garnevel.carglass.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 计划任务分钟打点的接收者：{@link TaskScheduler#ACTION_TICK} 交给 {@link TaskEngine} 作定时触发；
 * 开机完成（闹钟随重启清空）后重新挂上分钟打点。
 */
public class TaskTickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither branch, so the broadcast is
        // ignored.
        String a = intent == null ? null : intent.getAction();
        if (TaskScheduler.ACTION_TICK.equals(a)) {
            TaskEngine.get(context).onTrigger(TaskItem.TRIGGER_ALARM, -1);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(a)) {
            TaskScheduler.ensureScheduled(context);
        }
    }
}
