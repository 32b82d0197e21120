/*
 * Opens the video and control byte channels to a running scrcpy server and reads the server's
 * opening handshake. connect chooses between two transports based on the config. One gives each
 * channel its own adb client opening the localabstract socket; the other sets up two adb port
 * forwards and then makes plain TCP connections to 127.0.0.1. In both, video opens before control,
 * the dummy byte is read only on the first channel opened, and validateChannels checks that each
 * enabled stream got a channel. After connect, readDeviceName reads the name header from that same
 * first channel, and close releases everything.
 */
package com.jalbevo.link;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class ScrcpyTunnel {
    private static final String TAG = "ScrcpyTunnel";

    /**
     * The tunnel keeps the application context so that it does not hold on to an activity.
     */
    private final Context context;
    private final ScrcpyServerConfig config;
    /**
     * The adb clients are set only by the localabstract path and stay null under TLS.
     */
    private ScrcpyAdbClient videoClient;
    private ScrcpyAdbClient controlClient;
    private ScrcpyChannel videoChannel;
    private ScrcpyChannel controlChannel;

    public ScrcpyTunnel(Context context, ScrcpyServerConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /**
     * Closes the channels before the clients and nulls every reference, so repeated calls are
     * fine, as is calling it on a tunnel that never connected.
     */
    public void close() {
        closeQuietly(videoChannel);
        closeQuietly(controlChannel);
        if (videoClient != null) {
            videoClient.close();
            videoClient = null;
        }
        if (controlClient != null) {
            controlClient.close();
            controlClient = null;
        }
        videoChannel = null;
        controlChannel = null;
    }

    /**
     * localabstract 模式：每个通道单独建一个 adb client。
     * TLS 模式：改走 adb forward 的 TCP 端口（video 27183 / control 27184）。
     */
    public void connect(long timeoutMillis) throws IOException {
        if (config.tlsTransport) {
            connectTls(timeoutMillis);
            return;
        }

        // Video must open first, because the dummy byte is expected on the first channel only and
        // readDeviceName reads from videoChannel whenever it exists.
        if (config.video) {
            Log.d(TAG, "opening video localabstract:" + config.socketName);
            LinkLog.stage("打开 video 通道", "localabstract:" + config.socketName);
            videoClient = connectClient();
            videoChannel = videoClient.openLocalAbstract(config.socketName);
            LinkLog.stage("video 通道已建立", "localabstract:" + config.socketName);
            readDummyByte(videoChannel, true);
        }

        if (config.control) {
            Log.d(TAG, "opening control localabstract:" + config.socketName);
            LinkLog.stage("打开 control 通道", "localabstract:" + config.socketName);
            controlClient = connectClient();
            controlChannel = controlClient.openLocalAbstract(config.socketName);
            LinkLog.stage("control 通道已建立", "localabstract:" + config.socketName);
            // The dummy byte is read here only when video is disabled, which makes control the
            // first channel.
            readDummyByte(controlChannel, videoChannel == null);
        }

        validateChannels();
    }

    public ScrcpyChannel getControlChannel() {
        return controlChannel;
    }

    public int getScid() {
        return config.scid;
    }

    public String getSocketName() {
        return config.socketName;
    }

    public ScrcpyChannel getVideoChannel() {
        return videoChannel;
    }

    public boolean isForward() {
        return true;
    }

    /**
     * This only resets state by closing; connect must still be called to open channels.
     */
    public void open() {
        close();
    }

    /**
     * Call this after connect; it reads from the same first channel the dummy byte came from. It
     * reads exactly 64 bytes, looping over short reads, then decodes up to the first zero byte as
     * UTF-8. For example, the bytes of Pixel followed by zeros give Pixel, and a field with no
     * zero byte gives all 64 bytes. It returns null when device metadata is off or no channel
     * exists, and throws if the stream ends before 64 bytes.
     */
    public String readDeviceName() throws IOException {
        if (!config.sendDeviceMeta) {
            return null;
        }
        ScrcpyChannel channel = getFirstChannel();
        if (channel == null) {
            return null;
        }
        InputStream input = channel.input();
        byte[] raw = new byte[ScrcpyServerConfig.DEVICE_NAME_FIELD_LENGTH];
        int offset = 0;
        while (offset < raw.length) {
            int read = input.read(raw, offset, raw.length - offset);
            if (read < 0) {
                throw new IOException("Could not read scrcpy device metadata");
            }
            offset += read;
        }
        int length = 0;
        while (length < raw.length && raw[length] != 0) {
            length++;
        }
        String name = new String(raw, 0, length, StandardCharsets.UTF_8);
        Log.d(TAG, "readDeviceName=" + name);
        return name;
    }

    /**
     * Close failures are ignored so that close can go on to release the remaining resources.
     */
    private static void closeQuietly(ScrcpyChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * 先把 video/control 两个本地端口 adb forward 到 localabstract socket，再用 TCP 连接。
     * dummy byte 只在第一条建立的通道上读取。
     */
    private void connectTls(long timeoutMillis) throws IOException {
        // Both forwards are set up even when only one stream is enabled, and both ports map to the
        // same socket name.
        try {
            boolean videoForwarded = AdbCli.forward(context, config.adbTarget, ScrcpyServerConfig.PORT_FIRST, "localabstract:" + config.socketName);
            boolean controlForwarded = AdbCli.forward(context, config.adbTarget, ScrcpyServerConfig.PORT_FIRST + 1, "localabstract:" + config.socketName);
            if (!videoForwarded || !controlForwarded) {
                throw new IOException("adb forward 失败（TLS 通道建立不了）");
            }
            LinkLog.stage("ADB 转发（TLS）",
                    "video=127.0.0.1:" + ScrcpyServerConfig.PORT_FIRST
                            + ", control=127.0.0.1:" + (ScrcpyServerConfig.PORT_FIRST + 1)
                            + " -> localabstract:" + config.socketName);
        } catch (IOException e) {
            // An IOException is rethrown as it is, while any other throwable from forwarding is
            // wrapped, so callers only have to handle IOException.
            throw e;
        } catch (Throwable t) {
            throw new IOException("adb forward 失败: " + t.getMessage(), t);
        }
        if (config.video) {
            videoChannel = new AdbCli.TcpChannel("127.0.0.1", ScrcpyServerConfig.PORT_FIRST);
            LinkLog.stage("video 通道已建立（TLS）", "127.0.0.1:" + ScrcpyServerConfig.PORT_FIRST);
            readDummyByte(videoChannel, true);
        }
        if (config.control) {
            controlChannel = new AdbCli.TcpChannel("127.0.0.1", ScrcpyServerConfig.PORT_FIRST + 1);
            LinkLog.stage("control 通道已建立（TLS）", "127.0.0.1:" + (ScrcpyServerConfig.PORT_FIRST + 1));
            readDummyByte(controlChannel, videoChannel == null);
        }
        validateChannels();
    }

    private ScrcpyChannel getFirstChannel() {
        return videoChannel != null ? videoChannel : controlChannel;
    }

    /** 仅在 required=true 且配置了 sendDummyByte 时读一个字节（scrcpy 首字节 dummy）。 */
    private void readDummyByte(ScrcpyChannel channel, boolean required) throws IOException {
        // The null check lets callers pass a channel that was never opened.
        if (!required || !config.sendDummyByte || channel == null) {
            return;
        }
        // A negative read means the stream ended before the server sent anything.
        int value = channel.input().read();
        Log.d(TAG, "dummy byte=" + value + ", required=" + required);
        LinkLog.stage("读取 dummy byte", "值=" + value + ", required=" + required);
        if (value < 0) {
            throw new IOException("Could not read scrcpy dummy byte");
        }
    }

    /**
     * Throws for the first enabled stream that lacks a channel, checking video before control.
     */
    private void validateChannels() throws IOException {
        if (config.video && videoChannel == null) {
            LinkLog.stage("!! video 通道为空", "scrcpy-server 未监听 " + config.socketName);
            throw new IOException("video channel not established");
        }
        if (config.control && controlChannel == null) {
            LinkLog.stage("!! control 通道为空", "scrcpy-server 未监听 " + config.socketName);
            throw new IOException("control channel not established");
        }
    }

    /**
     * Wraps non-IO failures from ScrcpyAdbClient.connect in an IOException, so connect throws only
     * IOException.
     */
    private ScrcpyAdbClient connectClient() throws IOException {
        try {
            return ScrcpyAdbClient.connect(context, config);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not connect adb client", e);
        }
    }
}
