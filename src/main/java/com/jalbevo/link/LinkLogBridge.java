/*
 * Public static entry points that pass each call straight to the package-private LinkLog, so code
 * outside the package writes to and reads from the same ring buffer and log path.
 */
package com.jalbevo.link;

import java.util.List;

/**
 * 对外公开的 {@link LinkLog} 入口。
 */
public final class LinkLogBridge {

    /** 固定的桥接端口号。 */
    public static final int BRIDGE_PORT = 27100;

    private LinkLogBridge() {
    }

    /** 记一个阶段日志，直接转发到 {@link LinkLog}。 */
    public static void stage(String label, String detail) {
        LinkLog.stage(label, detail);
    }

    /** 清掉当前会话的环形缓冲。 */
    public static void clearSession() {
        LinkLog.clearSession();
    }

    /** 取最近的若干条阶段日志。 */
    public static List<String> recentLines(int maxLines) {
        return LinkLog.recentLines(maxLines);
    }

    /**
     * Returns the newest step names joined by arrows, as LinkLog.recent builds them.
     */
    public static String recentStages(int maxSteps) {
        return LinkLog.recent(maxSteps);
    }

    public static String dump() {
        return LinkLog.dump();
    }

    public static String logFilePath() {
        return LinkLog.logFilePath();
    }
}
