package com.jalbevo.link;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** One byte stream to the scrcpy server: an ADB localabstract service or a forwarded TCP port. */
interface ScrcpyChannel extends Closeable {
    InputStream input();

    OutputStream output();

    @Override
    void close() throws IOException;
}
