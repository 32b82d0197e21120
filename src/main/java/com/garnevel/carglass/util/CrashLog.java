/*
 * Records diagnostic breadcrumbs and uncaught Java exceptions to files that outlive the process.
 * step and stepFast add a timestamped line to an in-memory list capped at 400 entries and pass it
 * to appendTrace, which appends it to trace.txt and overwrites live.txt in the first candidate
 * directory that accepts the write. Reports from buildReport (device info, memory, stack traces,
 * the breadcrumb list) go through writeAll to every candidate directory. init must run first for
 * memory, version and screen info and for the two app directories; without a Context only the
 * external-storage directory is tried.
 */
package com.garnevel.carglass.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 全程序本地诊断 + 崩溃捕获。
 *
 * <p>安装 {@link Thread#setDefaultUncaughtExceptionHandler}，把未捕获的 Java 异常的完整堆栈
 * （含 {@code Caused by} 链）和启动面包屑写入数个冗余目录（{@code /sdcard/CarGlass/}、
 * 应用外部文件目录、应用内部文件目录）。
 *
 * <p>Java 异常捕获只覆盖 JVM 抛出的异常；GPU 驱动原生崩溃、native 堆 OOM、系统直接杀进程
 * 都走不到 handler。此时靠 trace.txt 的最后几行和 live.txt 的最后修改时间定位阶段：
 * <ol>
 *   <li>{@link #step}：记录阶段并 sync() 刷盘</li>
 *   <li>{@link #stepFast}：记录阶段但不 sync()</li>
 *   <li>{@link #stepMem}：记录阶段并附带内存快照</li>
 *   <li>{@link #heartbeat}：写一条存活心跳</li>
 *   <li>{@link #setSafeMode(boolean)}：记录安全模式标记，报告中一并输出</li>
 * </ol>
 *
 * <p>诊断文件（崩溃报告同时用 Log.e 打印到 logcat）：
 * <ul>
 *   <li><code>crash.txt</code>  -- 未捕获的 Java 异常报告</li>
 *   <li><code>trace.txt</code>  -- 追加写的每一步 + 心跳 + 内存，超限后截断到最后 1800 行</li>
 *   <li><code>live.txt</code>   -- 每次写 trace 时覆盖写为最新一行，最后修改时间 ≈ 最后活动时刻</li>
 *   <li><code>boot.txt</code>   -- 启动成功后写一次（报头 + 成功标记）</li>
 *   <li><code>diag.txt</code>   -- 按需手动导出</li>
 * </ul>
 *
 * <p>所有写入都不抛异常，哪怕文件系统异常也不会二次炸。已有的默认异常处理器（若存在）保持链式调用。
 */
public final class CrashLog {

    private static final String TAG = "CarGlass";
    /**
     * Subdirectory name used only under the external storage root, the first candidate directory.
     */
    private static final String DIR_NAME = "CarGlass";
    private static final String CRASH_FILE = "crash.txt";
    private static final String TRACE_FILE = "trace.txt";
    private static final String LIVE_FILE = "live.txt";
    private static final String BOOT_FILE = "boot.txt";
    private static final String DIAG_FILE = "diag.txt";

    /** 内存中保留的面包屑条数上限，超出时丢弃最早的一条。 */
    private static final int MAX_CRUMBS = 400;

    /**
     * Breadcrumb list, oldest first, changed only inside the synchronized step and stepFast;
     * buildReport reads it when it is called from dumpCrash, markBootOk or exportDiag, which also
     * hold the class lock.
     */
    private static final ArrayList<String> sCrumbs = new ArrayList<String>();
    /**
     * Whatever default handler existed before install, possibly null; the installed handler calls
     * the captured copy prev rather than reading this field.
     */
    private static Thread.UncaughtExceptionHandler sPrevHandler;
    /**
     * Application context, null until init receives a non-null argument; memLine, deviceInfo and
     * candidateDirs degrade to partial output without it.
     */
    private static Context sCtx;
    /**
     * Set only after registration succeeds, so a failed install can be retried and a repeated call
     * does not wrap the handler a second time.
     */
    private static boolean sInstalled;
    /**
     * Filled by writeAll only while empty, so it keeps the first successful path since the last
     * reset; only exportDiag clears it before writing.
     */
    private static String sLastPath = "";

    /**
     * 当前进程对 trace.txt 写过的行数。由 {@link #appendTrace(String, boolean)} 累加，
     * 超过 3000 行或文件超过 200000 字节时截断一次，避免无限膨胀。
     */
    private static int sTraceLines = 0;

    /** 安全模式标记，由 {@link #setSafeMode(boolean)} 设置，写入诊断报告。 */
    private static boolean sSafeMode = false;

    private CrashLog() {
    }

    /** 用 {@link Context#getApplicationContext()} 初始化。 */
    public static synchronized void init(Context ctx) {
        // A null argument is ignored and any earlier context stays in place.
        if (ctx != null) {
            // Keeping the application context rather than the caller's context avoids a static
            // reference holding an Activity alive.
            sCtx = ctx.getApplicationContext();
        }
    }

    /**
     * 安装全局 Uncaught Exception Handler，之后仍调用原有的默认 handler。
     * <p>注：只能捕获 JVM 抛的 Java 异常（含 {@code Caused by} 链）。native
     * crash（GPU 驱动 / malloc 失败 / 系统 SIGKILL）走不到这里。
     */
    public static synchronized void install() {
        if (sInstalled) {
            return;
        }
        try {
            sPrevHandler = Thread.getDefaultUncaughtExceptionHandler();
            final Thread.UncaughtExceptionHandler prev = sPrevHandler;
            Thread.setDefaultUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable ex) {
                            try {
                                // The dump sits in its own try so that a failure while writing the
                                // report still lets the previous handler run afterwards.
                                dumpCrash(t, ex);
                            } catch (Throwable ignored) {
                            }
                            try {
                                if (prev != null) {
                                    prev.uncaughtException(t, ex);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
            // Set after setDefaultUncaughtExceptionHandler returns; if that call throws,
            // sInstalled stays false.
            sInstalled = true;
            step("崩溃钩子已安装");
        } catch (Throwable ignored) {
        }
    }

    /** 记录启动阶段面包屑（并写入 trace 文件 + 同步刷盘）。 */
    public static synchronized void step(String msg) {
        try {
            // Produces lines such as "12:03:45.120 [main] msg", using stamp's fallback if
            // formatting fails.
            String line = stamp() + " [" + Thread.currentThread().getName() + "] " + msg;
            // At 400 entries the oldest entry at index 0 is dropped before adding, so the list
            // never grows beyond 400.
            if (sCrumbs.size() >= MAX_CRUMBS) {
                sCrumbs.remove(0);
            }
            sCrumbs.add(line);
            // The single-argument overload forces an fsync of both trace.txt and live.txt.
            appendTrace(line);
            Log.d(TAG, msg);
        } catch (Throwable ignored) {
        }
    }

    /** 同 {@link #step}，但写 trace 文件时不做 sync() 刷盘。 */
    public static synchronized void stepFast(String msg) {
        try {
            String line = stamp() + " [" + Thread.currentThread().getName() + "] " + msg;
            if (sCrumbs.size() >= MAX_CRUMBS) {
                sCrumbs.remove(0);
            }
            sCrumbs.add(line);
            // Skips the fsync: write() has already handed the bytes to the operating system, only
            // the forced write to storage is omitted, which makes this cheaper for frequent calls.
            appendTrace(line, false);
            Log.d(TAG, msg);
        } catch (Throwable ignored) {
        }
    }

    /** 记录面包屑，并附带一份内存快照。 */
    public static void stepMem(String stage) {
        // memLine is evaluated before step takes the class lock.
        step(stage + "  " + memLine());
    }

    /** 标记启动完成，并把当前报告写入 boot.txt。 */
    public static synchronized void markBootOk() {
        // Recorded first so the completion breadcrumb appears in the boot report built below.
        step("启动完成");
        // The separator goes to trace.txt and live.txt only, not to the breadcrumb list.
        appendTrace("======== BOOT OK "
                + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                + "（安全模式=" + sSafeMode + "） ========");
        try {
            // Passing a null exception leaves out the exception sections; boot.txt is overwritten
            // in every writable directory.
            writeAll(BOOT_FILE, buildReport("BOOT OK", null));
        } catch (Throwable ignored) {
        }
    }

    /**
     * 在 trace.txt 中写入进程启动分隔行。App 意外死亡后，上一条分隔行之后的
     * 最后几行就是死前最后执行到的位置。
     */
    public static void markProcStart() {
        try {
            // The full date, unlike stamp's time-only format, tells runs on different days apart;
            // the line is not added to breadcrumbs.
            String line = "======== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " 进程启动 ========";
            appendTrace(line);
        } catch (Throwable ignored) {
        }

    }

    /** 设置「安全模式」标记并记录一条面包屑。 */
    public static void setSafeMode(boolean on) {
        // Set before step so the breadcrumb and any later deviceInfo output show the new value.
        sSafeMode = on;
        step("安全模式=" + on + (on ? "（软件渲染 + 关闭模糊，用于排查 GPU/模糊崩溃）" : ""));
    }

    public static boolean isSafeMode() {
        return sSafeMode;
    }

    /** 第一个写入成功的日志路径；尚未写入成功则为空串。 */
    public static String lastPath() {
        return sLastPath;
    }

    /** 手动导出当前诊断快照到 diag.txt，返回第一个写入成功的路径（失败时为空串）。 */
    public static synchronized String exportDiag() {
        // Built before the reset, so the report cannot include this export's own write
        // breadcrumbs.
        String text = buildReport("DIAG（手动导出）", null);
        // Cleared so the returned path belongs to this export; it stays empty if no directory
        // accepted diag.txt.
        sLastPath = "";
        writeAll(DIAG_FILE, text);
        return sLastPath;
    }

    /**
     * 把一条存活心跳写入 trace.txt。不走 step()（不塞进面包屑），也不 fd.sync()。
     */
    public static void heartbeat() {
        // Bypasses step so frequent heartbeats do not push real breadcrumbs out of the 400-entry
        // list.
        appendTrace(stamp() + " [HB] alive  " + memLine(), false);
    }

    // --- 内部方法 ---

    /** 追加一行到 trace.txt 并覆盖写 live.txt，两者都 sync() 刷盘。 */
    private static synchronized void appendTrace(String line) {
        appendTrace(line, true);
    }

    /**
     * 追加一行到第一个可写目录的 trace.txt，并把 live.txt 覆盖写为这一行。
     * fdSync 为 true 时两个文件都调用 {@link FileOutputStream#getFD()}{@code .sync()}。
     */
    private static synchronized void appendTrace(String line, boolean fdSync) {
        // Directories are tried in priority order and the loop returns after the first success, so
        // each line lands in only one directory; a later line may go elsewhere if an earlier
        // directory starts failing.
        for (File dir : candidateDirs()) {
            if (dir == null) {
                continue;
            }
            try {
                // A directory that is missing and cannot be created is skipped.
                if (!dir.exists() && !dir.mkdirs()) {
                    continue;
                }
                File trace = new File(dir, TRACE_FILE);
                boolean overflow = false;
                FileOutputStream os = new FileOutputStream(trace, true);
                try {
                    os.write((line + "\n").getBytes("UTF-8"));
                    os.flush();
                } catch (Throwable e) {
                    try {
                        os.close();
                    } catch (Throwable ignored) {
                    }
                    throw e;
                }
                if (fdSync) {
                    try {
                        os.getFD().sync();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    os.close();
                } catch (Throwable ignored) {
                }
                // live：覆盖写，只保留最新一行
                try {
                    // Failures writing live.txt are caught by the inner catch, so a trace line
                    // that was written still counts and the loop still returns.
                    File live = new File(dir, LIVE_FILE);
                    os = new FileOutputStream(live, false);
                    try {
                        os.write(line.getBytes("UTF-8"));
                        os.flush();
                    } catch (Throwable e) {
                        try {
                            os.close();
                        } catch (Throwable ignored) {
                        }
                        throw e;
                    }
                    if (fdSync) {
                        try {
                            os.getFD().sync();
                        } catch (Throwable ignored) {
                        }
                    }
                    try {
                        os.close();
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                }
                // Counts lines written by this process, starting at 0; the byte-size check also
                // covers lines left by earlier runs.
                sTraceLines++;
                // For example, on the 3001st line of a run, or once an inherited file passes
                // 200000 bytes, the file is trimmed to 1800 lines.
                if (sTraceLines > 3000 || trace.length() > 200000L) {
                    overflow = true;
                }
                if (overflow) {
                    trimTrace(trace);
                }
                return;
            } catch (Throwable ignored) {
                // 尝试下一个候选目录
            }
        }
    }

    /**
     * 一行内存快照串。
     * <ul>
     *   <li>{@code avail} = 系统当前可用 MiB</li>
     *   <li>{@code total} = 设备总 RAM MiB</li>
     *   <li>{@code low} = 系统是否处于低内存状态</li>
     *   <li>{@code javaUsed} / {@code javaMax} = Java 堆已用 / 上限 MiB</li>
     * </ul>
     */
    private static String memLine() {
        // Returns a placeholder string instead of throwing, so callers can always concatenate the
        // result.
        try {
            Context ctx = sCtx;
            if (ctx == null) {
                return "mem=<no ctx>";
            }
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Integer division truncates to whole MiB, e.g. 1610612736 bytes becomes 1536.
            long avMi = mi.availMem / 1024 / 1024;
            long toMi = mi.totalMem / 1024 / 1024;
            // Used heap is the currently allocated heap minus its free part, not the ceiling.
            long jInit = Runtime.getRuntime().totalMemory()
                    - Runtime.getRuntime().freeMemory();
            // The heap ceiling, printed as javaMax.
            long jAvail = Runtime.getRuntime().maxMemory() / 1024 / 1024;
            return "mem avail=" + avMi + "MB total=" + toMi + "MB low=" + mi.lowMemory
                    + " javaUsed=" + (jInit / 1024 / 1024) + "MB javaMax=" + jAvail + "MB";
        } catch (Throwable ignored) {
            return "mem=<n/a>";
        }
    }

    /**
     * 把 trace.txt 截断到最后 1800 行，并把 sTraceLines 重置为保留的行数。
     */
    private static void trimTrace(File trace) {
        try {
            final int KEEP_TAIL = 1800;
            ArrayList<String> lines = new ArrayList<String>();
            // Reads the whole file into memory before rewriting it.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(trace), "UTF-8"));
            String s;
            while ((s = br.readLine()) != null) {
                lines.add(s);
            }
            br.close();
            // For example, 3001 lines gives skip = 1201 and keeps the last 1800; a file with 1800
            // lines or fewer gives skip = 0 and is rewritten unchanged.
            int skip = Math.max(0, lines.size() - KEEP_TAIL);
            StringBuilder sb = new StringBuilder();
            for (int k = skip; k < lines.size(); k++) {
                sb.append(lines.get(k)).append('\n');
            }
            // Overwrites in place with only the kept tail.
            FileOutputStream os = new FileOutputStream(trace, false);
            try {
                os.write(sb.toString().getBytes("UTF-8"));
                os.flush();
            } catch (Throwable e) {
                try { os.close(); } catch (Throwable ignored) {}
                throw e;
            }
            try { os.getFD().sync(); } catch (Throwable ignored) {}
            try { os.close(); } catch (Throwable ignored) {}
            // On success the counter equals the kept line count; if anything throws, it stays
            // above the limit and the next append tries trimming again.
            sTraceLines = lines.size() - skip;
        } catch (Throwable ignored) {
            // 截断失败不影响写入
        }
    }

    /**
     * Runs on the thread that threw; the class lock keeps concurrent breadcrumb writes out of the
     * report while it is built and written.
     */
    private static synchronized void dumpCrash(Thread t, Throwable ex) {
        String report = buildReport("CRASH thread=" + t.getName(), ex);
        writeAll(CRASH_FILE, report);
        // Logged after the files are written, so the message carries a path whenever sLastPath
        // already held one.
        Log.e(TAG, "崩溃已写入: " + sLastPath + "\n" + report);
    }

    /**
     * Sections in order: header, time, device info, exception and numbered causes when ex is
     * non-null, then the breadcrumb list and a closing hint.
     */
    private static String buildReport(String header, Throwable ex) {
        StringBuilder sb = new StringBuilder();
        sb.append("===== ").append(header).append(" =====\n");
        sb.append("time=").append(new Date().toString()).append('\n');
        sb.append(deviceInfo()).append('\n');
        if (ex != null) {
            sb.append("---- 异常 ----\n");
            try {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                sb.append(sw.toString());
            } catch (Throwable ignored) {
                sb.append(String.valueOf(ex)).append('\n');
            }
            int causeDepth = 0;
            Throwable cause = ex.getCause();
            // Prints at most 8 causes, numbered from 1, each under its own header.
            while (cause != null && causeDepth < 8) {
                sb.append("\n---- Caused by (").append(++causeDepth).append(") ----\n");
                try {
                    StringWriter sw = new StringWriter();
                    cause.printStackTrace(new PrintWriter(sw));
                    sb.append(sw.toString());
                } catch (Throwable ignored) {
                    sb.append(String.valueOf(cause)).append('\n');
                }
                cause = cause.getCause();
            }
            sb.append('\n');
        }
        // The count shown equals the number of breadcrumbs printed, at most 400.
        sb.append("---- 启动轨迹（最后 ").append(sCrumbs.size()).append(" 步）----\n");
        for (String line : sCrumbs) {
            sb.append(line).append('\n');
        }
        // 结尾的排查提示
        sb.append("\n提示：若此处只有启动轨迹而设备 /sdcard/CarGlass/crash.txt 不存在，")
          .append("说明崩溃发生在 Java 层之外（GPU 驱动原生崩溃 / native 堆 OOM）。")
          .append("请改看 trace.txt 的最后几行 + live.txt 的最后修改时间定位阶段。\n");
        return sb.toString();
    }

    private static String deviceInfo() {
        StringBuilder sb = new StringBuilder();
        // Each section has its own try, so a failure in one still leaves the other sections in the
        // output.
        try {
            if (sCtx != null) {
                PackageInfo pi = sCtx.getPackageManager()
                        .getPackageInfo(sCtx.getPackageName(), 0);
                sb.append("app_version=").append(pi.versionName).append(" (code ")
                        .append(pi.versionCode).append(")\n");
            }
        } catch (Throwable ignored) {
        }
        try {
            sb.append("model=").append(Build.MODEL).append('\n');
            sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
            sb.append("device=").append(Build.DEVICE).append('\n');
            sb.append("board=").append(Build.BOARD).append('\n');
            sb.append("cpu_abi=").append(Build.CPU_ABI).append('\n');
            sb.append("sdk=").append(Build.VERSION.SDK_INT)
                    .append(" release=").append(Build.VERSION.RELEASE).append('\n');
            sb.append("safe_mode=").append(sSafeMode).append('\n');
        } catch (Throwable ignored) {
        }
        try {
            if (sCtx != null) {
                DisplayMetrics dm = sCtx.getResources().getDisplayMetrics();
                sb.append("screen=").append(dm.widthPixels).append('x').append(dm.heightPixels)
                        .append(" density=").append(dm.density).append(" dpi=").append(dm.densityDpi)
                        .append('\n');
            }
        } catch (Throwable ignored) {
        }
        // memLine already appends its own placeholder on failure.
        sb.append(memLine()).append('\n');
        return sb.toString();
    }

    private static String stamp() {
        try {
            // A new formatter per call, because SimpleDateFormat is not safe to share across
            // threads.
            return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        } catch (Throwable ignored) {
            return "--:--:--";
        }
    }

    /** 冗余写入的目标目录列表（顺序 = 优先级）。 */
    private static File[] candidateDirs() {
        // Rebuilt on each call, up to three entries in priority order; without a context only the
        // external-storage entry can appear, and both write loops skip null entries.
        ArrayList<File> out = new ArrayList<File>();
        try {
            File ext = Environment.getExternalStorageDirectory();
            if (ext != null) {
                out.add(new File(ext, DIR_NAME)); // /sdcard/CarGlass/
            }
        } catch (Throwable ignored) {
        }
        if (sCtx != null) {
            try {
                File ext = sCtx.getExternalFilesDir(null);
                if (ext != null) {
                    out.add(ext); // /sdcard/Android/data/<pkg>/files/
                }
            } catch (Throwable ignored) {
            }
            try {
                out.add(sCtx.getFilesDir()); // 应用内部文件目录
            } catch (Throwable ignored) {
            }
        }
        return out.toArray(new File[0]);
    }

    /**
     * Unlike appendTrace, writes the same content to every writable directory.
     */
    private static void writeAll(String name, String content) {
        for (File dir : candidateDirs()) {
            if (dir == null) {
                continue;
            }
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    continue;
                }
                File f = new File(dir, name);
                // Opened without append, so each report replaces the previous file of that name.
                FileOutputStream os = new FileOutputStream(f, false);
                try {
                    os.write(content.getBytes("UTF-8"));
                    os.flush();
                } catch (Throwable e) {
                    try { os.close(); } catch (Throwable ignored) {}
                    throw e;
                }
                try { os.getFD().sync(); } catch (Throwable ignored) {}
                try { os.close(); } catch (Throwable ignored) {}
                if (sLastPath.length() == 0) {
                    sLastPath = f.getAbsolutePath();
                }
                // Each successful file adds a breadcrumb and a trace line; since the content was
                // built earlier, these breadcrumbs show only in later reports.
                step("日志写入 " + f.getAbsolutePath());
            } catch (Throwable ignored) {
            }
        }
    }
}
