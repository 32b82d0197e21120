/*
 * Runs an adb executable bundled in the app's assets, and opens plain TCP sockets for use as
 * scrcpy channels. Every command first goes through getBinary, which lazily copies the executable
 * and the key files into filesDir/adbbin. It then starts adb with HOME and ANDROID_ADB_HOME
 * pointing at that same directory. One-shot commands use runAdb, which collects merged output on a
 * reader thread and then polls for the exit code. The shell method instead starts a long-running
 * process that CliShellSession drains. The static fields sAdbBinary, sNoBinary and sInstalling are
 * shared across threads, and once sNoBinary is set every later call fails at once for the rest of
 * the process.
 */
package com.jalbevo.link;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 车机上直接执行内置 adb 二进制的工具类，另含 TCP 通道实现。
 * <p>
 * 负责从 assets 安装 adb 二进制与 adbkey，并提供
 * connect / pair / devices / shell / shell-output / push / forward 等方法。
 * 调用方需把 assets/adb、assets/adbkey、assets/adbkey.pub 放进 app/src/main/assets/，
 * 其中 adb 二进制须与车机 CPU 架构匹配。
 */
final class AdbCli {

    private static final String TAG = "AdbCli";
    private static final String ASSET_ADB = "adb";
    private static final String ASSET_ADBKEY = "adbkey";
    private static final String ASSET_ADBKEY_PUB = "adbkey.pub";

    /**
     * In runAdb this bound is applied twice, first to the output reader join and then to the exit
     * poll, so a command that never exits can take up to about 40 s before returning.
     */
    private static final int RUN_TIMEOUT_MS = 20_000;
    /**
     * Bounds only the TCP connect in TcpChannel; no read timeout is set on the socket.
     */
    private static final int SOCKET_TIMEOUT_MS = 5_000;

    /** <filesDir>/adbbin/adb，由 ensureInstalled() 填充 */
    private static volatile File sAdbBinary;
    /**
     * Lets only one thread copy the binary at a time; it is cleared in a finally block, so an
     * install that fails without setting sNoBinary can be retried.
     */
    private static final AtomicBoolean sInstalling = new AtomicBoolean(false);
    /** true 表示 assets 中没有可用（可执行）的 adb 二进制 */
    private static volatile boolean sNoBinary;

    private AdbCli() {}

    /* ───────── adb 命令封装 ───────── */

    static final String NO_BINARY_MSG =
            "车机缺少 adb 二进制（assets/adb）。请在车机端工程 src/main/assets/ 放入"
                    + "与车机 CPU 架构（多为 armv7/32 位）匹配的 adb 二进制后重新编译。";

    /**
     * Checks canExecute again after ensureInstalled, so a cached file that has lost its execute
     * permission is also reported as a missing binary.
     */
    public static File getBinary(Context context) throws IOException {
        ensureInstalled(context);
        if (sAdbBinary == null || !sAdbBinary.canExecute()) {
            throw new IOException(NO_BINARY_MSG);
        }
        return sAdbBinary;
    }

    /** 是否能拿到可执行的 adb 二进制（assets 内置）。不抛异常。 */
    public static boolean isBinaryAvailable(Context context) {
        // Catches every Throwable. Calling it may therefore perform the first install as a side
        // effect, without reporting why that install failed.
        try {
            getBinary(context);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * 把 adb 二进制 & adbkey 安装到 {@code <filesDir>/adbbin/}。
     * 同一时刻只有一个线程执行安装，其它线程等待 200ms 后检查安装结果。
     */
    private static void ensureInstalled(Context context) throws IOException {
        if (sAdbBinary != null && sAdbBinary.canExecute()) return;
        if (sNoBinary) throw new IOException(NO_BINARY_MSG);
        // A thread that loses the race sleeps 200 ms and then checks once. If the installer is not
        // finished by then, this caller gets NO_BINARY_MSG, but sNoBinary stays false, so a later
        // call can still succeed.
        if (!sInstalling.compareAndSet(false, true)) {
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            if (sAdbBinary == null || !sAdbBinary.canExecute()) {
                throw new IOException(NO_BINARY_MSG);
            }
            return;
        }
        try {
            File workDir = new File(context.getFilesDir(), "adbbin");
            // A mkdirs failure is only logged; the FileOutputStream below would then fail and be
            // reported as a missing binary.
            if (!workDir.exists() && !workDir.mkdirs()) {
                Log.w(TAG, "无法创建 adbbin 目录");
            }
            File out = new File(workDir, ASSET_ADB);
            // An existing file is reused as is and never re-copied, so a changed asset is only
            // picked up after the installed file is deleted.
            if (!out.exists()) {
                InputStream in = null;
                OutputStream os = null;
                try {
                    in = context.getAssets().open(ASSET_ADB);
                    os = new FileOutputStream(out);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
                    os.flush();
                } catch (IOException e) {
                    // Any copy error, whether the asset is missing or the write fails, marks the
                    // binary absent for the process lifetime. The partial file is deleted so that
                    // the next app start copies it again.
                    sNoBinary = true;
                    out.delete();
                    throw new IOException(NO_BINARY_MSG, e);
                } finally {
                    closeQuietly(in);
                    closeQuietly(os);
                }
            }
            // Errors here are ignored because the canExecute check below decides the outcome. The
            // chmod runs last, so the final mode is owner-only 0700.
            try {
                out.setExecutable(true, false);
                Runtime.getRuntime().exec("chmod 0700 " + out.getAbsolutePath()).waitFor();
            } catch (Throwable ignored) {}
            // The keys are copied before the executable check, so they are installed even when the
            // binary then proves unusable.
            installAdbKeys(context, workDir);
            if (!out.canExecute()) {
                sNoBinary = true;
                throw new IOException(NO_BINARY_MSG + "（无法执行，请确认架构匹配）");
            }
            // Published only after every check has passed, so the fast path in other threads never
            // sees a half-installed file.
            sAdbBinary = out;
            Log.i(TAG, "adb 二进制就绪: " + out.getAbsolutePath());
        } finally {
            sInstalling.set(false);
        }
    }

    /** 把 assets/adbkey + adbkey.pub 复制到 {@code <home>/.android/} */
    private static void installAdbKeys(Context context, File workDir) {
        // Uses the same adbbin directory that applyAdbEnv exports as HOME, so adb finds the keys
        // under HOME/.android.
        File androidDir = new File(workDir, ".android");
        if (!androidDir.exists()) androidDir.mkdirs();
        copyAsset(context, ASSET_ADBKEY, new File(androidDir, ASSET_ADBKEY));
        copyAsset(context, ASSET_ADBKEY_PUB, new File(androidDir, ASSET_ADBKEY_PUB));
        try {
            new File(androidDir, ASSET_ADBKEY).setReadable(true, false);
            new File(androidDir, ASSET_ADBKEY_PUB).setReadable(true, false);
        } catch (Throwable ignored) {}
    }

    /**
     * Skips a file that already exists. Failures are swallowed and any partial output is deleted,
     * so a missing key asset causes no error here.
     */
    private static void copyAsset(Context context, String assetName, File out) {
        if (out.exists()) return;
        InputStream in = null;
        OutputStream os = null;
        try {
            in = context.getAssets().open(assetName);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            os.flush();
        } catch (Throwable ignored) {
            out.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(os);
        }
    }

    private static String runAdb(Context context, List<String> args, long timeoutMs) throws IOException {
        return runAdb(context, args, timeoutMs, null);
    }

    /**
     * exitCode is an optional one-element out-parameter. A non-zero exit that still printed text
     * returns that text without throwing; for example, a failed push that prints an error message
     * returns the message and leaves code[0] non-zero.
     */
    private static String runAdb(Context context, List<String> args, long timeoutMs, int[] exitCode)
            throws IOException {
        File adb = getBinary(context);
        List<String> cmd = new ArrayList<>();
        cmd.add(adb.getAbsolutePath());
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        applyAdbEnv(pb, context);
        // Merging stderr into stdout puts adb's error messages into the returned string and lets
        // one reader thread drain both streams.
        pb.redirectErrorStream(true);
        Log.d(TAG, "runAdb: " + TextUtils.join(" ", cmd));
        LinkLog.stage("adb 命令", TextUtils.join(" ", cmd));
        Process p = pb.start();
        // Output is read before waiting, because the reader stops at end of stream, which normally
        // comes when adb exits.
        String out = readProcessOutput(p, timeoutMs);
        int code = waitFor(p, timeoutMs);
        if (exitCode != null) exitCode[0] = code;
        // Throws only for a failure with no output. A timeout yields code -1, so a command that
        // timed out and printed nothing ends up here.
        if (code != 0 && TextUtils.isEmpty(out)) {
            throw new IOException("adb 命令退出码 " + code + ": " + TextUtils.join(" ", cmd));
        }
        return out;
    }

    private static void applyAdbEnv(ProcessBuilder pb, Context context) {
        File homeDir = new File(context.getFilesDir(), "adbbin");
        pb.environment().put("ANDROID_ADB_HOME", homeDir.getAbsolutePath());
        pb.environment().put("HOME", homeDir.getAbsolutePath());
    }

    /**
     * Each line is stored with a trailing '\n' whatever its original terminator was. If the join
     * times out, whatever has arrived so far is returned; the daemon reader may keep running but
     * does not keep the process alive.
     */
    private static String readProcessOutput(Process p, long timeoutMs) {
        final StringBuilder sb = new StringBuilder();
        Thread t = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    synchronized (sb) { sb.append(line).append('\n'); }
                }
            } catch (IOException ignored) {}
        }, "scrcpycar-adb-read");
        t.setDaemon(true);
        t.start();
        // 等待读取线程读完输出（最多 timeoutMs）
        try { t.join(timeoutMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        synchronized (sb) { return sb.toString(); }
    }

    /**
     * Polls exitValue every 100 ms. It returns -1 after destroying the process, either at the
     * deadline or on interrupt, and an interrupt is re-flagged on the current thread.
     */
    private static int waitFor(Process p, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                return p.exitValue();
            } catch (IllegalThreadStateException ignored) {
                try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }
        try { p.destroy(); } catch (Throwable ignored) {}
        return -1;
    }

    /* ───────── 常用 adb 命令 ───────── */

    /** adb connect host:port */
    public static String connect(Context context, String ip, int port) throws IOException {
        // Rejects an empty host or a port of zero or less, but has no upper port bound. For
        // example, ("h", 5555) becomes the arguments connect h:5555.
        if (TextUtils.isEmpty(ip) || port <= 0) {
            throw new IOException("connect 参数无效");
        }
        List<String> args = new ArrayList<>();
        args.add("connect");
        args.add(ip + ":" + port);
        return runAdb(context, args, RUN_TIMEOUT_MS);
    }

    /** adb pair host:port code（无线调试配对） */
    public static String pair(Context context, String ip, int port, String code) throws IOException {
        if (TextUtils.isEmpty(ip) || port <= 0 || TextUtils.isEmpty(code)) {
            throw new IOException("pair 参数无效");
        }
        List<String> args = new ArrayList<>();
        args.add("pair");
        args.add(ip + ":" + port);
        args.add(code);
        return runAdb(context, args, RUN_TIMEOUT_MS);
    }

    /** adb devices */
    public static String devices(Context context) throws IOException {
        List<String> args = new ArrayList<>();
        args.add("devices");
        return runAdb(context, args, RUN_TIMEOUT_MS);
    }

    /** adb -s serial ... 或无 serial 直接跑 */
    private static void addSerial(List<String> args, String serial) {
        // With an empty or null serial no -s flag is added, and adb picks its own default device.
        if (!TextUtils.isEmpty(serial)) {
            args.add("-s");
            args.add(serial);
        }
    }

    /**
     * adb -s serial shell command —— 启动一个后台 shell 会话，后台线程持续读取 stdout。
     * <p>调用方通过 {@link AdbShellSession#getEarlyOutput()} / {@link AdbShellSession#isAlive()}
     * 轮询，用完 {@link AdbShellSession#close()} 关闭。
     */
    public static AdbShellSession shell(Context context, String serial, String shellCmd) throws IOException {
        // The command is passed as a single argument, so the remote shell parses the whole string.
        // Unlike runAdb, this path has no timeout and no LinkLog stage.
        if (TextUtils.isEmpty(shellCmd)) throw new IOException("missing shell command");
        File adb = getBinary(context);
        List<String> cmd = new ArrayList<>();
        cmd.add(adb.getAbsolutePath());
        addSerial(cmd, serial);
        cmd.add("shell");
        cmd.add(shellCmd);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        applyAdbEnv(pb, context);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        Log.i(TAG, "adb shell 已启动: " + shellCmd);
        // The returned session owns the process, and the caller must close it to stop adb.
        return new CliShellSession(p);
    }

    /**
     * 短时间 shell 输出捕获：等待进程结束（最多 8 秒），返回已收到的 stdout+stderr 后关闭会话。
     *
     * @return 已收到的输出；超时未退出也会返回到超时那一刻已收到的内容。
     */
    public static String shellForOutput(Context context, String serial, String shellCmd)
            throws IOException {
        // Polls every 150 ms for up to 8 s. The text returned is capped by CliShellSession's
        // early-output buffer at about 8192 characters.
        AdbShellSession session = shell(context, serial, shellCmd);
        long deadline = System.currentTimeMillis() + 8_000L;
        while (System.currentTimeMillis() < deadline && session.isAlive()) {
            try { Thread.sleep(150); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Read before close, because closing stops the pump that fills the buffer.
        String out = session.getEarlyOutput();
        closeQuietly(session);
        return out == null ? "" : out;
    }

    /** adb -s serial push local remote */
    public static boolean push(Context context, String serial, String local, String remote) throws IOException {
        // Returns false without running adb when either path is empty or the local path is not a
        // regular file.
        if (TextUtils.isEmpty(local) || TextUtils.isEmpty(remote)) return false;
        File file = new File(local);
        if (!file.isFile()) return false;
        List<String> args = new ArrayList<>();
        addSerial(args, serial);
        args.add("push");
        args.add(local);
        args.add(remote);
        // Returns true only when adb exits with code 0; it throws only on silent failure.
        int[] code = new int[1];
        runAdb(context, args, RUN_TIMEOUT_MS, code);
        return code[0] == 0;
    }

    /** adb -s serial forward tcp:localPort remoteSpec */
    public static boolean forward(Context context, String serial, int localPort, String remoteSpec) throws IOException {
        List<String> args = new ArrayList<>();
        addSerial(args, serial);
        args.add("forward");
        args.add("tcp:" + localPort);
        // remoteSpec is passed through unchecked; for example, (null, 27183, "localabstract:x")
        // runs adb forward tcp:27183 localabstract:x.
        args.add(remoteSpec);
        // True only when adb exits with code 0.
        int[] code = new int[1];
        runAdb(context, args, RUN_TIMEOUT_MS, code);
        return code[0] == 0;
    }

    /** adb -s serial forward --remove tcp:localPort */
    public static void removeForward(Context context, String serial, int localPort) {
        List<String> args = new ArrayList<>();
        addSerial(args, serial);
        args.add("forward");
        args.add("--remove");
        args.add("tcp:" + localPort);
        // Removal is best effort, and every error, including a missing binary, is swallowed.
        try {
            runAdb(context, args, RUN_TIMEOUT_MS);
        } catch (Throwable ignored) {}
    }

    /* ───────── TCP 通道实现 ───────── */

    public static final class TcpChannel implements ScrcpyChannel {
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private volatile boolean closed;

        /**
         * Connects with a 5 s timeout. TCP_NODELAY sends small writes immediately instead of
         * batching them.
         */
        public TcpChannel(String host, int port) throws IOException {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        }

        @Override public InputStream input()  { return input; }
        @Override public OutputStream output() { return output; }
        /**
         * Synchronized and guarded by closed, so repeated or concurrent calls close the socket
         * only once.
         */
        @Override public synchronized void close() throws IOException {
            if (closed) return;
            closed = true;
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /* ───────── 长驻 shell 会话实现 ───────── */

    public static final class CliShellSession implements AdbShellSession {
        private final Process process;
        private final Thread pump;
        /**
         * True from construction until the pump loop ends or close is called; isAlive reports this
         * flag, not the process state.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final Object lock = new Object();
        private final StringBuilder early = new StringBuilder();
        private volatile IOException error;

        /**
         * The pump starts in the constructor so output is drained from the first byte and adb
         * cannot block on a full pipe.
         */
        public CliShellSession(Process p) {
            this.process = p;
            this.pump = new Thread(this::pumpLoop, "scrcpycar-adb-shell-cli");
            this.pump.setDaemon(true);
            this.pump.start();
        }

        private void pumpLoop() {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    synchronized (lock) {
                        // The cap is checked before each append, so the buffer can pass 8192 by
                        // one line. Lines after the cap are read and dropped, which keeps the pipe
                        // drained.
                        if (early.length() < 8192) early.append(line).append('\n');
                    }
                }
            } catch (IOException e) {
                // Stored so that awaitStartup can rethrow it on the caller's thread.
                error = e;
            } finally {
                // End of stream means the session is over: the flag drops and the process is
                // destroyed.
                running.set(false);
                try { process.destroy(); } catch (Throwable ignored) {}
            }
        }

        @Override
        public void awaitStartup(long timeoutMs) throws IOException {
            // Polls every 100 ms. It throws on a stored read error, or as soon as the output
            // contains "exception" in any case; for example, text holding
            // "java.lang.IllegalStateException" becomes an IOException with the trimmed output.
            // Otherwise it returns normally on timeout or when the process ends.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                if (error != null) throw error;
                String out = getEarlyOutput();
                if (!TextUtils.isEmpty(out)) {
                    String lower = out.toLowerCase(Locale.US);
                    if (lower.contains("exception")) throw new IOException(out.trim());
                }
                if (!running.get()) break;
                try { Thread.sleep(100); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Checked again because the pump may have failed between the last check and the loop
            // exit.
            if (error != null) throw error;
        }

        @Override
        public void close() {
            running.set(false);
            // Closing the stream unblocks readLine in the pump; the join then waits at most 1 s
            // for the pump to finish.
            try { process.getInputStream().close(); } catch (Throwable ignored) {}
            try { process.destroy(); } catch (Throwable ignored) {}
            try { pump.join(1000L); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public String getEarlyOutput() {
            synchronized (lock) { return early.toString(); }
        }

        @Override
        public boolean isAlive() { return running.get(); }
    }

    /* ───────── 拆分 host:port ───────── */
    public static String[] splitHostPort(String address) throws IOException {
        if (TextUtils.isEmpty(address)) throw new IOException("Invalid adb target: null");
        // Splits at the last colon, so "a:b:5555" gives "a:b" and "5555". ":5555" and "host:" are
        // rejected, and the port text is not checked to be numeric.
        int idx = address.lastIndexOf(':');
        if (idx <= 0 || idx >= address.length() - 1) {
            throw new IOException("Invalid adb target: " + address);
        }
        return new String[]{address.substring(0, idx), address.substring(idx + 1)};
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) {}
    }

    /**
     * Needed separately because AdbShellSession.close is declared on the interface, while callers
     * hold the session type rather than Closeable.
     */
    private static void closeQuietly(AdbShellSession s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) {}
    }
}
