/*
 * Appends timestamped notes and stack traces to one log file and to logcat. It also installs a
 * process-wide handler that records uncaught exceptions before handing them to the previous
 * handler. resolveLogPath probes candidate locations in order by writing and deleting a small
 * probe file, and caches the winner in sLogPath. The app-specific candidates are considered only
 * once init or install has supplied a Context. info and log both go through appendToFile, which
 * swallows every error so logging never throws.
 */
package com.jalbevo.link;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 将 try/catch 到的异常、以及未捕获的崩溃都写到一个文件里，
 * 方便不带 adb 的情况下定位问题。
 * 
 * 文件位置优先级（取第一个实际可写的）：
 *  1) 外部存储根目录下 CarGlass/xiaoxue_link_crash.log
 *  2) Android/data/<pkg>/files/xiaoxue_link_crash.log
 *  3) /data/data/<pkg>/files/xiaoxue_link_crash.log
 * 
 * crashFilePath() 提供"当前日志文件路径"以便 UI 提示用户。
 */
public final class CrashLogger {

    private static final String TAG = "XiaoXueLink";
    private static final String FILE_NAME = "xiaoxue_link_crash.log";
    private static final String DIR_NAME = "CarGlass";
    /**
     * null until init or install runs, or until the first append made while a Context is known.
     */
    private static String sLogPath;
    /**
     * Holds the application context rather than the Context the caller passed.
     */
    private static Context sCtx;

    private CrashLogger() {}

    /** 初始化 Context，供路径优先级计算 */
    public static void init(Context ctx) {
        if (ctx != null) {
            sCtx = ctx.getApplicationContext();
        }
        sLogPath = resolveLogPath();
    }

    /**
     * Creates the parent directories, writes one byte to a sibling probe file and deletes it.
     * Returns true only if that write succeeded and the probe then existed; the log file itself is
     * not touched.
     */
    private static boolean canWrite(File f) {
        File parent = f.getParentFile();
        if (parent != null) {
            try {
                parent.mkdirs();
            } catch (Throwable ignored) {
            }
        }
        if (parent != null && parent.exists()) {
            File probe = new File(parent, FILE_NAME + ".probe");
            Writer w = null;
            boolean ok;
            try {
                w = new FileWriter(probe, false);
                w.write("1");
                w.flush();
                ok = probe.exists();
            } catch (Throwable t) {
                if (w != null) {
                    try {
                        w.close();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    probe.delete();
                } catch (Throwable ignored) {
                }
                return false;
            }
            try {
                w.close();
            } catch (Throwable ignored) {
            }
            try {
                probe.delete();
            } catch (Throwable ignored) {
            }
            return ok;
        }
        return false;
    }

    private static String resolveLogPath() {
        List<File> candidates = new ArrayList<>();
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd != null) {
                candidates.add(new File(new File(sd, DIR_NAME), FILE_NAME));
            }
        } catch (Throwable ignored) {
        }
        if (sCtx != null) {
            try {
                File ex = sCtx.getExternalFilesDir(null);
                if (ex != null) {
                    candidates.add(new File(ex, FILE_NAME));
                }
            } catch (Throwable ignored) {
            }
            try {
                File in = new File(sCtx.getFilesDir(), FILE_NAME);
                candidates.add(in);
            } catch (Throwable ignored) {
            }
        }
        for (File f : candidates) {
            if (canWrite(f)) {
                return f.getAbsolutePath();
            }
        }
        // When no candidate is writable, the first candidate is still used; with no candidates at
        // all, the file name is placed at the filesystem root.
        return candidates.isEmpty() ? "/" + FILE_NAME : candidates.get(0).getAbsolutePath();
    }

    /** 对外显示当前日志文件完整路径，UI 用来提示"请用文件管理器取回" */
    public static String crashFilePath() {
        // Before any path is resolved, this falls back to the external-storage directory, or a
        // root-relative path if that lookup fails.
        if (sLogPath != null) {
            return sLogPath;
        }
        try {
            File sd = Environment.getExternalStorageDirectory();
            if (sd != null) {
                return new File(new File(sd, DIR_NAME), FILE_NAME).getAbsolutePath();
            }
        } catch (Throwable ignored) {
        }
        return "/" + DIR_NAME + "/" + FILE_NAME;
    }

    /** 向控制台 + 磁盘写一条带时间戳的排查信息. */
    public static void info(String stage, String detail) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe and this
        // may run on any thread.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = "[" + ts + "] " + stage + ": " + detail;
        Log.i(TAG, line);
        appendToFile(line);
    }

    /** 安装全局未捕获异常处理器，并记录日志文件位置 */
    public static void install(final Context ctx) {
        if (ctx != null) {
            sCtx = ctx.getApplicationContext();
        }
        init(ctx);
        // The previous handler is captured before replacement so the crash is recorded first and
        // then still delegated to it.
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log("UNCAUGHT@" + t.getName(), e);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });
        info("CrashLogger", "已安装全局异常捕获，崩溃将写入 " + crashFilePath());
        String stored = crashFilePath();
        // When the chosen path lies outside external storage, a second note records where the file
        // actually is.
        if (!stored.startsWith("/sdcard")
                && !stored.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            info("CrashLogger",
                    "注：因存储权限限制，日志实际写入「" + stored + "」。"
                            + "请用文件管理器进入该目录、或电脑 adb pull 取出后发我即可定位问题。");
        }
    }

    /** 写入异常详情到 logcat + 磁盘. */
    public static void log(String stage, Throwable t) {
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        StringWriter w = new StringWriter();
        w.append("[").append(ts).append("] ").append(stage).append(":\n");
        t.printStackTrace(new PrintWriter(w));
        String text = w.toString();
        Log.e(TAG, text);
        appendToFile(text);
        // A short one-line summary follows the full trace in logcat.
        Log.e(TAG, stage + " => " + t + "  (详情见 " + crashFilePath() + ")");
    }

    private static void appendToFile(String content) {
        // Resolves lazily when logging starts before init but a Context is already known; without
        // a Context, crashFilePath's fallback is used.
        if (sLogPath == null && sCtx != null) {
            sLogPath = resolveLogPath();
        }
        FileWriter fw = null;
        try {
            File out = new File(crashFilePath());
            File parent = out.getParentFile();
            if (parent != null) {
                try {
                    parent.mkdirs();
                } catch (Throwable ignored) {
                }
            }
            // Opened in append mode, so each entry adds to the existing file.
            fw = new FileWriter(out, true);
            fw.write(content);
            fw.write("\n");
            fw.flush();
        } catch (Throwable ignored) {
            // 最后一道防线：失败也不要再抛
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** 在主线程弹一条诊断 Toast，可从任意线程调用。 */
    public static void toast(final Context ctx, final String msg) {
        if (ctx == null) {
            return;
        }
        try {
            // Posted to the main looper because a Toast must be created and shown on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(ctx, "诊断: " + msg, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
