/*
 * Checks that a clock style change broadcast to MainActivity leaves only the matching clock view
 * visible and gives that clock the offset stored in Prefs.
 */
package com.garnevel.carglass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.ClockFace;
import com.jalbevo.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The clock style setting picks the one clock the home screen shows, with its options from Prefs. */
@RunWith(RobolectricTestRunner.class)
public class ClockStyleTest {

    @Test
    public void theStyleSettingSwapsTheClock() {
        Context ctx = RuntimeEnvironment.getApplication();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The array order matches the style numbers this test relies on: style 2 must show ids[2],
        // the flip clock, and hide the other three.
        int[] ids = {R.id.clock, R.id.cute_clock, R.id.flip_clock, R.id.kda_clock};
        assertEquals(View.VISIBLE, home.findViewById(R.id.clock).getVisibility());

        Prefs.setClockStyle(ctx, 2);
        Prefs.setClockValue(ctx, "offset_x", 40f);
        // The prefs are written before the broadcast is sent, and the broadcast is limited to this
        // package; the looper idle that follows delivers it before the checks run.
        ctx.sendBroadcast(new Intent(MainActivity.ACTION_PREFS_CHANGED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, home.findViewById(ids[i]).getVisibility());
        }
        assertEquals(40f, ((ClockFace) home.findViewById(R.id.flip_clock)).getOffsetX(), 0f);
    }
}
