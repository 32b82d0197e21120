/*
 * Serializes control requests into byte packets and hands them to a single background writer
 * thread through a FIFO queue, so callers never block on stream I/O. Changes to the queue,
 * running, output and writerThread all happen under one monitor; the writer waits on it, takes one
 * packet at a time, and writes and flushes each one outside the lock. Touch packets sent with
 * flush set are coalesced per pointer, so a burst of moves does not build a backlog. open must
 * succeed before packets are accepted; after close or a write failure every send returns false
 * until open is called again.
 */
package com.jalbevo.link;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

final class ScrcpyControlSender {

    /**
     * Guards queue, running, output and writerThread, and is the object the writer thread waits on
     * for new packets.
     */
    private final Object monitor = new Object();
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private OutputStream output;
    private Thread writerThread;
    private volatile boolean running;
    /**
     * Limits logging to the first write failure after each open.
     */
    private boolean writeErrorLogged;

    public void open(ScrcpyChannel channel) throws IOException {
        if (channel == null) {
            throw new IOException("control sender: channel is null");
        }
        // Stops any previous writer and closes its stream before the new output is taken.
        close();
        output = channel.output();
        if (output == null) {
            throw new IOException("control sender: channel output is null");
        }
        writeErrorLogged = false;
        running = true;
        writerThread = new Thread(this::writeLoop, "scrcpycar-control-writer");
        // Daemon, so a writer still blocked on the stream does not keep the process alive.
        writerThread.setDaemon(true);
        writerThread.start();
        LinkLog.stage("控制发送器就绪", "output=" + output.getClass().getSimpleName());
    }

    public void close() {
        Thread thread;
        OutputStream out;
        // State is detached under the lock and the thread is stopped outside it, because the
        // writer needs the same lock to see the change; notifyAll wakes a writer waiting for
        // packets, and queued packets not yet written are discarded.
        synchronized (monitor) {
            running = false;
            queue.clear();
            thread = writerThread;
            out = output;
            writerThread = null;
            output = null;
            monitor.notifyAll();
        }
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits up to one second; the stream is then closed whether or not the writer has
                // finished.
                thread.join(1000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean collapsePanels() {
        return writePacket(ScrcpyNativeControl.serializeCollapsePanels());
    }

    public boolean expandNotificationPanel() {
        return writePacket(ScrcpyNativeControl.serializeExpandNotificationPanel());
    }

    public boolean expandSettingsPanel() {
        return writePacket(ScrcpyNativeControl.serializeExpandSettingsPanel());
    }

    public boolean openHardKeyboardSettings() {
        return writePacket(ScrcpyNativeControl.serializeOpenHardKeyboardSettings());
    }

    public boolean requestClipboard(int copyKind) {
        return writePacket(ScrcpyNativeControl.serializeGetClipboard(copyKind));
    }

    public boolean rotateDevice() {
        return writePacket(ScrcpyNativeControl.serializeRotateDevice());
    }

    public boolean sendBackOrScreenOn(int action) {
        return writePacket(ScrcpyNativeControl.serializeBackOrScreenOn(action));
    }

    public boolean sendKey(int action, int keyCode, int repeat, int metaState) {
        return writePacket(ScrcpyNativeControl.serializeKey(action, keyCode, repeat, metaState));
    }

    public boolean sendScroll(int x, int y, int width, int height, float hScroll, float vScroll, int buttons) {
        return writePacket(
                ScrcpyNativeControl.serializeScroll(
                        x, y, width, height,
                        clampSignedUnit(hScroll),
                        clampSignedUnit(vScroll),
                        buttons
                )
        );
    }

    public boolean sendStartApp(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        byte[] name = packageName.getBytes(StandardCharsets.UTF_8);
        // The length travels in a single byte, so names of 1 to 255 UTF-8 bytes are accepted; for
        // example, a 5-byte name gives a 7-byte packet: the type, the length 5, then the five
        // bytes.
        if (name.length == 0 || name.length > 255) return false;
        byte[] packet = new byte[2 + name.length];
        // 消息类型：启动应用，其后为 1 字节长度与 UTF-8 名称
        packet[0] = 16;
        packet[1] = (byte) name.length;
        System.arraycopy(name, 0, packet, 2, name.length);
        return writePacket(packet);
    }

    public boolean sendText(String text) {
        return writePacket(ScrcpyNativeControl.serializeText(text.getBytes(StandardCharsets.UTF_8)));
    }

    public boolean sendTouch(
            int action,
            long pointerId,
            int x,
            int y,
            int width,
            int height,
            float pressure,
            int actionButton,
            int buttons,
            boolean flush
    ) {
        byte[] packet = ScrcpyNativeControl.serializeTouch(
                action,
                pointerId,
                x,
                y,
                width,
                height,
                clampUnit(pressure),
                actionButton,
                buttons
        );
        // With flush set, the packet may replace a still-queued touch for the same pointer;
        // otherwise it is always appended.
        return flush ? writeCoalesced(packet, pointerId) : writePacket(packet);
    }

    public boolean setClipboard(long sequence, String text, boolean paste) {
        return writePacket(
                ScrcpyNativeControl.serializeSetClipboard(
                        sequence,
                        text != null ? text.getBytes(StandardCharsets.UTF_8) : null,
                        paste
                )
        );
    }

    public boolean setScreenPowerMode(int mode) {
        return writePacket(ScrcpyNativeControl.serializeSetScreenPowerMode(mode));
    }

    /**
     * Returns true once the packet is queued, not when it is written; a later write failure shows
     * up only in the log and in later calls returning false.
     */
    private boolean writePacket(byte[] packet) {
        if (packet == null || packet.length == 0) {
            return false;
        }
        synchronized (monitor) {
            if (!running || output == null) {
                return false;
            }
            queue.addLast(new Pending(packet, null));
            monitor.notifyAll();
        }
        return true;
    }

    private boolean writeCoalesced(byte[] packet, long coalesceKey) {
        if (packet == null || packet.length == 0) {
            return false;
        }
        synchronized (monitor) {
            if (!running || output == null) {
                return false;
            }
            Pending last = queue.peekLast();
            // Only the tail entry is checked, so only back-to-back packets for the same pointer
            // are coalesced: moves for pointers 0, 0 collapse to one, but 0, 1, 0 stay three;
            // entries from writePacket have no key and are never replaced.
            if (last != null && last.key != null && last.key.longValue() == coalesceKey) {
                queue.pollLast();
            }
            queue.addLast(new Pending(packet, coalesceKey));
            monitor.notifyAll();
        }
        return true;
    }

    private void writeLoop() {
        OutputStream out = null;
        try {
            while (true) {
                Pending pending;
                synchronized (monitor) {
                    // Wakes on new packets or on close; the interrupt from close also ends this
                    // wait with InterruptedException.
                    while (running && queue.isEmpty()) {
                        monitor.wait();
                    }
                    // Reads output under the lock on each round, so after close it is null and
                    // nothing further is written.
                    out = output;
                    if (!running && queue.isEmpty()) {
                        break;
                    }
                    pending = queue.pollFirst();
                }
                if (pending != null && out != null) {
                    // Writes outside the lock so producers can keep queuing while the stream is
                    // busy.
                    out.write(pending.data);
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            if (running && !writeErrorLogged) {
                writeErrorLogged = true;
                LinkLog.stage("!! 控制通道写失败", LinkLog.describe(e));
            }
            synchronized (monitor) {
                // Only the current writer shuts the sender down; a thread left over from an
                // earlier open that fails late must not stop the writer that replaced it.
                if (writerThread == Thread.currentThread()) {
                    running = false;
                    queue.clear();
                }
            }
        } finally {
            // Closes the last stream this thread took from output, so a failed write also releases
            // the connection.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static float clampSignedUnit(float value) {
        // Keeps scroll amounts in -1..1; for example, 2.5 becomes 1 and -3 becomes -1.
        return Math.max(-1f, Math.min(1f, value));
    }

    private static float clampUnit(float value) {
        // Keeps pressure in 0..1; for example, 1.2 becomes 1 and -0.1 becomes 0.
        return Math.max(0f, Math.min(1f, value));
    }

    public static final class Pending {
        final byte[] data;
        /**
         * Null for ordinary packets; for touch packets that a newer one may replace, it holds the
         * pointer id.
         */
        final Long key;

        public Pending(byte[] data, Long key) {
            this.data = data;
            this.key = key;
        }
    }
}
