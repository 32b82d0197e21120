/*
 * Checks that the discovery listener, once started, turns a stub phone's UDP announcement into a
 * callback carrying the phone's ADB address, device name and virtual display id. The callback puts
 * each hearing on a queue as one string, and the test compares the first string heard.
 */
package com.jalbevo.link;

import static org.junit.Assert.assertEquals;

import com.jalbevo.stub.StubPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScrcpyWirelessDiscoveryTest {

    @Test
    public void hearsThePhoneAnnounceItsAdbAddress() throws Exception {
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        ScrcpyWirelessDiscovery discovery = new ScrcpyWirelessDiscovery(RuntimeEnvironment.getApplication(),
                (address, name, vdm, vdId, nav, wdb, wdbPort, pairingPort) -> heard.add(address + " " + name + " vd=" + vdId));
        try (StubPhone phone = new StubPhone()) {
            discovery.start();
            String got = null;
            // The listener binds UDP 27182 on its own thread: announce until it hears one.
            for (int i = 0; i < 50 && got == null; i++) {
                phone.announce(27182);
                got = heard.poll(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(phone.adbTarget() + " " + StubPhone.DEVICE_NAME + " vd=0", got);
        } finally {
            // Stopping in finally ends the listener even when the assertion fails.
            discovery.stop();
        }
    }
}
