package com.jalbevo.link;

import java.io.Closeable;
import java.io.IOException;

/**
 * Adb shell 长驻输出流：
 * <ul>
 *   <li>由 {@link AdbCli#shell} 返回，后台线程 drain 子进程 stdout；</li>
 *   <li>{@link #getEarlyOutput()} 获取到目前为止累计的文本输出；</li>
 *   <li>{@link #isAlive()} 子进程是否仍在运行；</li>
 *   <li>{@link #close()} 杀死子进程 + 关闭 drain 线程。</li>
 * </ul>
 */
public interface AdbShellSession extends Closeable {
    /**
     * Waits up to timeoutMs; may throw if early output already indicates failure.
     */
    void awaitStartup(long timeoutMs) throws IOException;

    String getEarlyOutput();

    boolean isAlive();
}
