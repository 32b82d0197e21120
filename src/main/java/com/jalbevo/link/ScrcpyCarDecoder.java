/*
 * Decodes a scrcpy video stream from a ScrcpyChannel onto a Surface through MediaCodec. Each start
 * builds a Run that owns one channel, one codec and two daemon threads: the feeder reads packets
 * and queues them as codec input, and the renderer drains codec output to the Surface. The
 * rendered-frame count, the first-frame flag, the pause flag and the listener live on the outer
 * object and are shared across runs. The renderer counts a frame only while its Run is still
 * current. Halting closes the channel, which ends the feeder; the feeder then waits briefly for
 * the renderer and releases the codec.
 */
package com.jalbevo.link;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decodes the scrcpy video socket onto a Surface with MediaCodec.
 *
 * <p>Stream (send_codec_meta / send_frame_meta): 12 bytes of codec meta (u32 codec id, u32 width,
 * u32 height, big-endian), then packets, each with a 12-byte header (u64: bit 63 config, bit 62
 * key frame, bits 0-61 PTS in µs; u32 payload size) and the payload.</p>
 *
 * <p>start() reads the meta and sets the codec up on the caller's thread (so it may throw); one
 * thread then feeds packets and another renders output buffers. stop() may be called from any
 * thread, at any time and repeatedly.</p>
 */
class ScrcpyCarDecoder {
    private static final String TAG = "ScrcpyCarDecoder";
    private static final int CODEC_H264 = 0x68323634;
    private static final int CODEC_H265 = 0x68323635;
    private static final int CODEC_AV1 = 0x00617631;
    private static final long FLAG_CONFIG = 1L << 63;
    private static final long FLAG_KEY_FRAME = 1L << 62;
    /**
     * Bits 0 to 61 are set, so masking removes both flags. A header with bit 62 set and PTS 1000
     * gives 1000.
     */
    private static final long PTS_MASK = FLAG_KEY_FRAME - 1;
    /**
     * 33,554,432 bytes. A larger size, or a negative one from a u32 above 2^31 read as a signed
     * int, ends the stream instead of allocating the payload.
     */
    private static final int MAX_PACKET_SIZE = 32 * 1024 * 1024;
    /**
     * Both loops wake at least every 10 ms to recheck active, which bounds how long a halted run
     * keeps spinning.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;

    interface VideoMetaListener {
        void onSizeChanged(int width, int height);
    }

    interface FirstFrameListener {
        void onFirstFrame();
    }

    /**
     * Reset by each start. Only the renderer of the current Run increments it.
     */
    private final AtomicLong renderedFrames = new AtomicLong();
    /**
     * Cleared by each start, so fireFirstFrame's compareAndSet lets the listener run once per
     * start.
     */
    private final AtomicBoolean firstFrameFired = new AtomicBoolean();
    private volatile boolean paused;
    private volatile FirstFrameListener firstFrameListener;
    /**
     * Guarded by this object's monitor. renderLoop compares itself to it to tell whether its run
     * is stale.
     */
    private Run current;

    public void start(ScrcpyChannel video, Surface surface, VideoMetaListener listener) throws IOException {
        if (video == null || surface == null) {
            throw new IOException("decoder needs a video channel and a surface");
        }
        // Closes any previous run first, so its channel and codec are not left running beside the
        // new ones.
        stop();
        Run run = new Run(video, listener);
        // Published before setUp so a concurrent stop() can reach this run and halt it while setUp
        // is still blocked reading meta or creating the codec.
        synchronized (this) {
            current = run;
        }
        renderedFrames.set(0);
        firstFrameFired.set(false);
        try {
            run.setUp(surface);
        } catch (IOException | RuntimeException e) {
            run.halt();
            throw e instanceof IOException ? (IOException) e : new IOException("decoder setup failed: " + e, e);
        }
        // The first size report comes from the stream meta, on the caller's thread, before any
        // decoding starts. Later reports come from onFormatChanged on the renderer thread.
        if (listener != null) {
            listener.onSizeChanged(run.width, run.height);
        }
        // If stop() ran after setUp, startThreads sees active false and starts nothing.
        run.startThreads();
    }

    public void stop() {
        Run run;
        // The swap happens under the lock, so only one caller receives the run. Later or repeated
        // calls find null and do nothing.
        synchronized (this) {
            run = current;
            current = null;
        }
        if (run != null) {
            run.halt();
        }
    }

    /** While paused, frames are still decoded but not rendered or counted. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Called once per start, at the first rendered frame (or at once if it has already come). */
    public void setFirstFrameListener(FirstFrameListener listener) {
        firstFrameListener = listener;
        // A listener set after frames have already arrived is called at once. The one-time flag
        // still stops a second call.
        if (renderedFrames.get() > 0) {
            fireFirstFrame();
        }
    }

    /** Frames rendered since the last start. */
    public long getRenderedFrameCount() {
        return renderedFrames.get();
    }

    private void fireFirstFrame() {
        FirstFrameListener listener = firstFrameListener;
        // The null check comes before the compareAndSet, so setting no listener does not use up
        // the one-time call.
        if (listener != null && firstFrameFired.compareAndSet(false, true)) {
            listener.onFirstFrame();
        }
    }

    /**
     * Returns null for an unknown id, and setUp turns that into an IOException.
     */
    private static String mimeOf(int codecId) {
        switch (codecId) {
            case CODEC_H264:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case CODEC_H265:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case CODEC_AV1:
                return MediaFormat.MIMETYPE_VIDEO_AV1;
            default:
                return null;
        }
    }

    /** One start: its channel, codec and threads. */
    private final class Run {
        private final ScrcpyChannel channel;
        private final VideoMetaListener listener;
        /**
         * Cleared by halt() and by the feeder's finally block. Both loops read it on every pass.
         */
        private volatile boolean active = true;
        private DataInputStream input;
        private MediaCodec codec;
        private Thread feeder;
        private Thread renderer;
        /**
         * Set from the stream meta, then updated by the renderer whenever the output format
         * reports a different size.
         */
        private int width;
        private int height;

        Run(ScrcpyChannel channel, VideoMetaListener listener) {
            this.channel = channel;
            this.listener = listener;
        }

        void setUp(Surface surface) throws IOException {
            // Buffered so the many 4- and 8-byte header reads do not each go to the channel.
            input = new DataInputStream(new BufferedInputStream(channel.input()));
            // Each read blocks until 4 bytes arrive, big-endian. If the channel ends early, the
            // read throws and start() fails.
            int codecId = input.readInt();
            width = input.readInt();
            height = input.readInt();
            String mime = mimeOf(codecId);
            if (mime == null) {
                throw new IOException(String.format("unsupported scrcpy codec 0x%08x", codecId));
            }
            if (width <= 0 || height <= 0) {
                throw new IOException("invalid video size " + width + "x" + height);
            }
            LinkLog.stage("视频编码信息", mime + " " + width + "x" + height);
            MediaCodec created = MediaCodec.createDecoderByType(mime);
            // If halt() ran during createDecoderByType, its releaseCodec saw no codec. The new
            // codec is released here, so it cannot outlive the run.
            synchronized (this) {
                if (!active) {
                    created.release();
                    throw new IOException("decoder stopped");
                }
                codec = created;
            }
            // Output goes straight to the Surface. With no crypto and flags 0, the codec is
            // configured as a decoder.
            codec.configure(MediaFormat.createVideoFormat(mime, width, height), surface, null, 0);
            codec.start();
        }

        void startThreads() {
            // Both threads are assigned under the lock. halt() then sees feeder set and leaves
            // releasing the codec to the feeder, or the run was already halted and no threads are
            // made.
            synchronized (this) {
                if (!active) {
                    return;
                }
                renderer = new Thread(this::renderLoop, "scrcpycar-decoder-out");
                feeder = new Thread(this::feedLoop, "scrcpycar-decoder-in");
            }
            // Daemon threads, so a stuck read cannot keep the process from exiting.
            renderer.setDaemon(true);
            feeder.setDaemon(true);
            renderer.start();
            feeder.start();
        }

        /** Closing the channel ends a blocked read; the feeder then releases the codec. */
        void halt() {
            boolean started;
            synchronized (this) {
                active = false;
                // Records whether the threads exist, which decides below who releases the codec.
                started = feeder != null;
            }
            try {
                // Closing the channel makes the feeder's blocked readLong or readFully throw,
                // which ends feedLoop.
                channel.close();
            } catch (IOException ignored) {
            }
            // Once the threads run, the feeder releases the codec when it ends.
            if (!started) {
                // Before the threads exist no one else will release the codec, so halt does it
                // itself.
                releaseCodec();
            }
        }

        private void feedLoop() {
            try {
                while (active) {
                    long header = input.readLong();
                    int size = input.readInt();
                    if (size < 0 || size > MAX_PACKET_SIZE) {
                        throw new IOException("invalid scrcpy packet size " + size);
                    }
                    byte[] payload = new byte[size];
                    input.readFully(payload);
                    // A config packet gets the CODEC_CONFIG flag and PTS 0, and its key-frame bit
                    // is ignored. Otherwise bit 62 maps to BUFFER_FLAG_KEY_FRAME, so header
                    // 0x40000000000003E8 is queued as a key frame at PTS 1000.
                    boolean config = (header & FLAG_CONFIG) != 0;
                    int flags = config ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                            : ((header & FLAG_KEY_FRAME) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    queue(payload, config ? 0L : header & PTS_MASK, flags);
                }
            } catch (IOException | RuntimeException e) {
                // When active is already false, halt() closed the channel on purpose, so the
                // exception is expected and not logged.
                if (active) {
                    Log.w(TAG, "video stream ended: " + e);
                    LinkLog.stage("!! 视频流结束", LinkLog.describe(e));
                }
            } finally {
                // Clears active on every exit path, including EOF and errors, so the renderer loop
                // stops too.
                active = false;
                try {
                    // Waits up to one second for the renderer to leave dequeueOutputBuffer before
                    // the codec is stopped. After the timeout the codec is released anyway.
                    renderer.join(1000);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag that InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                releaseCodec();
            }
        }

        /**
         * Waits in 10 ms steps for an input buffer. If the run halts first, the packet is dropped.
         */
        private void queue(byte[] payload, long ptsUs, int flags) {
            int index;
            while ((index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)) < 0) {
                if (!active) {
                    return;
                }
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            // A packet that does not fit is queued as an empty buffer, which hands the index back
            // to the codec. The packet itself is lost.
            if (buffer == null || buffer.capacity() < payload.length) {
                Log.w(TAG, "packet of " + payload.length + " bytes does not fit the input buffer, dropped");
                codec.queueInputBuffer(index, 0, 0, ptsUs, 0);
                return;
            }
            // Resets the position to 0, so the payload fills the buffer from its start whatever
            // the last use left behind.
            buffer.clear();
            buffer.put(payload);
            codec.queueInputBuffer(index, 0, payload.length, ptsUs, flags);
        }

        private void renderLoop() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (active) {
                    // Other negative results, such as try-again-later, just fall through to the
                    // next pass.
                    int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        onFormatChanged(codec.getOutputFormat());
                    } else if (index >= 0) {
                        // Every output buffer is released so the codec does not stall. Only
                        // non-config buffers are drawn, and only while not paused.
                        boolean render = !paused && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
                        codec.releaseOutputBuffer(index, render);
                        if (render) {
                            // Takes the outer lock, so start and stop cannot swap current between
                            // the check and the count. A stale run's frames never count toward a
                            // newer start.
                            synchronized (ScrcpyCarDecoder.this) {
                                if (current == this) {
                                    renderedFrames.incrementAndGet();
                                    fireFirstFrame();
                                }
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A failure after halt, for example from a codec being released, is expected. A
                // failure while active halts the run, and the feeder then releases the codec.
                if (active) {
                    Log.w(TAG, "render failed: " + e);
                    LinkLog.stage("!! 视频解码失败", LinkLog.describe(e));
                    halt();
                }
            }
        }

        /** The encoded size (crop rectangle when present) is the touch coordinate space. */
        private void onFormatChanged(MediaFormat format) {
            // The crop edges are inclusive, so crop-left 0 and crop-right 1079 give a width of
            // 1080.
            int w = format.getInteger(MediaFormat.KEY_WIDTH);
            int h = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                w = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
            }
            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                h = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
            }
            // Reports only positive sizes that differ from the last one. The listener runs on the
            // renderer thread.
            if (w > 0 && h > 0 && (w != width || h != height)) {
                width = w;
                height = h;
                if (listener != null) {
                    listener.onSizeChanged(w, h);
                }
            }
        }

        /**
         * The codec is taken and cleared under the lock, so halt and the feeder together release
         * it only once.
         */
        private void releaseCodec() {
            MediaCodec c;
            synchronized (this) {
                c = codec;
                codec = null;
            }
            if (c != null) {
                try {
                    // stop() can throw when the codec is in an error state. The exception is
                    // ignored so release() still runs.
                    c.stop();
                } catch (RuntimeException ignored) {
                }
                c.release();
            }
        }
    }
}
