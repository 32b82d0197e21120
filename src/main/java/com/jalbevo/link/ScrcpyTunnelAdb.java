/*
 * Routes scrcpy's ADB work two ways depending on config.tlsTransport. TLS targets go through
 * AdbCli, which runs the adb binary against config.adbTarget. Other targets open a fresh
 * ScrcpyAdbClient per call through connectOrThrow. Boolean methods swallow failures and report
 * false so callers can fall back, while openShell and startServer throw IOException and hand back
 * a live shell session. getStartupBlocker is the up-front check that the TLS path has the binary
 * it needs.
 */
package com.jalbevo.link;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * scrcpy 使用的 ADB 门面：非 TLS 走内置 {@link ScrcpyAdbClient}，
 * TLS 走 {@code adb} 二进制（{@link AdbCli}）。
 */
final class ScrcpyTunnelAdb {
    private ScrcpyTunnelAdb() {
    }

    /**
     * Used on TLS shell sessions whose output is not read; a close failure is dropped so it cannot
     * turn a successful launch into false.
     */
    private static void closeQuietly(AdbShellSession session) {
        if (session != null) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Probe only: it connects and releases the client at once, so true means the handshake
     * succeeded, not that a connection is held. The null check covers the TLS path, where
     * connectOrThrow returns null after adb connect.
     */
    public static boolean connect(Context context, ScrcpyServerConfig config) {
        if (config == null || TextUtils.isEmpty(config.adbTarget)) {
            return false;
        }
        try {
            ScrcpyAdbClient adb = connectOrThrow(context, config);
            if (adb != null) {
                adb.close();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 连接 ADB，失败时抛出异常。
     *
     * <p>TLS 模式下使用 {@code adb connect} 并返回 null，
     * 后续 push/forward/shell 均通过 adb 二进制操作。</p>
     */
    public static ScrcpyAdbClient connectOrThrow(Context context, ScrcpyServerConfig config) throws Exception {
        if (config == null || TextUtils.isEmpty(config.adbTarget)) {
            throw new IOException("missing adb target");
        }
        if (config.tlsTransport) {
            try {
                // parts[0] is used as the host and parts[1] as the port; a non-numeric port throws
                // NumberFormatException, which the generic catch below wraps into an IOException
                // naming the target.
                String[] parts = AdbCli.splitHostPort(config.adbTarget);
                int port = Integer.parseInt(parts[1]);
                String out = AdbCli.connect(context, parts[0], port);
                Log.i("ScrcpyTunnelAdb", "adb connect 输出: " + out);
                // The output text is checked case-insensitively, so output containing "Cannot
                // connect" becomes an IOException; null output is treated as success.
                if (out != null && (out.toLowerCase().contains("failed")
                        || out.toLowerCase().contains("cannot connect"))) {
                    throw new IOException("adb connect 失败: " + out.trim());
                }
                LinkLog.stage("ADB 握手（TLS）", config.adbTarget);
                // Null tells callers there is no in-process client, so later steps for this target
                // must go through AdbCli and must not dereference the result.
                return null;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("adb connect 失败: " + config.adbTarget, e);
            }
        }
        return ScrcpyAdbClient.connect(context, config);
    }

    public static boolean forward(ScrcpyServerConfig config, String host, int remotePort) {
        return true;
    }

    /** 车机 127.0.0.1:port → 手机 :port。 */
    public static boolean forwardBridge(Context context, ScrcpyServerConfig config, int port) {
        // The same port number is used on both sides. Any failure returns false so the caller can
        // fall back to connecting by IP, as the log lines say.
        if (context == null || config == null || TextUtils.isEmpty(config.adbTarget)) {
            return false;
        }
        if (config.tlsTransport) {
            try {
                boolean ok = AdbCli.forward(context, config.adbTarget, port,
                        "tcp:" + port);
                if (ok) {
                    Log.i("ScrcpyTunnelAdb", "ADB 转发桥端口已建立（TLS）：车机 127.0.0.1:"
                            + port + " -> 手机 :" + port);
                    LinkLog.stage("ADB 转发桥（TLS）",
                            "车机 127.0.0.1:" + port + " -> 手机 :" + port);
                } else {
                    Log.w("ScrcpyTunnelAdb", "ADB 转发桥端口（TLS）返回失败，回退直连 IP");
                }
                return ok;
            } catch (Throwable e) {
                Log.w("ScrcpyTunnelAdb", "ADB 转发桥端口（TLS）失败，回退直连 IP: " + e.getMessage());
                return false;
            }
        }
        ScrcpyAdbClient client = null;
        try {
            // This is the non-TLS path, so connectOrThrow returns a real client here; the finally
            // block closes it whether forward succeeds or not.
            client = connectOrThrow(context, config);
            boolean ok = client.forward(port, port);
            if (ok) {
                Log.i("ScrcpyTunnelAdb", "ADB 转发桥端口已建立：车机 127.0.0.1:" + port
                        + " -> 手机 :" + port);
            } else {
                Log.w("ScrcpyTunnelAdb", "ADB 转发桥端口返回非 OK，回退直连 IP");
            }
            return ok;
        } catch (Throwable e) {
            Log.w("ScrcpyTunnelAdb", "ADB 转发桥端口失败，回退直连 IP: " + e.getMessage());
            return false;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /** 无线启动 scrcpy-server 的阻塞原因；可启动时返回 null。 */
    public static String getStartupBlocker(Context context, ScrcpyServerConfig config) {
        if (config == null || TextUtils.isEmpty(config.adbTarget)) {
            // With no Context the string resource cannot be loaded, so a fixed English message is
            // returned instead.
            return context != null
                    ? context.getString(R.string.status_adb_connect_missing_target)
                    : "missing adb target";
        }
        // Only the TLS path needs the bundled adb binary; non-TLS startup uses the in-process
        // client and has no such blocker.
        if (config.tlsTransport && !AdbCli.isBinaryAvailable(context)) {
            return "车机缺少 adb 二进制（assets/adb）。"
                    + "请在车机端工程 src/main/assets/ 放入与车机 CPU 架构（多为 armv7/32 位）匹配的 adb 二进制后重新编译。";
        }
        return null;
    }

    public static AdbShellSession openShell(
            Context context, ScrcpyServerConfig config, String command) throws IOException {
        if (config == null || TextUtils.isEmpty(config.adbTarget)) {
            throw new IOException("missing adb target");
        }
        // TLS sessions come straight from AdbCli, with no client to manage.
        if (config.tlsTransport) {
            return AdbCli.shell(context, config.adbTarget, command);
        }
        try {
            ScrcpyAdbClient client = connectOrThrow(context, config);
            // The client is closed only if opening the shell fails; on success it is left open
            // alongside the returned session.
            try {
                return client.openShell(command);
            } catch (IOException e) {
                client.close();
                throw e;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not start adb shell", e);
        }
    }

    public static boolean pushServer(Context context, ScrcpyServerConfig config, String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return false;
        }
        File file = new File(localPath);
        if (!file.isFile()) {
            return false;
        }
        // Both branches push to the same fixed device path; the local file must already exist as a
        // regular file, or false is returned before any connection.
        if (config.tlsTransport) {
            try {
                boolean ok = AdbCli.push(context, config.adbTarget, localPath,
                        "/data/local/tmp/scrcpy-server.jar");
                if (ok) {
                    LinkLog.stage("推送 scrcpy-server（TLS）",
                            file.length() + "B -> /data/local/tmp/scrcpy-server.jar");
                }
                return ok;
            } catch (Throwable e) {
                Log.w("ScrcpyTunnelAdb", "adb push 失败: " + e.getMessage());
                return false;
            }
        }
        // try-with-resources closes the client after the push; any exception, including a missing
        // target, yields false.
        try (ScrcpyAdbClient client = connectOrThrow(context, config)) {
            return client.push(file, "/data/local/tmp/scrcpy-server.jar");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean removeForward(ScrcpyServerConfig config, int port) {
        return true;
    }

    public static boolean removeReverse(Context context, ScrcpyServerConfig config, String remote) {
        return true;
    }

    public static boolean reverse(Context context, ScrcpyServerConfig config, String remote, int port) {
        return true;
    }

    /**
     * True means a shell was opened and closed, not that the command finished or succeeded; the
     * session is closed at once without reading its output.
     */
    public static boolean runShellCommand(Context context, ScrcpyServerConfig config, String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        if (config.tlsTransport) {
            try {
                closeQuietly(AdbCli.shell(context, config.adbTarget, command));
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
        ScrcpyAdbClient client = null;
        try {
            client = connectOrThrow(context, config);
            ScrcpyAdbClient.AdbShellSession session = client.openShell(command);
            if (session != null) {
                session.close();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public static AdbShellSession startServer(
            Context context, ScrcpyServerConfig config, String command) throws IOException {
        if (config == null || TextUtils.isEmpty(config.adbTarget)) {
            throw new IOException("missing adb target");
        }
        if (config.tlsTransport) {
            // Same flow as openShell, except the TLS launch command is also recorded in LinkLog.
            LinkLog.stage("启动 scrcpy-server（TLS）", command);
            return AdbCli.shell(context, config.adbTarget, command);
        }
        try {
            ScrcpyAdbClient client = connectOrThrow(context, config);
            try {
                return client.openShell(command);
            } catch (IOException e) {
                client.close();
                throw e;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not start adb shell", e);
        }
    }
}
