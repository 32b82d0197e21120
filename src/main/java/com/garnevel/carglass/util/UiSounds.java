/*
 * Plays four short UI sounds that are synthesized at runtime rather than shipped as resources.
 * play checks the preference and a cached volume, then triggers ensureInit, which runs once per
 * process: it creates a SoundPool, writes each synthesized PCM buffer to a WAV file in the cache
 * directory, and loads the files. Playback is silent until the load listener has counted four
 * successful loads. The volume stays cached until invalidateVolume is called, and an
 * initialization failure leaves the pool null for the rest of the process.
 */
package com.garnevel.carglass.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 程序内置的合成 UI 音效播放器（不依赖任何外部音频资源）。
 *
 * <p>首次播放时在 cache 目录合成四个 16 bit 单声道 wav 文件，再交给 {@link SoundPool} 加载。
 *
 * <h3>四种预设音色</h3>
 * <ul>
 *   <li>{@link #CLICK}：1400 + 2500 Hz 复合正弦 × 8 ms 指数衰减，约 45 ms。</li>
 *   <li>{@link #TICK}：220→660 Hz 上扫的方波 × 6 ms 指数衰减，约 30 ms。</li>
 *   <li>{@link #SWISH}：低通伪随机噪声 × 半正弦包络 × 100 ms 指数衰减，约 280 ms。</li>
 *   <li>{@link #POP}：520→300 Hz 下扫正弦 × 20 ms 指数衰减，约 70 ms。</li>
 * </ul>
 *
 * <p>所有 SoundPool 调用都在 try/catch(Throwable) 里，音频异常只告警不闪退。
 * wav 文件名带版本号后缀（目前 {@code _v2}）。
 */
public final class UiSounds {

    private static final String TAG = "UiSounds";

    /** 基准音量，与设置中的 0-100 音量相乘后缓存到 sVolume。 */
    private static final float VOLUME_BASE = 0.92f;

    /** SoundPool 同时可播最大流数。 */
    private static final int MAX_STREAMS = 4;

    /** 合成采样率（单声道 16 bit）。 */
    private static final int SAMPLE_RATE = 22050;

    /**
     * Values accepted by play; idOf maps any other value to the click sound.
     */
    public static final int CLICK = 1;
    public static final int TICK = 2;
    public static final int SWISH = 3;
    public static final int POP = 4;

    /**
     * Null before initialization and after a failed initialization; play checks for null before
     * playing.
     */
    private static SoundPool sPool;
    /**
     * Set at the start of the first attempt, so a failed initialization is never retried.
     */
    private static boolean sInited;
    /**
     * Volatile because the load listener sets it while play reads it from the caller's thread.
     */
    private static volatile boolean sReady;
    /**
     * A sample id of 0 means the file could not be written or loaded; play then skips that sound.
     */
    private static int sClickId;
    private static int sTickId;
    private static int sSwishId;
    private static int sPopId;

    /** 缓存的播放音量 (VOLUME_BASE × uiSoundVol/100)；小于 0 表示尚未计算。 */
    private static volatile float sVolume = -1f;

    /** 四次 {@code load()} 的异步回调计数器；归零才置 {@link #sReady}。 */
    private static int sPendingLoads;

    private UiSounds() {
    }

    /**
     * 播放一种 UI 音效。未开启 / 音量为 0 / 初始化失败 / 尚未加载完成时什么都不做。
     *
     * @param kind {@link #CLICK} / {@link #TICK} / {@link #SWISH} / {@link #POP}
     */
    public static void play(Context ctx, int kind) {
        if (ctx == null) {
            return;
        }
        try {
            // The on/off preference is read on every call, so switching sounds off takes effect at
            // once, while the volume stays cached.
            if (!Prefs.isUiSoundOn(ctx)) {
                return;
            }
            float volume = resolveVolume(ctx);
            // A volume setting of 0 gives 0 and stays silent; a setting of 1 gives 0.0092, which
            // is above the threshold and still plays.
            if (volume <= 0.001f) {
                return;
            }
            // Called after the preference checks, so the pool is never created while sounds are
            // disabled.
            ensureInit(ctx);
            int id = idOf(kind);
            // The call that first triggers initialization usually returns here, because loads
            // finish asynchronously.
            if (sPool == null || id == 0 || !sReady) {
                return;
            }
            // Equal left and right volume, priority 1, loop 0 (play once), normal rate.
            sPool.play(id, volume, volume, 1, 0, 1.0f);
        } catch (Throwable t) {
            // 音效失败只告警，不影响界面
            Log.w(TAG, "播放音效失败 kind=" + kind + ": " + t);
        }
    }

    /** 清除缓存的音量，下次播放时重新从设置读取。 */
    public static void invalidateVolume() {
        // Call after the volume setting changes; the next play recomputes the value.
        sVolume = -1f;
    }

    /** 返回基准音量。 */
    public static float volumeBase() {
        return VOLUME_BASE;
    }

    // ----- 内部: 缓存计算 volume -----

    private static float resolveVolume(Context ctx) {
        // The volatile field is read once into a local, so the check and the return use the same
        // value.
        float v = sVolume;
        if (v < 0f) {
            // For example, a setting of 50 gives 0.92 × 0.5 = 0.46.
            v = VOLUME_BASE * (Prefs.getUiSoundVol(ctx) / 100f);
            sVolume = v;
        }
        return v;
    }

    private static int idOf(int kind) {
        switch (kind) {
            case TICK:
                return sTickId;
            case SWISH:
                return sSwishId;
            case POP:
                return sPopId;
            case CLICK:
            default:
                return sClickId;
        }
    }

    // ----- 内部: 只初始化一次 -----

    private static synchronized void ensureInit(Context ctx) {
        if (sInited) {
            return;
        }
        // Set before any work, and the method is synchronized, so two threads cannot create two
        // pools.
        sInited = true;
        try {
            // Without a cache directory the method returns with sPool still null, leaving sounds
            // off permanently.
            File dir = ctx.getCacheDir();
            if (dir == null) {
                return;
            }
            sPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            // Set before the loads start because completion callbacks may arrive as soon as load()
            // is called; if one load fails, the count never reaches 0 and no sound plays.
            sPendingLoads = 4; // load() 四次
            sPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                    // A status of 0 means success; any other status leaves the count unchanged.
                    if (status == 0) {
                        sPendingLoads--;
                        if (sPendingLoads <= 0) {
                            sReady = true;
                        }
                    }
                }
            });
            sClickId = loadSynth(dir, "ui_click_v2.wav", synthClick());
            sTickId = loadSynth(dir, "ui_tick_v2.wav", synthTick());
            sSwishId = loadSynth(dir, "ui_swish_v2.wav", synthSwish());
            sPopId = loadSynth(dir, "ui_pop_v2.wav", synthPop());
        } catch (Throwable t) {
            Log.w(TAG, "音效初始化失败（已禁用）：" + t);
            sPool = null;
        }
    }

    // ----- 内部: 写 wav 到 cache 目录 -----

    private static int loadSynth(File dir, String name, short[] pcm) {
        try {
            File f = new File(dir, name);
            FileOutputStream fos = new FileOutputStream(f);
            try {
                writeWav(fos, pcm);
            } finally {
                fos.close();
            }
            return sPool.load(f.getAbsolutePath(), 1);
        } catch (Throwable t) {
            Log.w(TAG, "音效文件写入/加载失败 " + name + ": " + t);
            return 0;
        }
    }

    /** 写 44 字节 RIFF/WAVE 头（PCM S16LE 单声道）+ PCM 数据。 */
    private static void writeWav(OutputStream os, short[] pcm) throws Exception {
        // For the click, (int)(22050 × 0.045) = 992 samples gives 1984 data bytes and a RIFF chunk
        // size of 2020.
        int byteDataLen = pcm.length * 2;
        int riffChunkSize = 36 + byteDataLen;
        byte[] header = new byte[44];
        header[0] = 'R';
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        putInt(header, 4, riffChunkSize);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        // A fmt chunk of 16 bytes is the size for plain PCM.
        putInt(header, 16, 16);
        putShort(header, 20, (short) 1); // AudioFormat.PCM
        putShort(header, 22, (short) 1); // 单声道
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2); // byteRate = SR * 1 ch * 16 bit / 8
        putShort(header, 32, (short) 2); // blockAlign
        putShort(header, 34, (short) 16); // bitsPerSample
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        putInt(header, 40, byteDataLen);
        os.write(header);

        // Samples are stored little-endian, two bytes each, after the header.
        byte[] data = new byte[byteDataLen];
        for (int i = 0; i < pcm.length; i++) {
            putShort(data, i * 2, pcm[i]);
        }
        os.write(data);
    }

    /**
     * Little-endian byte order, e.g. 2020 = 0x7E4 is written as E4 07 00 00.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
        b[off + 2] = (byte) ((v >> 16) & 0xff);
        b[off + 3] = (byte) ((v >> 24) & 0xff);
    }

    /**
     * The arithmetic shift sign-extends negative samples, and the mask keeps only the high byte.
     */
    private static void putShort(byte[] b, int off, short v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
    }

    // ----- 合成器参数 -----

    /** 点击：1400 + 2500 Hz 复合正弦 / 8 ms 指数衰减 / 约 45 ms。 */
    private static short[] synthClick() {
        double durS = 0.045;
        // 992 samples; at 45 ms the 8 ms decay has reached about exp(-5.6) ≈ 0.004 of the peak.
        int n = (int) (SAMPLE_RATE * durS);
        short[] out = new short[n];
        double decayTauS = 0.008;
        double peak = 30000.0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / SAMPLE_RATE;
            double env = Math.exp(-t / decayTauS);
            // The weights add up to 1.0, so samples never exceed ±30000, which fits in a short.
            double body = 0.80 * Math.sin(2.0 * Math.PI * 1400.0 * t)
                    + 0.20 * Math.sin(2.0 * Math.PI * 2500.0 * t);
            int s = (int) (body * env * peak);
            out[i] = (short) s;
        }
        return out;
    }

    /** 轻触/切换：220→660 Hz 上扫方波 / 6 ms 指数衰减 / 约 30 ms。 */
    private static short[] synthTick() {
        double durS = 0.03;
        // 661 samples, with frequency rising linearly from 220 Hz to just under 660 Hz.
        int n = (int) (SAMPLE_RATE * durS);
        short[] out = new short[n];
        double decayTauS = 0.006;
        double peak = 27000.0;
        double phase = 0.0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / SAMPLE_RATE;
            double f = 220.0 + 440.0 * (t / durS);
            // Summing the phase step by step keeps the sweep continuous; sin(2πft) with a changing
            // f would not track the intended frequency.
            phase += 2.0 * Math.PI * f / SAMPLE_RATE;
            double env = Math.exp(-t / decayTauS);
            double body = Math.sin(phase);
            double edge = (body >= 0 ? 1 : -1) * 0.55; // 取符号得到方波
            // The square wave is ±0.55 × 27000, so samples never exceed ±14850.
            int s = (int) (edge * env * peak);
            out[i] = (short) s;
        }
        return out;
    }

    /**
     * 抽屉滑出：一阶低通的伪随机噪声（滤波系数随时间减小）
     * × 半正弦包络 × 100 ms 指数衰减 / 约 280 ms。
     */
    private static short[] synthSwish() {
        double durS = 0.28;
        // 6174 samples.
        int n = (int) (SAMPLE_RATE * durS);
        short[] out = new short[n];
        double peak = 22000.0;
        // A fixed seed produces the same noise on every run.
        long seed = 0x5eed1234L;
        double lowpass = 0.0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / SAMPLE_RATE;
            // LCG 伪随机噪声
            seed = seed * 6364136223846793005L + 1442695040888963407L;
            // The top 31 bits range over [0, 2^31); dividing by 2^30 and subtracting 1 maps them
            // to [-1, 1).
            double nse = (seed >>> 33) / 1073741824.0 - 1.0;
            double alpha = 0.35 - 0.25 * (t / durS); // 开头更亮，结尾更闷
            // A one-pole low-pass filter whose coefficient falls from 0.35 to 0.10, so later
            // samples are smoother.
            lowpass += alpha * (nse - lowpass);

            // A half-sine rising from 0 to 1 at the midpoint and back to 0; min keeps the ratio at
            // most 1.
            double attackEnv = Math.sin(Math.PI * Math.min(1.0, t / durS));
            double decayEnv = Math.exp(-t / 0.10);
            int s = (int) (attackEnv * decayEnv * lowpass * peak);
            out[i] = (short) s;
        }
        return out;
    }

    /** 确认：520→300 Hz 下扫正弦 / 20 ms 指数衰减 / 约 70 ms。 */
    private static short[] synthPop() {
        double durS = 0.070;
        // 1543 samples, with pitch falling linearly from 520 Hz toward 300 Hz.
        int n = (int) (SAMPLE_RATE * durS);
        short[] out = new short[n];
        double bodyDecayS = 0.020;
        double peak = 25000.0;
        double phase = 0.0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / SAMPLE_RATE;
            // 0.07 s × (520→300 Hz)
            double f = 520.0 - 220.0 * (t / durS);
            phase += 2.0 * Math.PI * f / SAMPLE_RATE;
            double env = Math.exp(-t / bodyDecayS);
            double body = Math.sin(phase);
            int s = (int) (body * env * peak);
            out[i] = (short) s;
        }
        return out;
    }
}
