/*
 * Finds local audio files, plays them one at a time with a MediaPlayer, and reports playback state
 * as a JSON string to a listener on the main thread. start() creates a background HandlerThread.
 * That thread first scans MediaStore, falling back to a shallow filesystem walk when MediaStore
 * yields nothing, and then runs a 250 ms ticker that samples position, advances the lyric line and
 * emits only on change. Control calls, the ticker and the Prepared, Completion and ErrorListener
 * callbacks all read and write the same song list, index, player and lyric state under mLock.
 * select and rescan post to the background thread, so they do nothing before start() or after
 * stop().
 */
package com.garnevel.carglass.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 本地音乐引擎。
 *
 * 工作流程：
 *  1) 用 MediaStore（为空时再扫文件系统）找出本地音频文件；
 *  2) MediaPlayer 播放，控制（播放/暂停/上下首/进度拖动）全在本地；
 *  3) 切歌时读取内嵌歌词或同名 .lrc（外部 .lrc 优先）；
 *  4) 后台每 250ms 采样一次，状态有变化时通过 {@link Listener#onLocalStateChanged(String)} 推送给上层。
 *
 * 只持有 ApplicationContext，避免长期引用 Activity。
 */
public class LocalMusicEngine {

    private static final String TAG = "LocalMusic";

    /**
     * Receives every state JSON built by emitNow, which always delivers it through the main-looper
     * handler.
     */
    public interface Listener {
        void onLocalStateChanged(String stateJson);
    }

    /**
     * Immutable list entry. The constructor turns null fields into "" and falls back to the file
     * name for a missing title, e.g. path "/sdcard/Music/a.mp3" with a null title gives title
     * "a.mp3".
     */
    public static final class Song {
        public final String path;
        public final String title;
        public final String artist;
        public final String album;
        public final long duration;
        public Song(String p, String t, String a, String al, long d) {
            this.path = p != null ? p : "";
            this.title = (t != null && t.length() > 0) ? t : new File(this.path).getName();
            this.artist = a != null ? a : "";
            this.album = al != null ? al : "";
            this.duration = d;
        }
    }

    private final Context mCtx;
    /**
     * Posting through this handler keeps listener calls on the main thread, whichever thread built
     * the JSON.
     */
    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Guards the player, song list, index, position, duration, lyric lines and last-emitted
     * markers, which are shared by control calls, the ticker and player callbacks. Java monitors
     * are reentrant, so methods holding it may call pause(), resume() or play(), which lock it
     * again.
     */
    private final Object mLock = new Object();

    private MediaPlayer mPlayer;
    private List<Song> mSongs = new ArrayList<Song>();
    /**
     * -1 means no current song; otherwise it is within the list bounds and is re-resolved by path
     * after each scan.
     */
    private int mIndex = -1;
    private boolean mPlaying = false;
    private long mPosition = 0;
    /**
     * Starts from Song.duration in play(), and is then replaced by the player's value once
     * prepared and on every tick.
     */
    private long mDuration = 0;
    /**
     * computeLine assumes these are in ascending time order, because it stops at the first line
     * later than the position.
     */
    private List<LocalLrc.Line> mLines = new ArrayList<LocalLrc.Line>();
    private int mLineIndex = -1;

    private HandlerThread mBg;
    private Handler mBgH;
    private boolean mRunning = false;
    private boolean mScanned = false;
    private Listener mListener;
    /**
     * Snapshot of what the last built JSON contained. The initial -2 can never equal a computed
     * line index (always -1 or above), so the first tick always emits.
     */
    private long mLastEmitPos = -1;
    private int mLastEmitLine = -2;

    public LocalMusicEngine(Context ctx, Listener l) {
        mCtx = ctx.getApplicationContext();
        mListener = l;
    }

    /** 启动后台扫描 + 轮询线程。 */
    public void start() {
        // Repeated calls create no second thread; after stop() clears the flag, start() builds a
        // fresh thread.
        if (mRunning) return;
        mRunning = true;
        mBg = new HandlerThread("LocalMusic");
        mBg.start();
        mBgH = new Handler(mBg.getLooper());
        mBgH.post(new Runnable() {
            @Override public void run() {
                // The scan runs before the ticker is first posted, so the first emitted state
                // already sees the scanned list.
                scan();
                // mBgH is re-read because stop() may have cleared it while the scan ran.
                Handler h = mBgH;
                if (h != null) h.post(mTicker);
            }
        });
    }

    public void stop() {
        // Clearing the flag first makes any ticker still queued return without rescheduling
        // itself; quitSafely still lets messages already due run.
        mRunning = false;
        releasePlayer();
        if (mBg != null) {
            mBg.quitSafely();
            mBg = null;
            mBgH = null;
        }
    }

    public List<Song> getSongs() {
        // A copy is returned so callers can iterate while scan() swaps in a new list.
        synchronized (mLock) { return new ArrayList<Song>(mSongs); }
    }

    public int getCurrentIndex() {
        synchronized (mLock) { return mIndex; }
    }

    /** 生成当前状态 JSON。 */
    public String getStateJson() {
        // 记录本次推送的位置与歌词行，供轮询判断是否需要再次推送
        synchronized (mLock) {
            // Marked here rather than in the ticker, so a JSON built by a control action also
            // counts as emitted when the ticker compares.
            mLastEmitPos = mPosition;
            mLastEmitLine = mLineIndex;
        }
        String title, artist, album, lyric;
        boolean hasData, playing;
        int index, count;
        long duration;
        // All fields are copied in one locked block so title, index and count describe the same
        // list.
        synchronized (mLock) {
            hasData = mIndex >= 0 && mIndex < mSongs.size();
            Song s = hasData ? mSongs.get(mIndex) : null;
            title = s != null ? s.title : "";
            artist = s != null ? s.artist : "";
            album = s != null ? s.album : "";
            count = mSongs.size();
            index = mIndex;
            duration = mDuration;
            playing = mPlaying;
            lyric = mLineIndex >= 0 && mLineIndex < mLines.size() ? mLines.get(mLineIndex).text : "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"hasData\":").append(hasData ? "true" : "false").append(',');
        sb.append("\"local\":true").append(',');
        sb.append("\"playing\":").append(playing ? "true" : "false").append(',');
        sb.append("\"title\":\"").append(esc(title)).append("\"").append(',');
        sb.append("\"artist\":\"").append(esc(artist)).append("\"").append(',');
        sb.append("\"album\":\"").append(esc(album)).append("\"").append(',');
        sb.append("\"artwork\":\"").append("\"").append(',');  // 本地专辑封面暂不处理
        sb.append("\"position\":").append(mPosition()).append(',');
        sb.append("\"duration\":").append(duration).append(',');
        sb.append("\"lyric\":\"").append(esc(lyric)).append("\"").append(',');
        sb.append("\"songIndex\":").append(index).append(',');
        sb.append("\"songCount\":").append(count).append(',');
        // The last fixed field has no trailing comma because lyricLines is appended with a leading
        // comma.
        sb.append("\"source\":\"local\"");

        // 完整歌词行及当前行索引
        synchronized (mLock) {
            sb.append(",\"lyricLines\":[");
            for (int i = 0; i < mLines.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append("{\"t\":").append(mLines.get(i).time).append(",\"x\":\"")
                        .append(esc(mLines.get(i).text)).append("\"}");
            }
            sb.append("],\"lyricIndex\":").append(mLineIndex);
        }

        sb.append("}");
        return sb.toString();
    }

    /** 把状态推到 Listener（一般由轮询线程或控制动作触发）。 */
    public void emitNow() {
        // The JSON is built on the calling thread at call time; only delivery is posted.
        final String json = getStateJson();
        mMain.post(new Runnable() { @Override public void run() {
            if (mListener != null) mListener.onLocalStateChanged(json);
        }});
    }

    // --------------------------- 控制 ---------------------------

    public void togglePlay() {
        // There are three cases: playing leads to pause; a player that exists but is not playing
        // is resumed; with no player, play() starts the current song, or song 0 when none is
        // selected.
        synchronized (mLock) {
            if (mPlaying) pause();
            else if (mPlayer != null) resume();
            else play(mIndex < 0 ? 0 : mIndex);
        }
    }

    /**
     * Input is trimmed and lower-cased, so " NEXT " selects next(). null and unknown words toggle,
     * and "stop" only pauses without releasing the player.
     */
    public void musicControl(String action) {
        if (action == null) { togglePlay(); return; }
        String a = action.trim().toLowerCase();
        if ("next".equals(a) || "seeknext".equals(a)) next();
        else if ("previous".equals(a) || "prev".equals(a) || "pre".equals(a)) prev();
        else if ("play".equals(a) || "resume".equals(a)) resume();
        else if ("pause".equals(a) || "stop".equals(a)) pause();
        else togglePlay();
    }

    public void next() {
        synchronized (mLock) {
            if (mSongs.isEmpty()) return;
            // Wraps around: with 3 songs, index 2 goes to 0 and index -1 goes to 0.
            play((mIndex + 1) % mSongs.size());
        }
    }

    public void prev() {
        synchronized (mLock) {
            if (mSongs.isEmpty()) return;
            // With 3 songs, index 0 goes to (0-1+3)%3 = 2, and index -1 goes to (-2+3)%3 = 1.
            play((mIndex - 1 + mSongs.size()) % mSongs.size());
        }
    }

    public void pause() {
        synchronized (mLock) {
            if (mPlayer != null && mPlaying) {
                // The position is captured before pausing so the emitted state shows where
                // playback stopped.
                try { mPosition = mPlayer.getCurrentPosition(); mPlayer.pause(); } catch (Throwable ignored) {}
            }
            // Cleared even when there is no player, so the state reads as paused either way.
            mPlaying = false;
        }
        emitNow();
    }

    public void resume() {
        synchronized (mLock) {
            if (mPlayer != null) {
                // mPlaying is only set when start() returns without throwing.
                try { mPlayer.start(); mPlaying = true; } catch (Throwable ignored) {}
            }
        }
        emitNow();
    }

    public void seekTo(int ms) {
        synchronized (mLock) {
            if (mPlayer != null) {
                // The target is stored at once, so the emitted state shows it before the next tick
                // samples the player.
                try { mPlayer.seekTo(ms); mPosition = ms; } catch (Throwable ignored) {}
            }
        }
        emitNow();
    }

    public void select(final int index) {
        Handler h = mBgH;
        if (h == null) return;
        // The index is checked later inside play(); an out-of-range index returns there without
        // emitting anything.
        h.post(new Runnable() { @Override public void run() { play(index); } });
    }

    public void rescan() {
        Handler h = mBgH;
        if (h != null) h.post(new Runnable() { @Override public void run() { scan(); emitNow(); } });
    }

    // --------------------------- 内部 ---------------------------

    private void play(final int index) {
        synchronized (mLock) {
            // Returning here skips emitNow, so an invalid index leaves the state and listener
            // untouched.
            if (index < 0 || index >= mSongs.size()) return;
            mIndex = index;
            final Song s = mSongs.get(index);
            // The old player is released, with its listeners detached, before the new one is
            // created, so its late callbacks cannot touch the new state.
            releasePlayer();
            MediaPlayer p = null;
            try {
                p = new MediaPlayer();
                p.setDataSource(s.path);
                // The listener carries the index so onPrepared can recognise a prepare that
                // finished after another song was chosen.
                p.setOnPreparedListener(new Prepared(index, s));
                p.setOnCompletionListener(new Completion());
                p.setOnErrorListener(new ErrorListener());
                // Preparation is asynchronous; Prepared.onPrepared is what actually starts
                // playback.
                p.prepareAsync();
                mPlayer = p;
                // Lyrics are cleared before loading so a failed load leaves no lines from the
                // previous song.
                mLines = new ArrayList<LocalLrc.Line>();
                mLineIndex = -1;
                loadLyric(s);
                mDuration = s.duration;
            } catch (Throwable t) {
                Log.w(TAG, "play failed: " + t);
                // p is released only if it was not yet stored as mPlayer; once stored,
                // releasePlayer owns it.
                if (p != null && p != mPlayer) p.release();
            }
        }
        emitNow();
    }

    private void loadLyric(Song s) {
        String raw = LocalLrc.readEmbeddedLyric(new File(s.path));
        // An external .lrc with any content replaces the embedded lyric; otherwise the embedded
        // one is used.
        String external = readExternalLrc(new File(s.path));
        if (external != null && external.length() > 0) {
            raw = external;
        }
        if (raw != null && raw.length() > 0) mLines = LocalLrc.parse(raw);
        else mLines = new ArrayList<LocalLrc.Line>();
        mLineIndex = -1;
    }

    /**
     * Strips only the last extension, e.g. "Song.v2.mp3" gives "Song.v2". dot > 0 keeps names like
     * ".x" whole. It tries "Song.v2.lrc" and ".LRC" beside the file, then ".lrc" in the subfolders
     * Lyrics, lyrics, lrc, .lrc and 歌词. The first file with non-whitespace text wins.
     */
    private static String readExternalLrc(File src) {
        if (src == null || !src.exists()) return null;
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) name = name.substring(0, dot);
        File dir = src.getParentFile();
        if (dir == null) return null;
        String[][] tries = new String[][] {
            { dir.getAbsolutePath(), name + ".lrc" },
            { dir.getAbsolutePath(), name + ".LRC" },
            { dir.getAbsolutePath() + "/Lyrics", name + ".lrc" },
            { dir.getAbsolutePath() + "/lyrics", name + ".lrc" },
            { dir.getAbsolutePath() + "/lrc", name + ".lrc" },
            { dir.getAbsolutePath() + "/.lrc", name + ".lrc" },
            { dir.getAbsolutePath() + "/歌词", name + ".lrc" }
        };
        for (String[] t : tries) {
            File d = new File(t[0]);
            File f = new File(d, t[1]);
            String s = readTextFile(f);
            if (s != null && s.trim().length() > 0) return s;
        }
        return null;
    }

    /** 读 .lrc 文本，先按 UTF-8 读，失败再按 GBK 读；最多读约 200KB。 */
    private static String readTextFile(File f) {
        if (f == null || !f.exists() || !f.canRead()) return null;
        BufferedReader r = null;
        try {
            // 先试 UTF-8
            r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), Charset.forName("UTF-8").newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)));
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[2048];
            int n;
            // read() returns -1 at end of file, which ends the loop.
            while ((n = r.read(buf)) > 0) {
                sb.append(buf, 0, n);
                if (sb.length() > 200 * 1024) break;  // 限制 200KB
            }
            try { r.close(); } catch (Throwable ignored) {}
            return sb.toString();
        } catch (Throwable t) {
            // The first reader is closed before the file is reopened for the GBK attempt.
            try { if (r != null) r.close(); } catch (Throwable ignored) {}
            try {
                r = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), "GBK"));
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[2048];
                int n;
                while ((n = r.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                    if (sb.length() > 200 * 1024) break;
                }
                try { r.close(); } catch (Throwable ignored) {}
                return sb.toString();
            } catch (Throwable ignored) {
                try { if (r != null) r.close(); } catch (Throwable ig) {}
                // null here means both decodings failed; callers treat it as no lyric.
                return null;
            }
        }
    }

    private void releasePlayer() {
        synchronized (mLock) {
            // Listeners are detached before stopping so no completion or error callback fires for
            // a player being discarded; mPlayer is nulled even if release throws.
            if (mPlayer != null) {
                try {
                    mPlayer.setOnCompletionListener(null);
                    mPlayer.setOnErrorListener(null);
                    mPlayer.setOnPreparedListener(null);
                    if (mPlayer.isPlaying()) mPlayer.stop();
                    mPlayer.release();
                } catch (Throwable ignored) {}
                mPlayer = null;
            }
        }
    }

    private long mPosition() { return mPosition; }

    /**
     * The new list is built and sorted without the lock, then swapped in under it, so readers see
     * either the old or the new list.
     */
    private void scan() {
        List<Song> list = new ArrayList<Song>();
        // 1) MediaStore
        try { scanMediaStore(list); } catch (Throwable t) { Log.w(TAG, "scanMediaStore failed: " + t); }
        // 2) 文件系统（MediaStore 没有结果时）
        if (list.isEmpty()) {
            try { scanFileSystem(list); } catch (Throwable t) { Log.w(TAG, "scanFileSystem failed: " + t); }
        }
        // The sort is by title, ignoring case, regardless of the order MediaStore returned.
        // Collections.sort is stable, so equal titles keep their scan order.
        Collections.sort(list, new Comparator<Song>() {
            @Override public int compare(Song a, Song b) {
                return a.title.compareToIgnoreCase(b.title);
            }
        });
        synchronized (mLock) {
            String cur = mIndex >= 0 && mIndex < mSongs.size() ? mSongs.get(mIndex).path : null;
            mSongs = list;
            mScanned = true;
            // The current song is looked up again by path in the new list. If it is gone, or the
            // index is past the new list's end, the index is reset to -1.
            if (cur != null) {
                mIndex = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).path.equals(cur)) { mIndex = i; break; }
                }
            } else if (mIndex >= mSongs.size()) mIndex = -1;
        }
        Log.i(TAG, "scanned " + list.size() + " local songs");
    }

    /**
     * Kept lower-case because walk() lower-cases file names before matching.
     */
    private static final String[] AUDIO_EXTS = new String[] { ".mp3", ".flac", ".wav", ".ogg", ".m4a", ".aac" };
    private static final String[] COMMON_DIRS = new String[] {
        "Music", "音乐", "Download", "下载", "Songs", "Audio", "mp3", "" // "" 表示根目录
    };
    private static final String[] COMMON_ROOTS = new String[] {
        "/storage/emulated/0", "/storage/sdcard0", "/mnt/sdcard", "/sdcard"
    };

    private void scanFileSystem(List<Song> out) {
        // 浅层遍历根目录下的常见音乐文件夹，最大深度 3
        for (String root : COMMON_ROOTS) {
            File r = new File(root);
            if (!r.exists() || !r.canRead()) continue;
            for (String d : COMMON_DIRS) {
                File dir = d.isEmpty() ? r : new File(r, d);
                // The root itself counts as depth 3, so files down to two folder levels below it
                // are listed, e.g. Music/Artist/Album/x.mp3 but not one level deeper.
                walk(dir, AUDIO_EXTS, out, 3);
            }
        }
    }

    private void walk(File node, String[] exts, List<Song> out, int depth) {
        if (depth <= 0 || node == null || !node.isDirectory()) return;
        // listFiles returns null for unreadable folders, which are skipped.
        File[] kids = node.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            try {
                if (k.isDirectory()) { walk(k, exts, out, depth - 1); continue; }
                String nm = k.getName().toLowerCase();
                for (String e : exts) {
                    if (nm.endsWith(e)) {
                        // 根目录（""）会再走到 Music 等目录，几个常见根又是同一存储：同一文件只列一次
                        String p = k.getCanonicalPath();
                        boolean listed = false;
                        // Each hit is compared against every song already found, so files reached
                        // through several roots or the root entry are listed once.
                        for (Song s : out) listed |= s.path.equals(p);
                        if (!listed) out.add(new Song(p, null, null, null, fileDuration(p)));
                        // Stops at the first matching extension so a file is added at most once
                        // per visit.
                        break;
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /** 用文件长度粗略估算时长（毫秒）；失败返回 0。 */
    private static long fileDuration(String path) {
        try {
            // Example: 4,800,000 bytes gives 4,800,000 / 16000 = 300, then 300,000 ms. Integer
            // division makes any file under 16000 bytes 0.
            return new File(path).exists() ? new File(path).length() / 16000 * 1000 : 0;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Rows with IS_MUSIC set to 0 or with an empty path are skipped; a missing column counts as
     * music. A non-positive duration falls back to fileDuration.
     */
    private void scanMediaStore(List<Song> out) {
        ContentResolver cr = mCtx.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.IS_MUSIC
        };
        String selection = null;
        Cursor c = null;
        try {
            // A null cursor leaves the list empty, which makes scan() try the filesystem.
            c = cr.query(uri, projection, selection, null, MediaStore.Audio.Media.TITLE + " ASC");
            if (c == null) return;
            int iPath = c.getColumnIndex(MediaStore.Audio.Media.DATA);
            int iTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int iArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int iAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int iDur = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int iIsMusic = c.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            while (c.moveToNext()) {
                boolean isMusic = iIsMusic >= 0 ? c.getInt(iIsMusic) != 0 : true;
                if (!isMusic) continue;
                String path = iPath >= 0 ? c.getString(iPath) : null;
                if (path == null || path.length() == 0) continue;
                long dur = iDur >= 0 ? c.getLong(iDur) : 0;
                Song s = new Song(
                        path,
                        iTitle >= 0 ? c.getString(iTitle) : null,
                        iArtist >= 0 ? c.getString(iArtist) : null,
                        iAlbum >= 0 ? c.getString(iAlbum) : null,
                        dur > 0 ? dur : fileDuration(path)
                );
                out.add(s);
            }
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
    }

    // 后台轮询：采样位置 / 推进歌词行
    private final Runnable mTicker = new Runnable() {
        @Override public void run() {
            if (!mRunning) return;
            synchronized (mLock) {
                if (mPlayer != null) {
                    try {
                        mPosition = mPlayer.getCurrentPosition();
                        mDuration = mPlayer.getDuration();
                    } catch (Throwable ignored) {}
                }
                computeLine();
            }
            boolean changed;
            synchronized (mLock) {
                changed = Math.abs(mPosition - mLastEmitPos) > 250 || mLineIndex != mLastEmitLine;
            }
            if (changed) emitNow();
            Handler h = mBgH;
            // Rescheduling stops once stop() has cleared the handler.
            if (h != null) h.postDelayed(this, 250);
        }
    };

    /**
     * Callers hold mLock. Example: line times 0, 5000, 9000 at position 6000 give index 1; a
     * position before the first line's time gives -1.
     */
    private void computeLine() {
        if (mLines.isEmpty() || mPosition < 0) { mLineIndex = -1; return; }
        int idx = -1;
        for (int i = 0; i < mLines.size(); i++) {
            if (mLines.get(i).time <= mPosition) idx = i;
            else break;
        }
        mLineIndex = idx;
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Escapes backslashes, quotes and newlines for the hand-built JSON and drops carriage
        // returns; other characters pass through unchanged.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    public final class Prepared implements MediaPlayer.OnPreparedListener {
        private final int mIdx;
        private final Song mSong;
        public Prepared(int idx, Song s) {
            mIdx = idx;
            mSong = s;
        }
        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (mLock) {
                // Starts only if this player is still current and its index still matches; a stale
                // player is released and nothing is emitted.
                if (mPlayer == mp && mIdx == mIndex) {
                    try {
                        mDuration = mp.getDuration();
                        // Rewinds to the start and resets the stored position so the state begins
                        // at 0.
                        mp.seekTo(0);
                        mPosition = 0;
                        mp.start();
                        mPlaying = true;
                    } catch (Throwable t) {
                        Log.w(TAG, "onPrepared start failed: " + t);
                    }
                } else {
                    try { mp.release(); } catch (Throwable ignored) {}
                    return;
                }
            }
            emitNow();
        }
    }

    public final class Completion implements MediaPlayer.OnCompletionListener {
        private Completion() {}

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Marks the song as finished at its end, then next() advances, wrapping from the last
            // song to the first.
            synchronized (mLock) {
                mPlaying = false;
                mPosition = mDuration;
            }
            // 一首播完自动下一首
            next();
        }
    }

    public final class ErrorListener implements MediaPlayer.OnErrorListener {
        private ErrorListener() {}

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
            synchronized (mLock) { mPlaying = false; }
            emitNow();
            // Returning true marks the error handled, so MediaPlayer does not then call the
            // completion listener; the player and index stay as they are.
            return true;
        }
    }
}
