/*
 * Checks task triggers end to end. Tasks are stored through Prefs or created by tapping through
 * SettingsActivity, then the trigger is raised as Android would: by firing the scheduled alarm's
 * PendingIntent, by creating MainActivity, or by sending a broadcast. Outcomes are read back from
 * the activities Robolectric recorded as started, from the stored tasks, or from the desktop
 * state. Before each test, reflection clears TaskEngine's singleton and TaskScheduler's armed
 * flag. Because the engine works on its own HandlerThread, results are awaited with `waitFor`.
 */
package com.garnevel.carglass.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garnevel.carglass.MainActivity;
import com.garnevel.carglass.Finger;
import com.garnevel.carglass.SettingsActivity;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.WallpaperView;
import com.jalbevo.link.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Task triggers as Android raises them: the minute alarm, desktop start and system broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class TaskTriggerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Accumulates packages across `count` calls, because `getNextStartedActivity` hands out each
     * recorded intent only once.
     */
    private final List<String> started = new ArrayList<String>();

    /** The engine and the armed flag are per process; each test is a fresh process here. */
    @Before
    public void freshProcess() throws Exception {
        // Private static fields reached by name; renaming them in TaskEngine or TaskScheduler
        // breaks every test here.
        Field engine = TaskEngine.class.getDeclaredField("sInstance");
        engine.setAccessible(true);
        TaskEngine old = (TaskEngine) engine.get(null);
        if (old != null) {
            // The previous engine's thread is quit so it stops handling work for a test that has
            // ended.
            Field thread = TaskEngine.class.getDeclaredField("mThread");
            thread.setAccessible(true);
            ((HandlerThread) thread.get(old)).quit();
        }
        engine.set(null, null);
        Field armed = TaskScheduler.class.getDeclaredField("sArmed");
        armed.setAccessible(true);
        // Cleared so the next start arms the tick again and schedules a fresh alarm this test can
        // see.
        armed.set(null, false);
    }

    private void install(String pkg) {
        // Registers `pkg.Main` with a MAIN/LAUNCHER filter, so the package manager reports a
        // launcher activity for `pkg`.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /**
     * `payA` holds a package for launch tasks and a desktop argument (a theme index, "next") for
     * desktop tasks; tasks made here run with no delay and repeat.
     */
    private static TaskItem task(int trigger, int cond, String pkg) {
        TaskItem t = new TaskItem();
        t.trigger = trigger;
        t.cond = cond;
        t.payA = pkg;
        t.delaySec = 0;
        t.oneShot = false;
        return t;
    }

    /** Packages of the activities started so far (Robolectric's record, drained into a list). */
    private int count(String pkg) {
        // Drains every start recorded since the last call.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) started.add(i.getComponent().getPackageName());
        }
        int n = 0;
        for (String p : started) if (p.equals(pkg)) n++;
        return n;
    }

    private static void waitFor(Callable<Boolean> ok) throws Exception {
        // Up to 100 rounds of a 50 ms sleep plus 50 ms of main-looper time, then a final
        // assertion, so a timeout fails the test.
        for (int i = 0; i < 100 && !ok.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(ok.call());
    }

    private static <T extends View> T view(View v, Class<T> type, String text) {
        // A null `text` matches the first view of `type`, and "" matches an empty one; the cast
        // assumes `type` is a TextView kind.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = view(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void click(Activity a, String text) throws Exception {
        // Waits until a view with that text exists, since a page's content may only appear after
        // looper work.
        waitFor(() -> view(a.getWindow().getDecorView(), TextView.class, text) != null);
        Finger.tap(view(a.getWindow().getDecorView(), TextView.class, text));
    }

    @Test
    public void aTaskMadeInTheSettingsForThisMinuteOpensItsAppAtTheNextTick() throws Exception {
        while (Calendar.getInstance().get(Calendar.SECOND) >= 50) Thread.sleep(200);
        install("com.example.nav");
        install("com.example.later");
        install("com.example.off");
        // Minutes since midnight; at 14:07 this is 14*60+7 = 847.
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        TaskItem later = task(TaskItem.TRIGGER_ALARM, 0, "com.example.later");
        // The next minute in ms from midnight; `% 1440` wraps 23:59 to 0.
        later.alarmAt = (now + 1) % 1440 * 60000L;
        TaskItem otherDays = task(TaskItem.TRIGGER_ALARM, 0, "com.example.off");
        otherDays.alarmAt = now * 60000L;
        // One bit per weekday, with bit 0 for Sunday (DAY_OF_WEEK 1). Every day but today is set,
        // so the time matches but the day does not; on Monday this is 0x7F & ~0x02 = 0x7D.
        otherDays.alarmRepeat = 0x7F & ~(1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        Prefs.putTask(app, later);
        Prefs.putTask(app, otherDays);

        Robolectric.buildActivity(MainActivity.class).setup();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "定时任务");
        click(settings, "添加任务");
        click(settings, "定时");
        // The only empty field on the new task page receives the package.
        view(settings.getWindow().getDecorView(), EditText.class, "").setText("com.example.nav");
        click(settings, "保存");
        waitFor(() -> Prefs.getTasks(app).size() == 3);
        // The new task is appended after the two stored earlier.
        assertEquals("com.example.nav", Prefs.getTasks(app).get(2).payA);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The armed tick repeats every 60 s.
        assertEquals(60_000L, alarms.peekNextScheduledAlarm().interval);
        // Fires the tick's PendingIntent as the alarm would.
        alarms.getNextScheduledAlarm().operation.send();
        waitFor(() -> count("com.example.nav") == 1);
        // `later` is due a minute on and `otherDays` is excluded by its weekday mask, so neither
        // opens.
        assertEquals(0, count("com.example.later") + count("com.example.off"));
    }

    @Test
    public void aTimeTypedBeforeASystemSwitchIsSaved() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, "定时任务");
        click(settings, "添加任务");
        click(settings, "定时");
        click(settings, "系统开关");
        // The first EditText gets the time, typed before the action is switched to bluetooth off.
        view(settings.getWindow().getDecorView(), EditText.class, null).setText("07:45");
        click(settings, "关闭蓝牙");
        click(settings, "保存");
        waitFor(() -> Prefs.getTasks(app).size() == 1);
        // 07:45 is 465 minutes, which is 465 × 60000 = 27,900,000 ms.
        assertEquals((7 * 60 + 45) * 60000L, Prefs.getTasks(app).get(0).alarmAt);
    }

    @Test
    public void aDesktopStartTaskSwitchesTheWallpaperAndKeepsItsResult() throws Exception {
        // Starts from built-in wallpaper 0, so the "next" task should move it to index 1.
        Prefs.setWallSelected(app, "builtin:0");
        TaskItem t = task(TaskItem.TRIGGER_BOOT, 0, "next");
        t.action = TaskItem.A_DESKTOP;
        t.deskOp = TaskItem.DESK_WALLPAPER;
        Prefs.putTask(app, t);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        WallpaperView wall = (WallpaperView) home.findViewById(R.id.wallpaper);
        waitFor(() -> wall.getWallpaperIndex() == 1);
        // A run time is recorded after the action; an empty `lastErr` marks success.
        waitFor(() -> TaskStore.loadSync(app).get(0).lastRun > 0);
        assertEquals("", TaskStore.loadSync(app).get(0).lastErr);
    }

    @Test
    public void powerConnectedRunsOnlyItsConditionAndAOneShotTaskOnce() throws Exception {
        install("com.example.once");
        install("com.example.each");
        // For a theme task, `payA` is an index into `DesktopActions.THEME_COLORS`; "2" is the
        // colour asserted at the end.
        TaskItem theme = task(TaskItem.TRIGGER_COND, TaskItem.COND_POWER_ON, "2");
        theme.action = TaskItem.A_DESKTOP;
        theme.deskOp = TaskItem.DESK_THEME;
        // A power-off task whose theme "3" would replace colour 2 if it ran on connect.
        TaskItem unplugged = task(TaskItem.TRIGGER_COND, TaskItem.COND_POWER_OFF, "3");
        unplugged.action = TaskItem.A_DESKTOP;
        unplugged.deskOp = TaskItem.DESK_THEME;
        TaskItem once = task(TaskItem.TRIGGER_COND, TaskItem.COND_POWER_ON, "com.example.once");
        once.oneShot = true;
        TaskItem each = task(TaskItem.TRIGGER_COND, TaskItem.COND_POWER_ON, "com.example.each");
        for (TaskItem t : new TaskItem[]{theme, unplugged, once, each}) Prefs.putTask(app, t);
        Robolectric.buildActivity(MainActivity.class).setup();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        waitFor(() -> count("com.example.each") == 1);
        // A second connect runs `each` again but not the one-shot `once`.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        waitFor(() -> count("com.example.each") == 2);
        assertEquals(1, count("com.example.once"));
        assertEquals(DesktopActions.THEME_COLORS[2], GlassConfig.get(app).tintColor);
    }

    @Test
    public void bootCompletedArmsTheMinuteTick() {
        // `setClass` makes the broadcast explicit, so it reaches TaskTickReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, TaskTickReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The next scheduled alarm must carry the scheduler's tick action.
        assertEquals(TaskScheduler.ACTION_TICK, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }
}
