/*
 * Owns one scrcpy control connection in both directions: outgoing control packets go through a
 * ScrcpyControlSender, while a dedicated reader thread parses incoming device messages with
 * ScrcpyDeviceMessageReader and hands each one to the Callback. open must be called before any
 * send method does anything; until then, and after close, every send method returns false without
 * touching the connection. Callback methods run on the reader thread, not on the thread that
 * called open.
 */
package com.jalbevo.link;

import java.io.Closeable;
import java.io.IOException;

/**
 * 控制通道：双向。
 *   - 发送：通过 ScrcpyControlSender 写入控制包
 *   - 接收：后台线程循环解析 ScrcpyDeviceMessage，通过 Callback 上报
 */
final class ScrcpyControlChannel {

    public interface Callback {
        /** 后台读线程上抛到的设备消息（剪贴板回执、UHID 输出等） */
        void onDeviceMessage(ScrcpyDeviceMessage message);
        /** 读线程异常（流已断开或解析失败） */
        void onControlChannelError(IOException cause);
    }

    /**
     * May be null; then device messages and read errors are dropped silently.
     */
    private final Callback callback;
    private ScrcpyControlSender sender;
    private ScrcpyDeviceMessageReader reader;
    private Thread readerThread;
    private ScrcpyChannel channel;
    /**
     * Volatile because the reader thread polls it while open and close change it from another
     * thread; it also decides whether a read failure is reported or treated as the expected result
     * of closing.
     */
    private volatile boolean running;

    public ScrcpyControlChannel(Callback callback) {
        this.callback = callback;
    }

    public void open(ScrcpyChannel control) throws IOException {
        if (control == null) {
            throw new IOException("control channel is null");
        }
        // Tears down any earlier connection first, so reopening never leaves a second reader or
        // writer thread running.
        close();
        channel = control;
        sender = new ScrcpyControlSender();
        sender.open(control);
        reader = new ScrcpyDeviceMessageReader(control.input());
        running = true;
        readerThread = new Thread(this::readLoop, "scrcpycar-control-reader");
        readerThread.start();
        LinkLog.stage("控制通道就绪", "读线程已启动");
    }

    public void close() {
        running = false;
        if (sender != null) {
            sender.close();
            sender = null;
        }
        if (channel != null) {
            // Closing the channel unblocks a reader thread stuck in a blocking read; the
            // IOException this produces is not reported because running is already false.
            try { ((Closeable) channel).close(); } catch (IOException ignored) {}
            channel = null;
        }
        if (readerThread != null) {
            readerThread.interrupt();
            // Waits at most one second for the reader to stop; if it has not stopped by then, the
            // field is cleared anyway.
            try { readerThread.join(1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            readerThread = null;
        }
        reader = null;
    }

    private void readLoop() {
        try {
            // Captures the reader locally because close sets the field to null while this loop may
            // still be running.
            ScrcpyDeviceMessageReader ownReader = reader;
            while (running && !Thread.currentThread().isInterrupted()) {
                ScrcpyDeviceMessage message = ownReader.read();
                if (callback != null) callback.onDeviceMessage(message);
            }
        } catch (IOException e) {
            // A failure after close is expected and ignored; only a failure on a live connection
            // is logged and passed to the callback, and the loop ends either way.
            if (running) {
                LinkLog.stage("!! 控制通道读失败", LinkLog.describe(e));
                if (callback != null) callback.onControlChannelError(e);
            }
        }
    }

    // ---------- 发送 API ----------

    public boolean requestClipboard(int copyKey)          { return sender != null && sender.requestClipboard(copyKey); }
    /**
     * This and the other send methods forward to the sender and return false when the channel is
     * not open; true means the packet was queued, not that it reached the device.
     */
    public boolean rotateDevice()                         { return sender != null && sender.rotateDevice(); }
    public boolean sendBackOrScreenOn(int action)         { return sender != null && sender.sendBackOrScreenOn(action); }
    public boolean sendKey(int action, int keyCode, int repeat, int metaState) {
        return sender != null && sender.sendKey(action, keyCode, repeat, metaState);
    }
    public boolean sendScroll(int x, int y, int w, int h, float hs, float vs, int buttons) {
        return sender != null && sender.sendScroll(x, y, w, h, hs, vs, buttons);
    }
    public boolean sendStartApp(String name)              { return sender != null && sender.sendStartApp(name); }
    public boolean sendText(String text)                  { return sender != null && sender.sendText(text); }
    public boolean sendTouch(int action, long pointerId, int x, int y, int w, int h, float pressure, int actionButton, int buttons, boolean flush) {
        return sender != null && sender.sendTouch(action, pointerId, x, y, w, h, pressure, actionButton, buttons, flush);
    }
    public boolean setClipboard(long seq, String text, boolean paste) {
        return sender != null && sender.setClipboard(seq, text, paste);
    }
    public boolean setScreenPowerMode(int mode)           { return sender != null && sender.setScreenPowerMode(mode); }
}
