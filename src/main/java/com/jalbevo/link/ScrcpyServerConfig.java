/*
 * Holds one immutable set of scrcpy server launch options and builds it from a numbered quality
 * preset. createDefault draws a random non-negative session id. The createForQuality overloads
 * then fill in the defaults step by step, and computeQualityParams maps the preset to size, frame
 * rate, bit rate and codec options. Every field is final, so each with method returns a new copy
 * with one setting changed. withFreshScid and withQualityProfile instead change several linked
 * fields at once so they stay consistent. ScrcpyShell builds the server command line from these
 * fields, and ScrcpyTunnel reads them to decide which channels to open and how.
 */
package com.jalbevo.link;

import java.util.Locale;
import java.util.Random;

final class ScrcpyServerConfig {
    /**
     * ScrcpyTunnel's TLS path uses PORT_FIRST for the video channel and PORT_FIRST + 1 for the
     * control channel.
     */
    static final int PORT_FIRST = 27183;
    static final int PORT_LAST = 27199;
    /**
     * The device name arrives as a fixed-size field padded with zero bytes, and
     * ScrcpyTunnel.readDeviceName reads exactly this many bytes of it.
     */
    static final int DEVICE_NAME_FIELD_LENGTH = 64;
    /**
     * This is the last-resort host-side jar location. resolveLocalServerJar returns it only when
     * no bundled asset, system property or environment path names an existing file.
     */
    static final String DEFAULT_LOCAL_SERVER_JAR =
            "F:\\456\\scrcpy2.6.1-master\\server\\build_manual_out\\scrcpy-server.jar";
    /**
     * The jar is expected at this path on the device, and buildServerCommand passes it as the
     * CLASSPATH of the server process.
     */
    static final String REMOTE_SERVER_PATH = "/data/local/tmp/scrcpy-server.jar";

    /**
     * Preset ids run contiguously from 0 to 4. normalizeQuality maps anything outside
     * QUALITY_SD..QUALITY_ULTRA_LOW to QUALITY_UHD, so a new preset must widen that range check
     * and also get its own switch case in computeQualityParams.
     */
    static final int QUALITY_SD = 0;
    static final int QUALITY_HD = 1;
    static final int QUALITY_UHD = 2;
    static final int QUALITY_LOW_LATENCY = 3;
    static final int QUALITY_ULTRA_LOW = 4;

    final boolean audio;
    final String adbTarget;
    /**
     * A negative displayId leaves display_id off the command line, and the factories start it at
     * -1.
     */
    final int displayId;
    /**
     * When true, the command asks for a new display of virtualDisplaySize and displayId is not
     * sent.
     */
    final boolean virtualDisplayMode;
    final String virtualDisplaySize;
    final String startApp;
    /**
     * The factories set this to -1, and every with method copies it unchanged.
     */
    final int reuseDisplayId;
    final boolean tlsTransport;
    final boolean control;
    final boolean sendDummyByte;
    final boolean sendFrameMeta;
    final int maxSize;
    final int maxFps;
    /** 质量预设索引（QUALITY_SD … QUALITY_ULTRA_LOW）。 */
    final int qualityProfile;
    final int videoBitRate;
    final boolean sendDeviceMeta;
    final String videoCodecOptions;
    /**
     * This is always scrcpy_ followed by scid as eight lowercase hex digits; for example, scid 255
     * gives scrcpy_000000ff. Both tunnel transports connect to this localabstract name.
     */
    final String socketName;
    /**
     * The scid is non-negative because the random value is masked with 0x7fffffff, so its hex form
     * never needs more than eight digits.
     */
    final int scid;
    final boolean sendCodecMeta;
    final boolean video;

    /**
     * The constructor is private, so each instance comes from a factory or a with method. It
     * stores its arguments exactly as given, without checks.
     */
    private ScrcpyServerConfig(
            int scid,
            String socketName,
            boolean video,
            boolean audio,
            boolean control,
            boolean sendDummyByte,
            boolean sendDeviceMeta,
            boolean sendCodecMeta,
            boolean sendFrameMeta,
            int qualityProfile,
            int maxSize,
            int maxFps,
            int videoBitRate,
            String videoCodecOptions,
            String adbTarget,
            int displayId,
            boolean virtualDisplayMode,
            String virtualDisplaySize,
            String startApp,
            int reuseDisplayId,
            boolean tlsTransport
    ) {
        this.scid = scid;
        this.socketName = socketName;
        this.video = video;
        this.audio = audio;
        this.control = control;
        this.sendDummyByte = sendDummyByte;
        this.sendDeviceMeta = sendDeviceMeta;
        this.sendCodecMeta = sendCodecMeta;
        this.sendFrameMeta = sendFrameMeta;
        this.qualityProfile = qualityProfile;
        this.maxSize = maxSize;
        this.maxFps = maxFps;
        this.videoBitRate = videoBitRate;
        this.videoCodecOptions = videoCodecOptions;
        this.adbTarget = adbTarget;
        this.displayId = displayId;
        this.virtualDisplayMode = virtualDisplayMode;
        this.virtualDisplaySize = virtualDisplaySize;
        this.startApp = startApp;
        this.reuseDisplayId = reuseDisplayId;
        this.tlsTransport = tlsTransport;
    }

    /**
     * Clearing the sign bit keeps scid within 0..2147483647. The defaults give UHD quality, video
     * and control on, audio off, no adb target, no display id and localabstract transport, so
     * expectedSocketCount returns 2.
     */
    public static ScrcpyServerConfig createDefault() {
        int scid = new Random().nextInt() & 0x7fffffff;
        return createForQuality(scid, QUALITY_UHD, null);
    }

    /**
     * Returns the input when it lies in 0..4 and QUALITY_UHD otherwise; for example, -1 and 7 both
     * become 2.
     */
    public static int normalizeQuality(int quality) {
        if (quality < QUALITY_SD || quality > QUALITY_ULTRA_LOW) {
            return QUALITY_UHD;
        }
        return quality;
    }

    /**
     * The preset is normalized first, so the returned quality is always a valid preset id. SD and
     * LOW_LATENCY share 720 px, 30 fps and 3000000 bit/s and differ only in their codec option
     * strings. ULTRA_LOW is the smallest preset, at 480 px, 24 fps and 1000000 bit/s.
     */
    private static QualityParams computeQualityParams(int qualityProfile) {
        int preset = normalizeQuality(qualityProfile);
        int maxSize;
        int maxFps;
        int videoBitRate;
        String videoCodecOptions;

        switch (preset) {
            case QUALITY_SD:
                maxSize = 720;
                maxFps = 30;
                videoBitRate = 3000000;
                videoCodecOptions =
                        "profile:int=1,level:int=256,i-frame-interval:int=4,repeat-previous-frame-after:long=0,max-bframes:int=0,priority:int=0,intra-refresh-period:int=10,max-buffers:int=1";
                break;
            case QUALITY_HD:
                maxSize = 960;
                maxFps = 30;
                videoBitRate = 5000000;
                videoCodecOptions =
                        "profile:int=1,level:int=512,i-frame-interval:int=4,repeat-previous-frame-after:long=0,max-bframes:int=0,priority:int=0,intra-refresh-period:int=10,max-buffers:int=1";
                break;
            case QUALITY_UHD:
                maxSize = 1080;
                maxFps = 30;
                videoBitRate = 8000000;
                videoCodecOptions =
                        "profile:int=1,level:int=2048,i-frame-interval:int=4,repeat-previous-frame-after:long=0,max-bframes:int=0,priority:int=0,intra-refresh-period:int=10,max-buffers:int=1";
                break;
            case QUALITY_LOW_LATENCY:
                maxSize = 720;
                maxFps = 30;
                videoBitRate = 3000000;
                // I 帧间隔 0 + 单缓冲
                videoCodecOptions =
                        "profile:int=1,level:int=512,i-frame-interval:int=0,repeat-previous-frame-after:long=0,max-bframes:int=0,priority:int=0,intra-refresh-period:int=10,max-buffers:int=1";
                break;
            case QUALITY_ULTRA_LOW:
                maxSize = 480;
                maxFps = 24;
                videoBitRate = 1000000;
                videoCodecOptions =
                        "profile:int=1,level:int=256,i-frame-interval:int=0,repeat-previous-frame-after:long=0,max-bframes:int=0,priority:int=0,intra-refresh-period:int=8,max-buffers:int=1";
                break;
            default:
                maxSize = 1080;
                maxFps = 30;
                videoBitRate = 8000000;
                videoCodecOptions =
                        "profile:int=1,level:int=2048,i-frame-interval:int=4,repeat-previous-frame-after:long=0,max-bframes:int=0,priority:int=0,intra-refresh-period:int=10,max-buffers:int=1";
                break;
        }
        return new QualityParams(preset, maxSize, maxFps, videoBitRate, videoCodecOptions);
    }

    /**
     * This is the shortest overload: it sets displayId to -1 and turns virtual display mode off.
     */
    private static ScrcpyServerConfig createForQuality(
            int scid,
            int qualityProfile,
            String adbTarget
    ) {
        return createForQuality(scid, qualityProfile, adbTarget, -1, false);
    }

    /**
     * This overload adds the default virtual display size string, no start app and a
     * reuseDisplayId of -1.
     */
    private static ScrcpyServerConfig createForQuality(
            int scid,
            int qualityProfile,
            String adbTarget,
            int displayId,
            boolean virtualDisplayMode
    ) {
                return createForQuality(scid, qualityProfile, adbTarget, displayId, virtualDisplayMode, "1920x824/240", null, -1);
    }

    private static ScrcpyServerConfig createForQuality(
            int scid,
            int qualityProfile,
            String adbTarget,
            int displayId,
            boolean virtualDisplayMode,
            String virtualDisplaySize,
            String startApp,
            int reuseDisplayId
    ) {
        // The stored quality comes from p rather than from the raw argument, so out-of-range input
        // is recorded as QUALITY_UHD.
        QualityParams p = computeQualityParams(qualityProfile);
        // The positional flags set video on, audio off, control on and all four send metadata
        // flags on, and the final false selects localabstract rather than TLS transport.
        return new ScrcpyServerConfig(
                scid,
                String.format(Locale.US, "scrcpy_%08x", scid),
                true,
                false,
                true,
                true,
                true,
                true,
                true,
                p.quality,
                p.maxSize,
                p.maxFps,
                p.videoBitRate,
                p.codecOptions,
                adbTarget,
                displayId,
                virtualDisplayMode,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                false
        );
    }

    /**
     * Counts one socket for each enabled stream among video, audio and control; with the factory
     * defaults the result is 2.
     */
    public int expectedSocketCount() {
        int count = 0;
        if (video) {
            count++;
        }
        if (audio) {
            count++;
        }
        if (control) {
            count++;
        }
        return count;
    }

    /**
     * Copies every field except adbTarget, so scid and socketName stay the same.
     */
    public ScrcpyServerConfig withAdbTarget(String nextAdbTarget) {
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                nextAdbTarget,
                displayId,
                virtualDisplayMode,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                tlsTransport
        );
    }

    public ScrcpyServerConfig withDisplayId(int nextDisplayId) {
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                adbTarget,
                nextDisplayId,
                virtualDisplayMode,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                tlsTransport
        );
    }

    /**
     * Draws a new masked random scid and rebuilds socketName from it, so the two never disagree;
     * all other settings are kept.
     */
    public ScrcpyServerConfig withFreshScid() {
        int nextScid = new Random().nextInt() & 0x7fffffff;
        return new ScrcpyServerConfig(
                nextScid,
                String.format(Locale.US, "scrcpy_%08x", nextScid),
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                adbTarget,
                displayId,
                virtualDisplayMode,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                tlsTransport
        );
    }

    /**
     * Replaces all five quality-derived fields at once from the normalized preset. For example, an
     * argument of 4 yields 480 px, 24 fps, 1000000 bit/s and the ULTRA_LOW codec options, while an
     * argument of 9 yields the UHD values.
     */
    public ScrcpyServerConfig withQualityProfile(int nextQualityProfile) {
        QualityParams p = computeQualityParams(nextQualityProfile);
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                p.quality,
                p.maxSize,
                p.maxFps,
                p.videoBitRate,
                p.codecOptions,
                adbTarget,
                displayId,
                virtualDisplayMode,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                tlsTransport
        );
    }

    /**
     * Copies all fields with only startApp replaced; a null argument is stored as given.
     */
    public ScrcpyServerConfig withStartApp(String st) {
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                adbTarget,
                displayId,
                virtualDisplayMode,
                virtualDisplaySize,
                st,
                reuseDisplayId,
                tlsTransport
        );
    }

    /** true 时经 adb forward 的 TCP 端口连接；false（默认）直接走 localabstract。 */
    public ScrcpyServerConfig withTlsTransport(boolean tls) {
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                adbTarget,
                displayId,
                virtualDisplayMode,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                tls
        );
    }

    /**
     * Enabling this makes buildServerCommand emit new_display with virtualDisplaySize in place of
     * display_id.
     */
    public ScrcpyServerConfig withVirtualDisplayMode(boolean enabled) {
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                adbTarget,
                displayId,
                enabled,
                virtualDisplaySize,
                startApp,
                reuseDisplayId,
                tlsTransport
        );
    }

    /**
     * The size string is passed to new_display verbatim without any format check, and it only
     * takes effect while virtualDisplayMode is true.
     */
    public ScrcpyServerConfig withVirtualDisplaySize(String size) {
        return new ScrcpyServerConfig(
                scid,
                socketName,
                video,
                audio,
                control,
                sendDummyByte,
                sendDeviceMeta,
                sendCodecMeta,
                sendFrameMeta,
                qualityProfile,
                maxSize,
                maxFps,
                videoBitRate,
                videoCodecOptions,
                adbTarget,
                displayId,
                virtualDisplayMode,
                size,
                startApp,
                reuseDisplayId,
                tlsTransport
        );
    }

    /**
     * A plain carrier that lets computeQualityParams return the normalized preset id together with
     * its four encoder settings.
     */
    public static final class QualityParams {
        final int quality;
        final int maxSize;
        final int maxFps;
        final int videoBitRate;
        final String codecOptions;

        public QualityParams(
                int quality,
                int maxSize,
                int maxFps,
                int videoBitRate,
                String codecOptions
        ) {
            this.quality = quality;
            this.maxSize = maxSize;
            this.maxFps = maxFps;
            this.videoBitRate = videoBitRate;
            this.codecOptions = codecOptions;
        }
    }
}
