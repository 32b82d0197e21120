/*
 * Reads an MP4 (ISO base media) file's structure and reports its video codec, picture size, H.264
 * profile and level, which track kinds exist, and whether moov sits after mdat. of() scans the
 * top-level boxes straight from the file, then loads only the moov payload into a byte array;
 * walkMoov visits each trak and uses findBox to descend through nested boxes to the handler type
 * and the first sample entry. Results go into the public fields of one instance, which describe()
 * and profileName() turn into text. Any read or parse failure is swallowed, so callers get
 * whatever fields were filled before it.
 */
package com.garnevel.carglass.net;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * MP4 自检，零依赖。
 *
 * <p>解析 moov 盒，读出音视频轨道以及第一个视频采样条目的属性。
 */
public final class Mp4Probe {

    /** moov 超过这个大小就不读入内存解析。 */
    private static final long MAX_MOOV_BYTES = 16L * 1024 * 1024;

    /** VisualSampleEntry 的固定字段长度（从条目起点算），其后是子盒。 */
    @SuppressWarnings("unused") private static final int VS_ENTRY_HEADER = 86;

    /**
     * Stays empty when no sample entry was read, which describe() prints as its "no sample entry"
     * text; otherwise it is the entry's four-character type such as avc1.
     */
    public String codec = "";
    public int width;
    public int height;
    /** avcC 里的 profile_idc，Baseline 是 66。 */
    public int profileIdc = -1;
    /**
     * Like profileIdc, -1 means no avcC box was read.
     */
    public int levelIdc = -1;
    /**
     * With several video traks each one overwrites the video fields, so a later track's values win
     * wherever it has them.
     */
    public boolean hasVideoTrack;
    public boolean hasAudioTrack;
    /** H.264 Baseline，或 mp4v/s263/h263/vp08/vp09 编码。 */
    public boolean platformGuaranteed;
    /** moov 在 mdat 之后。 */
    public boolean moovAfterMdat;
    public boolean isIsoMedia;
    /**
     * Set only after walkMoov returns without throwing; isIsoMedia false means no ftyp was seen
     * among the scanned top-level boxes.
     */
    public boolean moovParsed;
    /** 文件里没找到 moov 盒。 */
    public boolean moovMissing;

    /**
     * Instances come only from of(), which always returns one and never null.
     */
    private Mp4Probe() {
    }

    /**
     * Scans sibling boxes in b[from, to) and returns {payload start, box end} for the first of the
     * given type, or null. For example, an 8-byte header at pos 0 with size 24 gives {8, 24}.
     */
    private static int[] findBox(byte[] b, int from, int to, String type) {
        int pos = from;
        while (pos + 8 <= to) {
            long size32 = u32(b, pos);
            String t = fourcc(b, pos + 4);
            long size;
            int header;
            // Size 1 means a 64-bit size follows the type, making the header 16 bytes; size 0
            // means the box runs to the end of the range.
            if (size32 == 1) {
                if (pos + 16 > to) {
                    return null;
                }
                size = u64(b, pos + 8);
                header = 16;
            } else {
                size = size32 == 0 ? to - pos : size32;
                header = 8;
            }
            // Stops on a size smaller than its own header or past the range, so a zero-length box
            // cannot loop forever and a truncated one is not read.
            if (size < header || pos + size > to) {
                return null;
            }
            if (type.equals(t)) {
                return new int[]{pos + header, (int) (pos + size)};
            }
            pos += (int) size;
        }
        return null;
    }

    private static String fourcc(byte[] b, int off) {
        if (off + 4 > b.length) {
            return "";
        }
        // ISO-8859-1 maps each byte to exactly one char, so four bytes always yield a four-char
        // string for comparison.
        return new String(b, off, 4, Charset.forName("ISO-8859-1"));
    }

    private static boolean isGuaranteed(String codec, int profile) {
        if (codec == null) {
            return false;
        }
        String c = codec.toLowerCase(Locale.US);
        // For H.264 only Baseline (profile_idc 66) counts; an avc1 entry without avcC keeps
        // profile -1 and so returns false.
        if (c.startsWith("avc") || c.startsWith("h264")) {
            return profile == 66;
        }
        return c.startsWith("mp4v") || c.startsWith("s263") || c.startsWith("h263")
                || c.startsWith("vp08") || c.startsWith("vp09");
    }

    public static Mp4Probe of(File file) {
        Mp4Probe probe = new Mp4Probe();
        // Missing or empty files yield a probe with every flag false.
        if (file == null || !file.exists() || file.length() <= 0) {
            return probe;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long fileLen = raf.length();
            long pos = 0;
            // Atom 布局：ftyp 后面是 moov 或 mdat（或两者都有）
            long moovOffset = -1;
            long moovSize = 0;
            long mdatOffset = -1;
            int guard = 0;
            // Walks top-level boxes on disk; the guard caps the walk at 64 boxes, and a box that
            // fails the size check ends it.
            while (pos + 8 <= fileLen && guard++ < 64) {
                raf.seek(pos);
                long size32 = readU32(raf);
                String type = readFourcc(raf);
                long size;
                long header = 8;
                if (size32 == 1) {
                    // A truncated 64-bit size throws EOFException here, which the catch below
                    // turns into the partial result.
                    size = readU64(raf);
                    header = 16;
                } else if (size32 == 0) {
                    size = fileLen - pos;
                } else {
                    size = size32;
                }
                if (size < header || pos + size > fileLen) {
                    break;
                }
                if ("ftyp".equals(type)) {
                    probe.isIsoMedia = true;
                } else if ("moov".equals(type)) {
                    // If moov appears more than once, the last one's offset and size are kept.
                    moovOffset = pos + header;
                    moovSize = size - header;
                } else if ("mdat".equals(type)) {
                    mdatOffset = pos;
                }
                pos += size;
            }
            // Non-ISO input returns before the moov check, so moovMissing is reported only for
            // files that had ftyp.
            if (!probe.isIsoMedia) {
                return probe;
            }
            if (moovOffset < 0 || moovSize <= 0) {
                probe.moovMissing = true;
                return probe;
            }
            if (moovSize > MAX_MOOV_BYTES) {
                // moov 太大，不解析
                return probe;
            }
            // Compares the last seen mdat header offset with the moov payload offset; moov at 2000
            // and mdat at 40 gives true.
            probe.moovAfterMdat = mdatOffset >= 0 && moovOffset > mdatOffset;
            // The size cap above keeps this cast in int range and the buffer at most 16 MiB.
            byte[] moov = new byte[(int) moovSize];
            raf.seek(moovOffset);
            raf.readFully(moov);
            walkMoov(moov, probe);
            probe.moovParsed = true;
        } catch (Throwable ignore) {
            // 读取失败时返回已得到的结果
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return probe;
    }

    private static String readFourcc(RandomAccessFile raf) throws IOException {
        byte[] b = new byte[4];
        raf.readFully(b);
        return new String(b, Charset.forName("ISO-8859-1"));
    }

    private static long readU32(RandomAccessFile raf) throws IOException {
        return ((long) raf.readUnsignedByte() << 24)
                | ((long) raf.readUnsignedByte() << 16)
                | ((long) raf.readUnsignedByte() << 8)
                | (long) raf.readUnsignedByte();
    }

    private static long readU64(RandomAccessFile raf) throws IOException {
        // The first readU32 call runs before the second, so the high word comes from the first
        // four bytes (big-endian).
        return (readU32(raf) << 32) | readU32(raf);
    }

    private static long u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /**
     * The cast on the top byte keeps values of 0x80000000 and above positive in the long.
     */
    private static long u32(byte[] b, int off) {
        return ((long) (b[off] & 0xFF) << 24)
                | ((long) (b[off + 1] & 0xFF) << 16)
                | ((long) (b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    private static long u64(byte[] b, int off) {
        return (u32(b, off) << 32) | u32(b, off + 4);
    }

    private static void walkMoov(byte[] moov, Mp4Probe probe) {
        int to = moov.length;
        int pos = 0;
        // Same box-header rules as findBox, but the walk continues over every top-level moov child
        // instead of stopping at a match.
        while (pos + 8 <= to) {
            long size32 = u32(moov, pos);
            String type = fourcc(moov, pos + 4);
            long size;
            int header;
            if (size32 == 1) {
                if (pos + 16 > to) {
                    break;
                }
                size = u64(moov, pos + 8);
                header = 16;
            } else {
                size = size32 == 0 ? to - pos : size32;
                header = 8;
            }
            if (size < header || pos + size > to) {
                break;
            }
            if ("trak".equals(type)) {
                int trakFrom = pos + header;
                // These bounds are the trak payload within the moov array; both helpers search
                // only inside them.
                int trakTo = pos + (int) size;
                String handler = findHandler(moov, trakFrom, trakTo);
                if ("vide".equals(handler)) {
                    probe.hasVideoTrack = true;
                    // avc1 -> avcC -> profile_idc / level_idc
                    findSampleEntry(moov, trakFrom, trakTo, probe);
                } else if ("soun".equals(handler)) {
                    probe.hasAudioTrack = true;
                }
            }
            pos += (int) size;
        }
    }

    /** 从 trak 里找到 mdia -> hdlr 的 handler_type。 */
    private static String findHandler(byte[] trak, int from, int to) {
        int[] mdia = findBox(trak, from, to, "mdia");
        if (mdia == null) {
            return null;
        }
        int[] hdlr = findBox(trak, mdia[0], mdia[1], "hdlr");
        if (hdlr == null) {
            return null;
        }
        // hdlr payload starts with 4 bytes of version+flags and 4 of pre_defined; handler_type
        // follows, so the bounds check needs 4 more bytes.
        int p = hdlr[0] + 4 + 4; // version+flags, pre_defined
        if (p + 4 > hdlr[1]) {
            return null;
        }
        return fourcc(trak, p);
    }

    /** mdia -> minf -> stbl -> stsd -> 第一条目（VisualSampleEntry）-> avcC。 */
    private static void findSampleEntry(byte[] trak, int from, int to, Mp4Probe probe) {
        int[] mdia = findBox(trak, from, to, "mdia");
        if (mdia == null) {
            return;
        }
        int[] minf = findBox(trak, mdia[0], mdia[1], "minf");
        if (minf == null) {
            return;
        }
        int[] stbl = findBox(trak, minf[0], minf[1], "stbl");
        if (stbl == null) {
            return;
        }
        int[] stsd = findBox(trak, stbl[0], stbl[1], "stsd");
        if (stsd == null) {
            return;
        }
        // stsd: version+flags, entry_count, 然后是 sample entry
        int entry = stsd[0] + 8;
        if (entry + 8 > stsd[1]) {
            return;
        }
        long size32 = u32(trak, entry);
        String type = fourcc(trak, entry + 4);
        if (size32 < 8 || entry + size32 > stsd[1]) {
            return;
        }
        probe.codec = type;
        // VisualSampleEntry: 在 entry+32 处 width(16), height(16)
        if (entry + 8 + 28 <= stsd[1]) {
            probe.width = (int) u16(trak, entry + 8 + 24);
            probe.height = (int) u16(trak, entry + 8 + 26);
        }
        // 在 VisualSampleEntry 里找 avcC（紧跟在所有固定字段之后）
        int p = entry + 8 + 78;
        int end = entry + (int) size32;
        while (p + 8 <= end) {
            long bsize = u32(trak, p);
            String btype = fourcc(trak, p + 4);
            if (bsize < 8 || p + bsize > end) {
                break;
            }
            // In avcC the payload bytes are configurationVersion, AVCProfileIndication,
            // profile_compatibility and AVCLevelIndication, so offsets 1 and 3 give profile and
            // level; bsize >= 12 ensures all four exist.
            if ("avcC".equals(btype) && bsize >= 12) {
                probe.profileIdc = trak[p + 8 + 1] & 0xFF;
                probe.levelIdc = trak[p + 8 + 3] & 0xFF;
            }
            p += (int) bsize;
        }
        // Computed even when no avcC was found, in which case the profile is -1 or left from an
        // earlier video track.
        probe.platformGuaranteed = isGuaranteed(type, probe.profileIdc);
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(codec.length() == 0 ? "无采样条目" : codec);
        if (profileIdc > 0) {
            sb.append(' ').append(profileName());
            if (levelIdc > 0) {
                // Level is stored times ten, so 31 prints as 3.1 and 30 as 3.0.
                sb.append('/').append(levelIdc / 10).append('.').append(levelIdc % 10);
            }
        }
        if (width > 0) {
            sb.append(' ').append(width).append('x').append(height);
        }
        sb.append(" 视频轨=").append(hasVideoTrack ? "有" : "无");
        sb.append(" 音频轨=").append(hasAudioTrack ? "有" : "无");
        sb.append(" 平台保证=").append(platformGuaranteed ? "是" : "否");
        if (moovAfterMdat) {
            sb.append(" moov在尾=是");
        }
        return sb.toString();
    }

    public String profileName() {
        switch (profileIdc) {
            case 66:
                return "Baseline";
            case 77:
                return "Main";
            case 88:
                return "Extended";
            case 100:
                return "High";
            case 110:
                return "High 10";
            case 122:
                return "High 4:2:2";
            case 244:
                return "High 4:4:4";
            default:
                // -1 means avcC was never read; any other unlisted value is shown by its number.
                return profileIdc < 0 ? "未知" : "profile " + profileIdc;
        }
    }
}
