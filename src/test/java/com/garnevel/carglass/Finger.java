package com.garnevel.carglass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

/** A user's finger: taps through the window, at the view's place on the screen. */
public final class Finger {

    /** Scrolls v into sight as the user would, then presses and lifts at its centre. */
    public static void tap(View v) {
        press(v, 0.5f, 0.5f, 150, 0);
    }

    /** Taps the first text starting with label (a button); with row, the end of its row instead (the switch). */
    public static void tap(Activity a, String label, boolean row) {
        View v = SettingsTest.find(a.getWindow().getDecorView(), TextView.class, label, new ArrayList<TextView>()).get(0);
        ViewGroup r = (ViewGroup) v.getParent();
        tap(row ? r.getChildAt(r.getChildCount() - 1) : v);
    }

    /** Puts the finger down on v at (fx, fy) of its size, holds it ms and lifts it dx further right. */
    public static void press(View v, float fx, float fy, long ms, float dx) {
        shadowOf(Looper.getMainLooper()).idle();
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fx, y = at[1] + v.getHeight() * fy;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a list item clicks once its press has shown
    }
}
