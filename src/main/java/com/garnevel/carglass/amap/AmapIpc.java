/*
 * Carries frames to a reader in another process over an abstract-namespace local socket: Server
 * binds the name on a daemon thread and holds at most one client, and Client keeps reconnecting
 * and hands each received line to its Sink. Frames are UTF-8 text, one JSON string per line, so
 * push and the client's readLine must stay matched. Server.push runs on the caller's thread while
 * accept runs on the server thread; the AtomicReference holds the client socket both of them
 * touch.
 */
package com.garnevel.carglass.amap;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 跨进程 IPC（LocalSocket @amap_hud_relay）：
 *  - Server 接受一个客户端并按行推送 JSON 帧
 *  - Client 连接 Server 逐行读取帧，断开后重连
 */
public final class AmapIpc {

    public static final String SOCKET_NAME = "amap_hud_relay";

    private AmapIpc() {}

    // ── Server：只保留最新连接的客户端 ──
    public static final class Server {
        private final AtomicReference<LocalSocket> mClient = new AtomicReference<>(null);
        private Thread mThread;
        private volatile boolean mStop;
        private volatile LocalServerSocket mServer;

        public void start() {
            if (mThread != null) return;
            mStop = false;
            mThread = new Thread(new Runnable() {
                @Override public void run() {
                    // The outer loop rebinds the name after any failure, for example while the
                    // name is still held, waiting 1 s between tries until stop sets mStop.
                    while (!mStop) {
                        LocalServerSocket server = null;
                        try {
                            server = new LocalServerSocket(SOCKET_NAME);
                            mServer = server;
                            if (mStop) break;
                            while (!mStop) {
                                LocalSocket c = server.accept();
                                // After stop, the accept woken by stop's own wake-up connection
                                // lands here and is closed rather than kept as a client.
                                if (mStop) { try { c.close(); } catch (Throwable ignored) {} break; }
                                // A newly accepted client replaces the previous one, which is
                                // closed, so only the latest reader receives frames.
                                LocalSocket old = mClient.getAndSet(c);
                                if (old != null) try { old.close(); } catch (Throwable ignored) {}
                            }
                        } catch (Throwable t) {
                            try { Thread.sleep(1000); } catch (Throwable ignored) {}
                        } finally {
                            if (server != null) try { server.close(); } catch (Throwable ignored) {}
                        }
                    }
                }
            }, "amap-ipc-server");
            mThread.setDaemon(true);
            mThread.start();
        }

        public void stop() {
            mStop = true;
            LocalServerSocket server = mServer;
            mServer = null;
            if (server != null) try { server.close(); } catch (Throwable ignored) {}
            if (mThread != null) mThread.interrupt();
            mThread = null;
            // close() does not wake a thread blocked in accept(); a connection to the name does
            LocalSocket wake = new LocalSocket();
            try { wake.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT)); } catch (Throwable ignored) {}
            try { wake.close(); } catch (Throwable ignored) {}
            // The client is cleared before it is closed, so later push calls return early instead
            // of writing to it.
            LocalSocket c = mClient.getAndSet(null);
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }

        public void push(String json) {
            if (json == null || json.length() == 0) return;
            LocalSocket c = mClient.get();
            if (c == null) return;
            try {
                OutputStream os = c.getOutputStream();
                // The newline is the frame delimiter that Client's readLine splits on.
                os.write((json + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (Throwable t) {
                // compareAndSet drops only the socket that failed; if accept has already installed
                // a newer client, that one is kept.
                if (mClient.compareAndSet(c, null)) {
                    try { c.close(); } catch (Throwable ignored) {}
                }
            }
        }
    }

    // ── Client：读取 Server 推送的帧 ──
    public static final class Client {
        public interface Sink { void onFrame(String json); }

        private final Sink mSink;
        private Thread mThread;
        private volatile boolean mStop;

        public Client(Sink sink) { mSink = sink; }

        public void start() {
            if (mThread != null) return;
            mStop = false;
            mThread = new Thread(new Runnable() {
                @Override public void run() { runLoop(); }
            }, "amap-ipc-client");
            mThread.setDaemon(true);
            mThread.start();
        }

        public void stop() { mStop = true; /* a blocked read only ends when the line or socket ends */ }

        private void runLoop() {
            // Each pass opens a new socket; after the server closes it or the connect fails, the
            // loop waits 800 ms and tries again until stop is set.
            while (!mStop) {
                LocalSocket s = new LocalSocket();
                try {
                    s.connect(new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
                    BufferedReader r = new BufferedReader(new InputStreamReader(
                            s.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while (!mStop && (line = r.readLine()) != null) {
                        // Empty lines are skipped; onFrame is called on this background thread.
                        if (line.length() > 0 && mSink != null) mSink.onFrame(line);
                    }
                } catch (Throwable ignored) {
                } finally {
                    try { s.close(); } catch (Throwable ignored) {}
                }
                if (mStop) break;
                try { Thread.sleep(800); } catch (Throwable ignored) {}
            }
        }
    }
}
