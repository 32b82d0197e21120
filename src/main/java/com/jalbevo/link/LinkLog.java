/*
 * Keeps a short in-memory history of connection steps and forwards every step line to CrashLogger
 * under the "CONNECT" tag. stage formats each line with the milliseconds since the last
 * beginSession and, when set, the session token, appends it to a ring capped at MAX_LINES, then
 * logs it. recent, recentLines and dump read the ring under the same lock as stage. beginSession
 * resets the ring, start time and token, so elapsed times in later lines count from the latest
 * call, while clearSession empties the ring but keeps start time and token.
 */
package com.jalbevo.link;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * 连接阶段日志：内存环形缓冲，同时写入落盘日志文件。
 */
final class LinkLog {
    /**
     * Once the ring grows past this count, the oldest lines are dropped.
     */
    private static final int MAX_LINES = 80;
    /**
     * truncate cuts details longer than this and appends the original length.
     */
    private static final int MAX_DETAIL = 300;

    private static final ArrayDeque<String> RING = new ArrayDeque<String>();
    /**
     * Set at class load, so stage calls before any beginSession measure from then.
     */
    private static long sessionStart = System.currentTimeMillis();
    /**
     * -1 means no token; stage prints "#token" only when it is zero or more. volatile lets stage
     * read it without taking the ring lock.
     */
    private static volatile int currentToken = -1;

    private LinkLog() {
    }

    public static void beginSession(String reason) {
        beginSession(reason, -1);
    }

    public static void beginSession(String reason, int token) {
        synchronized (RING) {
            RING.clear();
        }
        sessionStart = System.currentTimeMillis();
        currentToken = token;
        stage("连接开始", reason);
    }

    /** 清空内存中的历史记录，落盘文件保留 */
    public static void clearSession() {
        synchronized (RING) {
            RING.clear();
        }
        stage("日志已清空", "上一轮内容已从内存移除，落盘文件仍保留");
    }

    public static void stage(String step) {
        stage(step, null);
    }

    public static void stage(String step, String detail) {
        // Example: a step 1532 ms after beginSession with token 4 and detail "x" becomes "+1532ms
        // #4 step | x".
        long elapsed = System.currentTimeMillis() - sessionStart;
        StringBuilder line = new StringBuilder(96);
        line.append('+').append(elapsed).append("ms ");
        int tok = currentToken;
        if (tok >= 0) {
            line.append('#').append(tok).append(' ');
        }
        line.append(step);
        if (detail != null && !detail.isEmpty()) {
            line.append(" | ").append(truncate(detail));
        }
        String text = line.toString();
        synchronized (RING) {
            RING.addLast(text);
            // Trimming from the head keeps only the newest MAX_LINES.
            while (RING.size() > MAX_LINES) {
                RING.pollFirst();
            }
        }
        CrashLogger.info("CONNECT", text);
    }

    public static void fail(String step, Throwable t) {
        stage("!! 失败@" + step, describe(t));
    }

    public static String recent(int maxSteps) {
        ArrayDeque<String> snapshot;
        synchronized (RING) {
            // Copying under the lock lets the formatting below run without holding it.
            snapshot = new ArrayDeque<String>(RING);
        }
        ArrayDeque<String> steps = new ArrayDeque<String>();
        // 取最新的若干阶段，保持时间顺序
        while (!snapshot.isEmpty() && steps.size() < maxSteps) {
            // Taking from the tail and adding to the front yields the newest maxSteps lines in
            // time order; a maxSteps of zero or less returns an empty string.
            steps.addFirst(shortName(snapshot.pollLast()));
        }
        StringBuilder sb = new StringBuilder();
        for (String item : steps) {
            if (sb.length() > 0) {
                sb.append(" → ");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static List<String> recentLines(int maxLines) {
        List<String> snapshot;
        synchronized (RING) {
            snapshot = new ArrayList<String>(RING);
        }
        // A maxLines of zero or less returns every line; the tail sublist is copied into its own
        // list.
        if (maxLines > 0 && snapshot.size() > maxLines) {
            return new ArrayList<String>(snapshot.subList(snapshot.size() - maxLines, snapshot.size()));
        }
        return snapshot;
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        synchronized (RING) {
            for (String line : RING) {
                sb.append(line).append('\n');
            }
        }
        // The builder is empty only when the ring is, so the placeholder marks that case.
        if (sb.length() == 0) {
            sb.append("（暂无连接日志）\n");
        }
        sb.append('\n').append("完整日志文件：").append(logFilePath());
        return sb.toString();
    }

    public static String logFilePath() {
        return CrashLogger.crashFilePath();
    }

    public static String describe(Throwable t) {
        if (t == null) {
            return "未知错误";
        }
        String msg = t.getMessage();
        if (msg == null || msg.trim().isEmpty()) {
            msg = t.getClass().getSimpleName();
        }
        StackTraceElement[] stack = t.getStackTrace();
        if (stack != null) {
            for (StackTraceElement e : stack) {
                String cls = e.getClassName();
                // The first stack frame from this package is appended; when there is none, only
                // the message (or the class name, if the message is blank) is returned.
                if (cls != null && cls.startsWith("com.jalbevo.link")) {
                    return msg + " @" + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
                }
            }
        }
        return msg;
    }

    private static String shortName(String line) {
        // Example: "+12ms #3 握手 | ok" is cut at '|' to "+12ms #3 握手 ", then everything through the
        // first space is dropped, giving "#3 握手" after trimming, so a token stays in the result.
        int bar = line.indexOf('|');
        if (bar >= 0) {
            line = line.substring(0, bar);
        }
        int space = line.indexOf(' ');
        if (space >= 0) {
            line = line.substring(space + 1);
        }
        return line.trim();
    }

    private static String truncate(String s) {
        if (s.length() <= MAX_DETAIL) {
            return s;
        }
        // Example: a 500-character detail keeps its first 300 characters followed by "…(共500字符)".
        return s.substring(0, MAX_DETAIL) + "…(共" + s.length() + "字符)";
    }
}
