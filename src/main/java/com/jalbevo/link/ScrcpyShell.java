/*
 * Prepares and controls the scrcpy server process on the device. resolveLocalServerJar finds a
 * server jar on the host side, trying the copy bundled in the app's assets first. pushServer and
 * startServer hand their work to ScrcpyTunnelAdb, and startServer first builds a command line here
 * from a ScrcpyServerConfig. stopServer ends a session that startServer returned. All members are
 * static and the constructor is private.
 */
package com.jalbevo.link;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class ScrcpyShell {
    private static final String TAG = "ScrcpyShell";
    /**
     * This version string is passed to the server as its first argument, right after the class
     * name.
     */
    private static final String SERVER_VERSION = "3.3.4";
    private static final String LOCAL_BUNDLED_SERVER_NAME = "scrcpy-server.jar";

    private ScrcpyShell() {
    }

    /** 本地 scrcpy-server jar 路径：优先 assets，再回退系统属性/环境变量/默认路径。 */
    public static String resolveLocalServerJar(Context context) {
        // The asset is copied out again on every call, so the returned path holds the current
        // bundled jar. A null result from extraction falls through to the next source.
        String bundled = extractBundledServerJar(context);
        if (isRegularFile(bundled)) {
            return bundled;
        }
        String property = System.getProperty("scrcpy.server.jar");
        if (isRegularFile(property)) {
            return property;
        }
        String environment = System.getenv("SCRCPY_SERVER_PATH");
        if (isRegularFile(environment)) {
            return environment;
        }
        if (isRegularFile(ScrcpyServerConfig.DEFAULT_LOCAL_SERVER_JAR)) {
            return ScrcpyServerConfig.DEFAULT_LOCAL_SERVER_JAR;
        }
        // Null means that no source named an existing regular file.
        return null;
    }

    public static boolean pushServer(Context context, String adbTarget, ScrcpyServerConfig config) {
        return ScrcpyTunnelAdb.pushServer(context, config, adbTarget);
    }

    /**
     * The forward flag becomes the tunnel_forward option on the command line.
     */
    public static AdbShellSession startServer(Context context, ScrcpyServerConfig config, boolean forward) throws IOException {
        return ScrcpyTunnelAdb.startServer(context, config, buildServerCommand(config, forward));
    }

    /**
     * Accepts null and swallows close failures, so cleanup paths can call it unconditionally.
     */
    public static void stopServer(AdbShellSession session) {
        if (session == null) {
            return;
        }
        try {
            session.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns false for null and for paths that are missing or that point to a directory.
     */
    private static boolean isRegularFile(String value) {
        return value != null && new File(value).isFile();
    }

    /**
     * Builds space-separated key=value tokens. scid uses the same eight-digit lowercase hex as the
     * suffix of socketName; for example, 255 becomes 000000ff. The display part adds new_display
     * and display_ime_policy when virtualDisplayMode is true. Otherwise it adds display_id only
     * for a non-negative displayId, so the default of -1 adds nothing.
     */
    private static String buildServerCommand(ScrcpyServerConfig config, boolean forward) {
        StringBuilder builder = new StringBuilder();
        builder.append("CLASSPATH=").append(ScrcpyServerConfig.REMOTE_SERVER_PATH).append(' ');
        builder.append("app_process / com.genymobile.scrcpy.Server ");
        builder.append(SERVER_VERSION).append(' ');
        builder.append("scid=").append(String.format(Locale.US, "%08x", config.scid)).append(' ');
        builder.append("log_level=info ");
        builder.append("video=").append(config.video).append(' ');
        builder.append("audio=").append(config.audio).append(' ');
        builder.append("control=").append(config.control).append(' ');
        builder.append("max_size=").append(config.maxSize).append(' ');
        builder.append("max_fps=").append(config.maxFps).append(' ');
        builder.append("video_bit_rate=").append(config.videoBitRate).append(' ');
        builder.append("tunnel_forward=").append(forward).append(' ');
        builder.append("cleanup=true ");
        // 保持唤醒，客户端断开时不息屏
        builder.append("stay_awake=true ");
        builder.append("power_off_on_close=false ");
        builder.append("power_on=true ");
        builder.append("clipboard_autosync=false ");
        // Codec options are left out when null or empty, so no bare key is sent.
        if (config.videoCodecOptions != null && config.videoCodecOptions.length() > 0) {
            builder.append("video_codec_options=")
                    .append(config.videoCodecOptions)
                    .append(' ');
        }
        builder.append("send_device_meta=").append(config.sendDeviceMeta).append(' ');
        builder.append("send_frame_meta=").append(config.sendFrameMeta).append(' ');
        builder.append("send_dummy_byte=").append(config.sendDummyByte).append(' ');
        // No trailing space follows this token, because each optional display token below begins
        // with its own space.
        builder.append("send_codec_meta=").append(config.sendCodecMeta);
        if (config.virtualDisplayMode) {
            builder.append(' ').append("new_display=").append(config.virtualDisplaySize).append(' ');
            builder.append("display_ime_policy=local");
        } else if (config.displayId >= 0) {
            builder.append(' ').append("display_id=").append(config.displayId);
        }
        Log.d(TAG, "scrcpy cmd: " + builder);
        LinkLog.stage("scrcpy-server 命令行", builder.toString());
        return builder.toString();
    }

    /**
     * Overwrites scrcpy-server.jar in the files directory in 8 KB chunks. It returns null when
     * context is null or when any read or write fails, which includes a missing asset.
     */
    private static String extractBundledServerJar(Context context) {
        if (context == null) {
            return null;
        }
        File out = new File(context.getFilesDir(), LOCAL_BUNDLED_SERVER_NAME);
        try (InputStream input = new BufferedInputStream(context.getAssets().open(LOCAL_BUNDLED_SERVER_NAME));
             OutputStream output = new FileOutputStream(out, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            return out.getAbsolutePath();
        } catch (IOException ignored) {
            return null;
        }
    }
}
