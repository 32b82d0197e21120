/*
 * Drives the settings screen's 手机投屏 section through its widgets and checks the effects on Prefs
 * and on the shared ProjectionController. Turning the switch off makes phone apps refuse to open,
 * and a saved address becomes the phone target.
 */
package com.jalbevo.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.garnevel.carglass.Finger;
import com.garnevel.carglass.MainActivity;
import com.garnevel.carglass.SettingsActivity;
import com.garnevel.carglass.util.Prefs;
import com.garnevel.carglass.view.GlassSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings section 手机投屏: the phone-apps switch and the manual phone address. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSettingsTest {

    /**
     * Runs both before and after each test, so no controller from another test leaks in or out.
     */
    @Before
    @After
    public void freshController() throws Exception {
        ProjectionWindowsTest.resetController();
    }

    @Test
    public void theSwitchStopsPhoneAppsAndTheAddressBecomesTheTarget() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ProjectionWindowsTest.click(settings.getWindow().getDecorView(), "手机投屏");

        // The first GlassSwitchView found depth-first in the window is the phone-apps switch, and
        // one tap turns it off.
        Finger.tap(ProjectionWindowsTest.find(settings.getWindow().getDecorView(), GlassSwitchView.class));
        assertFalse(Prefs.isPhoneAppOn(home));
        ProjectionController pc = ProjectionController.get(home);
        // With phone apps off, opening one fails and FAIL_DISABLED is the recorded reason.
        assertFalse(pc.openAppFloating("com.example.maps", "Maps"));
        assertEquals(ProjectionController.FAIL_DISABLED, pc.getLastFailReason());

        // The address is typed with surrounding spaces. Saving trims them, and getPhoneTarget
        // appends port 5555 to the bare address.
        ProjectionWindowsTest.find(settings.getWindow().getDecorView(), EditText.class).setText(" 127.0.0.2 ");
        ProjectionWindowsTest.click(settings.getWindow().getDecorView(), "保存");
        assertEquals("127.0.0.2", pc.getManualPhoneTarget());
        assertEquals("127.0.0.2:5555", pc.getPhoneTarget());
    }
}
