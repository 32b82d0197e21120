package com.garnevel.carglass.engine;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Lyric helpers: LRC text parsing and embedded ID3 USLT/SYLT extraction. */
public final class LocalLrc {

    private static final String TAG = "LocalLrc";
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2}(?:[.:]\\d{1,3})?)\\]");
    private static final Pattern OFFSET_TAG = Pattern.compile("\\[offset:\\s*(-?\\d+)\\s*\\]");

    public static final class Line {
        public final long time;
        public final String text;

        public Line(long time, String text) {
            this.time = time;
            this.text = text == null ? "" : text;
        }
    }

    private LocalLrc() {}

    public static List<Line> parse(String raw) {
        List<Line> lines = new ArrayList<Line>();
        if (raw == null || raw.length() == 0) return lines;

        String[] rows = raw.split("\n");
        long offsetMs = 0;
        for (String rawRow : rows) {
            String row = rawRow.replace("\r", "");
            if (row.trim().length() == 0) continue;

            Matcher off = OFFSET_TAG.matcher(row);
            if (off.find()) {
                try {
                    offsetMs = Long.parseLong(off.group(1));
                } catch (Throwable ignored) {}
                continue;
            }

            List<Long> times = new ArrayList<Long>();
            Matcher m = TIME_TAG.matcher(row);
            int last = 0;
            while (m.find()) {
                try {
                    int mm = Integer.parseInt(m.group(1));
                    double ss = Double.parseDouble(m.group(2).replace(':', '.'));
                    long ms = (long) (mm * 60000L + ss * 1000.0 + offsetMs);
                    times.add(Long.valueOf(ms));
                } catch (Throwable ignored) {}
                last = m.end();
            }
            if (times.isEmpty()) continue;
            String text = row.substring(last).trim();
            if (text.length() == 0) continue;

            for (int i = 0; i < times.size(); i++) {
                lines.add(new Line(times.get(i).longValue(), text));
            }
        }

        Collections.sort(lines, new Comparator<Line>() {
            @Override
            public int compare(Line a, Line b) {
                return Long.compare(a.time, b.time);
            }
        });
        return lines;
    }

    public static String readEmbeddedLyric(File file) {
        if (file == null || !file.exists() || !file.canRead()) return null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            byte[] header = new byte[10];
            if (raf.read(header) != 10) return null;
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') return null;

            int major = header[3] & 0xff;
            long size = synchsafe(header[6], header[7], header[8], header[9]);
            long tagEnd = 10 + size;

            byte[] idBytes = new byte[4];
            while (raf.getFilePointer() < tagEnd && raf.read(idBytes) == 4) {
                String id = new String(idBytes, "ISO-8859-1");

                long frameSize;
                if (major == 4) {
                    byte[] sz = new byte[4];
                    if (raf.read(sz) != 4) break;
                    frameSize = synchsafe(sz[0], sz[1], sz[2], sz[3]);
                } else if (major == 3) {
                    byte[] sz = new byte[4];
                    if (raf.read(sz) != 4) break;
                    frameSize = readIntBE(sz);
                } else {
                    return null;
                }

                byte[] flags = new byte[2];
                if (raf.read(flags) != 2) break;
                if (frameSize <= 0 || frameSize > 16 * 1024 * 1024) break;
                long next = raf.getFilePointer() + frameSize;
                if (next > tagEnd) break;

                if ("USLT".equals(id) || "SYLT".equals(id) || "ULT".equals(id)) {
                    byte[] data = new byte[(int) frameSize];
                    if (raf.read(data) != frameSize) break;
                    String text = "SYLT".equals(id) ? decodeSylt(data) : decodeFrameText(data);
                    if (text != null && text.trim().length() > 0) return text;
                } else {
                    raf.seek(next);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "readEmbeddedLyric failed: " + t);
        } finally {
            if (raf != null) {
                try { raf.close(); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static long synchsafe(int a, int b, int c, int d) {
        return (((a & 0x7fL) << 21) | ((b & 0x7fL) << 14) | ((c & 0x7fL) << 7) | (d & 0x7fL));
    }

    private static long readIntBE(byte[] b) {
        return ((b[0] & 0xffL) << 24) | ((b[1] & 0xffL) << 16) | ((b[2] & 0xffL) << 8) | (b[3] & 0xffL);
    }

    private static String decodeSylt(byte[] data) {
        if (data == null || data.length < 6) return null;
        int enc = data[0] & 0xff;
        boolean ms = (data[4] & 0xff) == 2;
        String cs = enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "ISO-8859-1";
        int wide = (enc == 1 || enc == 2) ? 2 : 1;
        int pos = findTerminator(data, 6, wide);
        if (pos < 0) return null;
        pos += wide;
        StringBuilder sb = new StringBuilder();
        try {
            while (pos < data.length) {
                int end = findTerminator(data, pos, wide);
                if (end < 0 || end + wide + 4 > data.length) break;
                String line = new String(data, pos, end - pos, cs).replace("\ufeff", "").trim();
                pos = end + wide;
                long ts = ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xffL) << 16)
                        | ((data[pos + 2] & 0xffL) << 8) | (data[pos + 3] & 0xffL);
                pos += 4;
                if (line.length() == 0) continue;
                if (ms) sb.append(String.format(Locale.US, "[%02d:%02d.%02d]", ts / 60000, (ts / 1000) % 60, (ts % 1000) / 10));
                sb.append(line).append('\n');
            }
        } catch (Throwable t) {
            return null;
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static int findTerminator(byte[] d, int from, int wide) {
        for (int j = from; j + wide - 1 < d.length; j += wide) {
            if (d[j] == 0 && (wide == 1 || d[j + 1] == 0)) return j;
        }
        return -1;
    }

    private static String decodeFrameText(byte[] data) {
        if (data == null || data.length < 4) return null;
        int enc = data[0] & 0xff;
        int i = 4;
        if (i >= data.length) return null;
        String s;
        try {
            if (enc == 1) s = new String(data, i, data.length - i, "UTF-16");
            else if (enc == 2) s = new String(data, i, data.length - i, "UTF-16BE");
            else if (enc == 3) s = new String(data, i, data.length - i, "UTF-8");
            else s = new String(data, i, data.length - i, "ISO-8859-1");
        } catch (Throwable t) {
            return null;
        }

        int zero = s.indexOf('\u0000');
        if (zero >= 0) s = s.substring(zero + 1);
        if (s.length() > 0 && s.charAt(0) == '\ufeff') s = s.substring(1);
        return s;
    }
}
