package com.jalbevo.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The pairing page runs `adb pair` (stand-in stubs/adb) and hands a paired phone to the controller. */
@RunWith(RobolectricTestRunner.class)
public class WirelessDebugPairActivityTest {

    @Before
    @After
    public void fresh() throws Exception {
        ProjectionWindowsTest.resetController();
        // AdbCli keeps the binary it found (or that none was found) for the whole process.
        for (String name : new String[] {"sAdbBinary", "sNoBinary"}) {
            Field f = AdbCli.class.getDeclaredField(name);
            f.setAccessible(true);
            // sNoBinary goes back to false and sAdbBinary to null, so the next call searches again
            // instead of reusing an earlier test's result; the Object cast lets the conditional
            // yield either a Boolean or null.
            f.set(null, name.equals("sNoBinary") ? (Object) false : null);
        }
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneConnectsOverWirelessDebugging() throws Exception {
        Activity page = Robolectric.buildActivity(WirelessDebugPairActivity.class).setup().get();
        // The stub goes under filesDir/adbbin, where this test expects AdbCli to look.
        File adb = new File(page.getFilesDir(), "adbbin/adb");
        adb.getParentFile().mkdirs();
        Files.copy(new File("stubs/adb").toPath(), adb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The file beside the stub holds the code it accepts: 482913 is the right code, 111111
        // below is the wrong one.
        Files.write(new File(adb.getParentFile(), "phone-pairing-code").toPath(), "482913".getBytes(StandardCharsets.UTF_8));

        List<EditText> fields = new ArrayList<>();
        collect(page.getWindow().getDecorView(), fields);
        // Fields are taken in window order: address, connect port (stored as the paired port),
        // pairing port, code.
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText("37001");
        fields.get(2).setText("37099");
        fields.get(3).setText("111111");
        ProjectionWindowsTest.click(page.getWindow().getDecorView(), "配对");
        // The status text is the seventh child of the code field's parent, so reordering that
        // layout breaks this lookup.
        TextView status = (TextView) ((android.view.ViewGroup) fields.get(3).getParent()).getChildAt(6);
        ProjectionWindowsTest.waitFor(() -> status.getText().toString().startsWith("配对失败"));
        // An empty paired address means the refused pairing stored nothing.
        assertEquals("", new ScrcpyWirelessSettings(page).getWdbPairedIp());

        fields.get(3).setText("482913");
        ProjectionWindowsTest.click(page.getWindow().getDecorView(), "配对");
        ProjectionWindowsTest.waitFor(() -> status.getText().toString().startsWith("配对成功"));
        ScrcpyWirelessSettings settings = new ScrcpyWirelessSettings(page);
        assertEquals("127.0.0.1", settings.getWdbPairedIp());
        assertEquals(37001, settings.getWdbPairedPort());
        ProjectionController pc = ProjectionController.get(page);
        assertEquals("127.0.0.1:37001", pc.getPhoneTarget());
        // Pairing over wireless debugging marks the phone's transport as TLS.
        assertTrue(pc.isPhoneTlsTransport());
        assertEquals(37099, pc.getPhonePairingPort());
    }

    /** adb's exit code decides: a refused forward or push is not reported as done. */
    @Test
    public void aFailingAdbForwardOrPushReportsFailure() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        File adb = new File(app.getFilesDir(), "adbbin/adb");
        adb.getParentFile().mkdirs();
        Files.copy(new File("stubs/adb").toPath(), adb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertFalse(AdbCli.forward(app, "127.0.0.1:37001", 27183, "localabstract:scrcpy"));
        // An empty jar is enough, since only the failure result is checked.
        File jar = File.createTempFile("server", ".jar");
        assertFalse(AdbCli.push(app, "127.0.0.1:37001", jar.getPath(), "/data/local/tmp/scrcpy-server.jar"));
    }

    /**
     * Depth-first in child order, so the list follows layout order, which the field indices above
     * rely on.
     */
    private static void collect(android.view.View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
