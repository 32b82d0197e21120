/*
 * STAND-IN (test only, not app code): the stand-in phone (StubPhone) where the launcher finds a phone
 * whose address was typed in by hand. ProjectionController turns a manual address into <ip>:5555 and
 * the phone app's bridge listens on 27100, so this relays 127.0.0.1:5555 to StubPhone's adbd, starts
 * its bridge on 27100, hands the session a stand-in scrcpy-server.jar (the real one needs a phone)
 * and saves 127.0.0.1 as the manual phone address through the app's own setter. With a manual
 * address the controller never scans the LAN. AppStart calls install(Application) for it.
 */
package com.jalbevo.stub;

import android.app.Application;

import com.jalbevo.link.ProjectionController;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ManualPhone implements Closeable {
    public static final int ADB_PORT = 5555;
    public static final int BRIDGE_PORT = 27100;

    public final StubPhone phone;
    private final ServerSocket relay;

    private ManualPhone() throws IOException {
        phone = new StubPhone();
        phone.startBridge(BRIDGE_PORT);
        relay = new ServerSocket();
        relay.setReuseAddress(true);
        relay.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ADB_PORT));
        final int adbd = Integer.parseInt(phone.adbTarget().substring(phone.adbTarget().lastIndexOf(':') + 1));
        daemon("manualphone-relay", () -> {
            while (!relay.isClosed()) {
                Socket car = relay.accept();
                Socket stub = new Socket(InetAddress.getLoopbackAddress(), adbd);
                daemon("manualphone-up", () -> pump(car, stub));
                daemon("manualphone-down", () -> pump(stub, car));
            }
            return null;
        });
    }

    /** Starts the stand-in and points the app's manual phone address at it. */
    public static ManualPhone install(Application app) throws IOException {
        ManualPhone p = new ManualPhone();
        File jar = new File(app.getCacheDir(), "scrcpy-server.jar");
        Files.write(jar.toPath(), "stand-in scrcpy server".getBytes(StandardCharsets.UTF_8));
        System.setProperty("scrcpy.server.jar", jar.getPath());
        ProjectionController.get(app).setManualPhoneTarget("127.0.0.1");
        return p;
    }

    @Override
    public void close() {
        try {
            relay.close();
        } catch (IOException ignored) {
        }
        phone.close();
    }

    private static Void pump(Socket from, Socket to) throws IOException {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
            }
        } finally {
            from.close();
            to.close();
        }
        return null;
    }

    private interface Job {
        Void run() throws IOException;
    }

    private static void daemon(String name, Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // peer gone or stand-in closed
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
