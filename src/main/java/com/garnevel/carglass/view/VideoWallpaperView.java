/*
 * Plays a local video file as a looping, muted-by-default background on a SurfaceView, sizing the
 * surface buffer so the video covers the view within a resolution cap. play() records the path and
 * a file stamp, and startPlayer() builds a fresh MediaPlayer whenever a surface exists.
 * surfaceCreated, window-visibility changes, retry tasks and self-heal all lead back to
 * startPlayer. Failures from onError, start() or the first-frame watchdog go to onPlaybackFailed,
 * which retries with growing delays and a shrinking cap, then hides the view after two exhausted
 * rounds. Every delayed task shares one main-looper handler, and the state fields are shared among
 * these callbacks.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garnevel.carglass.util.CrashLog;

import java.io.File;

public class VideoWallpaperView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "VideoWallpaper";
    /**
     * Each round allows three retries, and the delay is picked by attempt number with the index
     * clamped to the last entry: attempt 1 waits 800 ms, attempt 2 waits 1600 ms and attempt 3
     * waits 3200 ms.
     */
    private static final int MAX_RETRY = 3;
    private static final long[] RETRY_DELAY = {800, 1600, 3200};

    /**
     * Caps bound the surface buffer size, not the view size; legacy mode starts from the smaller
     * pair, and the MIN pair is the floor lowerSurfaceCap stops at.
     */
    private static final int CAP_W = 1280;
    private static final int CAP_H = 720;
    private static final int CAP_W_LEGACY = 960;
    private static final int CAP_H_LEGACY = 540;
    private static final int CAP_W_MIN = 320;
    private static final int CAP_H_MIN = 180;
    /**
     * Current cap; applyCapFromMode resets it on play() or a mode change, and lowerSurfaceCap
     * shrinks it on lag or retry.
     */
    private int mCapW = CAP_W;
    private int mCapH = CAP_H;
    private boolean mLegacyMode;

    /**
     * Counts exhausted retry rounds; when it reaches 2, onPlaybackFailed calls giveUp instead of
     * starting another round.
     */
    private static final int HARD_FAIL_ROUNDS = 2;
    private int mHardFail;

    /**
     * Watchdog period, counted from mp.start() in onPrepared rather than from prepareAsync.
     */
    private static final long PREPARE_TIMEOUT = 1000L * 45;
    private Runnable mPrepareTimeout;

    private static final int PROGRESS_EPSILON_MS = 400;
    /**
     * Position the watchdog recorded on its last check, or -1 when there is none.
     */
    private int mLastPos = -1;

    private static final long SELFHEAL_MS = 1000L * 30;
    private boolean mSelfHealArmed;
    /**
     * Caller's intent to play; the self-heal task reposts itself only while this is true.
     */
    private volatile boolean mWantPlay;
    /**
     * Carries retry, watchdog and self-heal tasks; each cancel method removes only its own
     * Runnable.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    private final Runnable mSelfHeal = new Runnable() {
        @Override public void run() {
            // Drops any queued copy so the repost below leaves exactly one pending run.
            mRetryHandler.removeCallbacks(this);
            // Restarts only a view the caller wants playing that is visible, has a file and a
            // surface, and is not playing, or one that giveUp hid: it is shown again, and without
            // a surface surfaceCreated starts it. All failure counters are cleared so the retry
            // chain starts fresh.
            boolean hidden = mFailed && getVisibility() == GONE;
            if (mWantPlay && mPath != null && !isPlaying()
                    && (hidden || getVisibility() == VISIBLE && mSurfaceReady)) {
                CrashLog.step("视频壁纸自愈巡检：重新起播 " + mPath);
                mFailed = false;
                mRetry = 0;
                mHardFail = 0;
                mFirstFrame = false;
                mLastPos = -1;
                if (hidden) setVisibility(VISIBLE);
                startPlayer();
            }
            // mSelfHealArmed stays true while this chain keeps itself alive; cancelSelfHeal or
            // detach ends it.
            if (mWantPlay) mRetryHandler.postDelayed(this, SELFHEAL_MS);
        }
    };

    private String mPath;
    /**
     * lastModified XOR length, so a rewritten file at the same path gives a new stamp and play()
     * restarts it.
     */
    private long mFileStamp;
    private MediaPlayer mPlayer;
    private boolean mSurfaceReady;
    private boolean mMuted = true;
    private boolean mLoop  = true;

    private boolean mFirstFrame;
    private boolean mFailed;
    private int mRetry;
    private Runnable mRetryRunnable;

    /**
     * Rotation is 0, 90, 180 or 270 degrees; 90 and 270 swap the video sides in applyCoverSize.
     */
    private int mViewW, mViewH, mVideoW, mVideoH, mRotation;

    public VideoWallpaperView(Context context) { super(context); init(); }
    public VideoWallpaperView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public VideoWallpaperView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private void init() {
        // Registering the callback lets surface creation and destruction drive player start and
        // release.
        getHolder().addCallback(this);
        setKeepScreenOn(false);
        applyCapFromMode();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "attached, path=" + mPath);
        // Detach removed the self-heal task, so it is armed again when the view returns to a
        // window.
        if (mWantPlay) armSelfHeal();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelRetry();
        cancelPrepareTimeout();
        releasePlayer();
        mRetryHandler.removeCallbacks(mSelfHeal);
        mSelfHealArmed = false;
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding only stops playback; mPath and the failure state stay so a later VISIBLE can
        // restart.
        if (visibility != VISIBLE) {
            stop();
        } else if (mSurfaceReady && mPath != null && !mFailed) {
            cancelRetry();
            startPlayer();
            if (mWantPlay) armSelfHeal();
        } else if (mSurfaceReady && mPath != null) {
            CrashLog.step("视频壁纸回到前台，复位失败态并重新起播");
            mFailed = false;
            mRetry = 0;
            mHardFail = 0;
            mFirstFrame = false;
            mLastPos = -1;
            cancelRetry();
            startPlayer();
            if (mWantPlay) armSelfHeal();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewW = w;
        mViewH = h;
        applyCoverSize();
    }

    public void play(String path) {
        File f = (path != null) ? new File(path) : null;
        // A missing or empty file stops playback and clears mPath, so surfaceCreated will not
        // start anything.
        if (f == null || !f.exists() || f.length() <= 0) {
            stop();
            mPath = null;
            return;
        }
        long stamp = f.lastModified() ^ f.length();
        // Same path, same stamp and already playing is a no-op; any other case resets all failure
        // state and restarts.
        if (path.equals(mPath) && stamp == mFileStamp
                && mPlayer != null && mPlayer.isPlaying()) return;

        cancelRetry();
        cancelPrepareTimeout();
        mPath = path;
        mFileStamp = stamp;
        mFailed = false;
        mFirstFrame = false;
        mRetry = 0;
        mHardFail = 0;
        mLastPos = -1;
        // readRotation only writes 90, 180 or 270, so the value from a previous file must be
        // cleared here.
        mRotation = 0;
        applyCapFromMode();
        // The view may be GONE after giveUp; showing it again lets a surface be created.
        if (getVisibility() != VISIBLE) {
            try { setVisibility(VISIBLE); } catch (Throwable ignored) {}
        }
        // Without a surface, surfaceCreated will call startPlayer later.
        if (mSurfaceReady) startPlayer();
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
        // The new setting is applied to a live player and kept for the next one startPlayer
        // builds.
        MediaPlayer p = mPlayer;
        if (p != null) {
            float v = muted ? 0f : 1f;
            try { p.setVolume(v, v); } catch (Throwable ignored) {}
        }
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
        MediaPlayer p = mPlayer;
        if (p != null) {
            try { p.setLooping(loop); } catch (Throwable ignored) {}
        }
    }

    public void setLegacyMode(boolean legacy) {
        mLegacyMode = legacy;
        applyCapFromMode();
    }

    private void applyCapFromMode() {
        mCapW = mLegacyMode ? CAP_W_LEGACY : CAP_W;
        mCapH = mLegacyMode ? CAP_H_LEGACY : CAP_H;
    }

    public void setWantPlay(boolean want) {
        mWantPlay = want;
        if (want) armSelfHeal(); else cancelSelfHeal();
    }

    private void armSelfHeal() {
        // The guard keeps repeated calls from starting a second self-heal chain.
        if (mSelfHealArmed) return;
        mSelfHealArmed = true;
        mRetryHandler.removeCallbacks(mSelfHeal);
        mRetryHandler.postDelayed(mSelfHeal, SELFHEAL_MS);
    }
    private void cancelSelfHeal() {
        mSelfHealArmed = false;
        mRetryHandler.removeCallbacks(mSelfHeal);
    }

    public boolean isPlaying() {
        // Exceptions from the player, such as calls in a wrong state, are reported as not playing.
        try { return mPlayer != null && mPlayer.isPlaying(); } catch (Throwable t) { return false; }
    }

    /** true 表示壁纸已判定彻底放弃。 */
    public boolean hasFailed() {
        return mFailed;
    }

    /**
     * mPath is kept, so a later surface or visibility change can restart the same file.
     */
    public void stop() {
        cancelRetry();
        cancelPrepareTimeout();
        releasePlayer();
    }

    private void startPlayer() {
        // Always tears down any previous player first, so at most one exists at a time.
        releasePlayer();
        if (mPath == null || !mSurfaceReady) return;
        mFirstFrame = false;
        try {
            MediaPlayer player = new MediaPlayer();
            mPlayer = player;
            player.setDataSource(mPath);
            player.setDisplay(getHolder());
            player.setLooping(mLoop);
            float v = mMuted ? 0f : 1f;
            player.setVolume(v, v);

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    CrashLog.step("视频壁纸播放出错 what=" + what + " extra=" + extra);
                    onPlaybackFailed("onError what=" + what + " extra=" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // report completion.
                    return true;
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING) {
                        // 视频轨道卡顿：降低 Surface 上限
                        lowerSurfaceCap();
                        applyCoverSize();
                    } else if (what == 1004
                            || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                            || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        markAlive();
                    }
                    return false;
                }
            });

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mVideoW = mp.getVideoWidth();
                        mVideoH = mp.getVideoHeight();
                    } catch (Throwable ignored) {}
                    // The preparation watchdog is dropped before start() and a new one is armed
                    // right after it.
                    cancelPrepareTimeout();
                    readRotation();
                    applyCoverSize();
                    try {
                        mp.start();
                        armPrepareTimeout();
                    } catch (Throwable t) {
                        CrashLog.step("视频壁纸 start() 失败：" + t);
                        onPlaybackFailed("start() 失败：" + t);
                    }
                }
            });
            // Preparation runs asynchronously and onPrepared continues; any exception thrown while
            // setting up goes to the retry path.
            player.prepareAsync();
        } catch (Throwable t) {
            CrashLog.step("视频壁纸初始化失败：" + t);
            onPlaybackFailed("init 失败：" + t);
        }
    }

    // 按视频比例计算铺满视图（cover）所需尺寸，夹到上限内后用 setFixedSize 固定缓冲分辨率。
    private void applyCoverSize() {
        // Example: a 1280x720 video in a 1080x1920 view gives scale max(0.84375, 2.667) = 2.667,
        // so 3413x1920; the 1280x720 cap gives shrink min(0.375, 0.375) = 0.375, so 1280x720.
        if (!mSurfaceReady || mVideoW <= 0 || mVideoH <= 0) return;
        final int vw = mViewW > 0 ? mViewW : getWidth();
        final int vh = mViewH > 0 ? mViewH : getHeight();
        if (vw <= 0 || vh <= 0) return;

        int nw = mVideoW, nh = mVideoH;
        // For a rotated video the displayed width is the stored height, so the sides are swapped
        // before scaling.
        if (mRotation == 90 || mRotation == 270) {
            int t = nw; nw = nh; nh = t;
        }
        // Taking the larger ratio makes both sides at least fill the view, cropping the overflow.
        float scale = Math.max(vw / (float) nw, vh / (float) nh);
        int cw = Math.max(1, Math.round(nw * scale));
        int ch = Math.max(1, Math.round(nh * scale));

        // 夹到上限预算内，保持宽高比
        if (cw > mCapW || ch > mCapH) {
            float shrink = Math.min(mCapW / (float) cw, mCapH / (float) ch);
            cw = Math.max(1, Math.round(cw * shrink));
            ch = Math.max(1, Math.round(ch * shrink));
        }

        try {
            getHolder().setFixedSize(cw, ch);
        } catch (Throwable t) {
            CrashLog.step("视频壁纸 setFixedSize 失败：" + t);
        }
    }

    // 从元数据读取视频旋转角度
    private void readRotation() {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            // A second reader opens the file; on any failure mRotation keeps its last value.
            mmr.setDataSource(mPath);
            String r = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (r != null) {
                int deg = Integer.parseInt(r);
                if (deg == 90 || deg == 270 || deg == 180) mRotation = deg;
            }
        } catch (Throwable t) {
            // 读取失败：忽略，按原方向处理
        } finally {
            try { if (mmr != null) mmr.release(); } catch (Throwable ignored) {}
        }
    }

    // Surface 上限收缩到 3/4，不低于最小值
    private void lowerSurfaceCap() {
        // Each call takes three quarters with integer division: 1280x720 becomes 960x540, then
        // 720x405, 540x303 and 405x227; after that both sides are held at 320x180.
        int newW = Math.max(CAP_W_MIN, mCapW * 3 / 4);
        int newH = Math.max(CAP_H_MIN, mCapH * 3 / 4);
        // Logs only on a real change, so calls at the floor stay silent.
        if (newW != mCapW || newH != mCapH) {
            mCapW = newW;
            mCapH = newH;
            CrashLog.step("视频壁纸 Surface 上限降到 " + mCapW + "×" + mCapH);
        }
    }

    // 确认播放器存活：取消首帧超时并清零重试计数。
    private void markAlive() {
        mFirstFrame = true;
        cancelPrepareTimeout();
        mRetry = 0;
        mHardFail = 0;
        mFailed = false;
    }

    // 首帧卡死 watchdog：start() 之后若超时仍未收到任何"真播放"信号且 isPlaying 一直为 false
    // 则判定黑屏卡死，进入重试链；
    private void armPrepareTimeout() {
        // Only one watchdog is pending at a time; re-arming replaces the previous one.
        cancelPrepareTimeout();
        mLastPos = -1;
        mPrepareTimeout = new Runnable() {
            @Override public void run() {
                mPrepareTimeout = null;
                // Does nothing once giveUp ran or any liveness signal arrived. onPrepared alone
                // does not count as a liveness signal.
                if (mFailed || mFirstFrame) return;
                boolean playing = false;
                int pos = -1;
                try {
                    if (mPlayer != null) {
                        playing = mPlayer.isPlaying();
                        pos = mPlayer.getCurrentPosition();
                    }
                } catch (Throwable ignored) {}
                // A playing player whose position is past mLastPos by more than 400 ms counts as
                // alive, so mFirstFrame is set and the next check returns early.
                if (playing && pos > 0 && pos > mLastPos + PROGRESS_EPSILON_MS) {
                    CrashLog.step("视频壁纸无首帧回调但进度在前进（pos=" + pos
                            + "ms）→ 判定为正常播放，继续续期");
                    mLastPos = pos;
                    cancelPrepareTimeout();
                    mFirstFrame = true;
                    armPrepareTimeout();
                    return;
                }
                // Playing without that progress never fails; it only schedules another 45 s check.
                if (playing) {
                    CrashLog.step("视频壁纸首帧超时（进度未前进 pos=" + pos + "ms），再观察一轮");
                    mLastPos = pos;
                    armPrepareTimeout();
                    return;
                }
                // Only a player that is not playing after 45 s is treated as failed.
                CrashLog.step("视频壁纸首帧超时（prepare 后未 start，isPlaying=false）");
                onPlaybackFailed("首帧超时(未start)");
            }
        };
        mRetryHandler.postDelayed(mPrepareTimeout, PREPARE_TIMEOUT);
    }

    private void cancelPrepareTimeout() {
        if (mPrepareTimeout != null) {
            mRetryHandler.removeCallbacks(mPrepareTimeout);
            mPrepareTimeout = null;
        }
    }

    // 有限重试入口：每轮独立 release + 重建，最多 MAX_RETRY 次
    private void onPlaybackFailed(String reason) {
        // After giveUp, later failures are ignored until something clears mFailed.
        if (mFailed) return;
        releasePlayer(); // 每轮独立 release + 重建
        // Example of consecutive failures: failures 1 to 3 retry; failure 4 ends round 1 and waits
        // 10 s with mRetry reset; failures 5 to 7 retry again; failure 8 sets mHardFail to 2 and
        // gives up.
        if (++mRetry <= MAX_RETRY) {
            lowerSurfaceCap(); // 每轮重试前收缩 Surface 上限预算
            final long delay = RETRY_DELAY[Math.min(mRetry - 1, RETRY_DELAY.length - 1)];
            CrashLog.step("视频壁纸第 " + mRetry + " 次重试（" + delay + "ms 后）：" + reason);
            // The captured path makes a queued retry do nothing if play() switched files or the
            // surface is gone.
            final String path = mPath;
            mRetryRunnable = new Runnable() {
                @Override public void run() {
                    mRetryRunnable = null;
                    if (!mFailed && mPath != null && mPath.equals(path) && mSurfaceReady) {
                        startPlayer();
                    }
                }
            };
            mRetryHandler.postDelayed(mRetryRunnable, delay);
        } else if (++mHardFail >= HARD_FAIL_ROUNDS) {
            // 连续 HARD_FAIL_ROUNDS 整轮重试全败才彻底放弃
            giveUp(reason);
        } else {
            // 本轮重试耗尽但不立刻放弃：等待 10s，复位本轮计数后整体再来一轮
            CrashLog.step("视频壁纸本轮重试耗尽（第 " + mHardFail + "/" + HARD_FAIL_ROUNDS
                    + " 轮），暂不露底，10s 后整体再试：" + reason);
            mRetry = 0;
            final String path = mPath;
            final long coolDown = 10_000L;
            mRetryRunnable = new Runnable() {
                @Override public void run() {
                    mRetryRunnable = null;
                    if (mPath != null && mPath.equals(path) && mSurfaceReady) {
                        // The round restarts with watchdog state cleared, as a fresh start would
                        // have it.
                        mFirstFrame = false;
                        mLastPos = -1;
                        startPlayer();
                    }
                }
            };
            mRetryHandler.postDelayed(mRetryRunnable, coolDown);
        }
    }

    // 判定放弃：标记 mFailed 并隐藏自身，露出静态壁纸。
    private void giveUp(String reason) {
        // mFailed is cleared again by play(), self-heal, the window-visibility branch or
        // markAlive.
        mFailed = true;
        cancelRetry();
        cancelPrepareTimeout();
        CrashLog.step("视频壁纸彻底放弃（露静态壁纸，等待自愈巡检）：" + reason);
        try { setVisibility(GONE); } catch (Throwable ignored) {}
    }

    private void cancelRetry() {
        if (mRetryRunnable != null) {
            mRetryHandler.removeCallbacks(mRetryRunnable);
            mRetryRunnable = null;
        }
    }

    private void releasePlayer() {
        MediaPlayer p = mPlayer;
        // The field is cleared first, so isPlaying and the cancel paths see no player while it is
        // torn down.
        mPlayer = null;
        if (p == null) return;
        // Each teardown step is caught separately, so release() still runs if stop() or reset()
        // throws.
        try { if (p.isPlaying()) p.stop(); } catch (Throwable ignored) {}
        try { p.reset(); } catch (Throwable ignored) {}
        try { p.release(); } catch (Throwable ignored) {}
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        // A known video size can be applied now; a player built after this point sizes itself in
        // onPrepared.
        applyCoverSize();
        if (mPath != null) startPlayer();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        applyCoverSize();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is released here because the surface it draws into is going away.
        mSurfaceReady = false;
        cancelRetry();
        cancelPrepareTimeout();
        releasePlayer();
    }
}
