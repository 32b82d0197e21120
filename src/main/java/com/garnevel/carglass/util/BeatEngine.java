/*
 * Produces 24 band levels per frame for a spectrum display. They come from the system mix FFT when
 * a Visualizer opens, otherwise from a beat pattern derived from a seed. init opens capture,
 * setSeed picks the synthetic rhythm, and sample fills mTarget each frame and eases mBands toward
 * it. Once real capture fails, mReal stays false until init runs again.
 */
package com.garnevel.carglass.util;

import android.content.Context;
import android.media.audiofx.Visualizer;

import java.util.Arrays;

/**
 * 节拍频谱引擎：生成 24 段频谱数据。
 *
 * 频谱来源两档（自动选择）：
 *   1) 真实音频：android.media.audiofx.Visualizer(0)，监听系统混音输出；取到就用真频谱。
 *   2) 合成兜底：取不到真实频谱时，基于 BPM + 歌曲种子合成节拍频谱。
 */
public final class BeatEngine {

    public static final int BANDS = 24;

    private boolean mReal = false;
    private android.media.audiofx.Visualizer mViz;
    private byte[] mFft;
    private final float[] mBands = new float[BANDS];

    private final float[] mTarget = new float[BANDS];
    private long mSeed = 1;
    private float mBpm = 100f;
    private boolean mPlaying = false;

    /** 由页面传入当前歌曲种子，用于合成模式换节奏/换律动。 */
    public void setSeed(String s) {
        // Hashes the characters by XOR then multiply, with long wraparound, and a zero hash
        // becomes 1.
        long h = 2166136261L;
        if (s == null) s = "";
        for (int i = 0; i < s.length(); i++) h = (h ^ s.charAt(i)) * 16777619L;
        mSeed = (h == 0) ? 1 : h;
        // The unsigned shift keeps the modulo non-negative: (seed>>>7) = 100 gives 100 % 61 = 39,
        // so 129 BPM.
        mBpm = 90f + (float) ((mSeed >>> 7) % 61); // 90-150
    }

    /**
     * Returns the live array, which sample overwrites in place.
     */
    public float[] bands() { return mBands; }

    public boolean isReal() { return mReal; }

    /** 初始化真实音频可视化；取不到则转用合成数据。 */
    public void init(Context ctx) {
        release();
        try {
            mViz = new android.media.audiofx.Visualizer(0); // 0 = 监听系统混音输出
            int[] range = android.media.audiofx.Visualizer.getCaptureSizeRange();
            // Clamps to the range 256..1024 using the device maximum. If setCaptureSize throws,
            // the buffer is still sized from the actual capture size.
            int size = Math.min(1024, Math.max(256, range[1]));
            try { mViz.setCaptureSize(size); } catch (Throwable ig) {}
            mFft = new byte[mViz.getCaptureSize()];
            mViz.setEnabled(true);
            mReal = true;
        } catch (Throwable t) {
            mReal = false;
            if (mViz != null) { try { mViz.release(); } catch (Throwable ig) {} }
            mViz = null;
            mFft = null;
        }
    }

    /** 每帧调用：取真/合成频谱 → 映射 24 段 → 目标平滑。 */
    public void sample(long nowMs, boolean playing) {
        mPlaying = playing;
        if (mReal && mViz != null) {
            try {
                if (mViz.getFft(mFft) == 0) computeFftBands();
                else mReal = false; // 取不到，转合成
            } catch (Throwable t) { mReal = false; }
        }
        if (!mReal) computeSynthetic(nowMs);
        // 粘滞：向上快跟（冲击感）、向下慢回落（尾巴）
        for (int i = 0; i < BANDS; i++) {
            float tgt = mTarget[i];
            // A band at 1.0 with target 0 decays to 0.8, then 0.64.
            if (tgt > mBands[i]) mBands[i] = tgt;
            else mBands[i] = mBands[i] * 0.80f + tgt * 0.20f;
        }
    }

    /** 真实 FFT → 24 段（按二次分布分组，低频细分）。 */
    private void computeFftBands() {
        // With a 1024-byte capture, half is 512: band 1 spans bins 0..2 and band 23 spans bins
        // 470..511. e is forced past s, so the average never divides by zero.
        int half = mFft.length / 2; // FFT 实部/虚部成对交错
        if (half <= 0) { Arrays.fill(mTarget, 0f); return; }
        for (int b = 0; b < BANDS; b++) {
            // 该段覆盖的 FFT 下标区间（偏二次分布，低频细分）
            float f0 = (float) Math.pow(b / (double) BANDS, 2.0);
            float f1 = (float) Math.pow((b + 1) / (double) BANDS, 2.0);
            int s = (int) (f0 * half);
            int e = Math.max(s + 1, (int) (f1 * half));
            float sum = 0f;
            for (int i = s; i < e && i < half; i++) {
                int re = mFft[2 * i];
                int im = mFft[2 * i + 1];
                sum += (float) Math.sqrt(re * re + im * im);
            }
            float avg = sum / (e - s);
            // An average of 80 or more saturates at 1 after the 1.6 gain.
            float v = Math.min(1f, avg / 128f) * 1.6f;
            mTarget[b] = Math.min(1f, v);
        }
        // 高频段逐步降低权重
        for (int i = 0; i < BANDS; i++) {
            // Band 0 keeps full weight, while band 23 is scaled by about 0.57.
            mTarget[i] *= (0.55f + 0.45f * (1f - i / (float) BANDS));
        }
    }

    /** 合成兜底：BPM 节拍包络 + 种子驱动的多频段律动；未播放时低幅缓动。 */
    private void computeSynthetic(long now) {
        if (!mPlaying) {
            for (int i = 0; i < BANDS; i++) {
                // When paused, each band idles between 0.02 and 0.08.
                float base = 0.05f + 0.03f * (float) Math.sin(now * 0.0006 + i * 0.5);
                mTarget[i] = base;
            }
            return;
        }
        // At 120 BPM a beat lasts 500 ms. env is 1 at each beat start and 0.5^6 ≈ 0.016 a quarter
        // beat later.
        double beatMs = 60000.0 / mBpm;
        double phase = (now % (long) beatMs) / beatMs;
        // 节拍包络：每拍起点最强，随后快速衰减
        float env = (float) Math.pow((Math.cos(phase * Math.PI * 2) * 0.5 + 0.5), 6);
        // 种子驱动的慢速律动
        float shape = (float) Math.sin(now * 0.0009 + (mSeed & 0xFF) * 0.01) * 0.5f + 0.5f;
        for (int i = 0; i < BANDS; i++) {
            long s1 = (mSeed >>> (i % 16)) & 0x3F;
            long s2 = (mSeed >>> ((i + 5) % 16)) & 0x3F;
            double pulse1 = Math.sin((s1 * 0.00018 + 0.0011 + 0.00007 * i) * now + 0.9 * i) * 0.5 + 0.5;
            double pulse2 = Math.sin((s2 * 0.00021 + 0.0023) * now - i * 0.5) * 0.5 + 0.5;
            float v = (float) (pulse1 * 0.35 + pulse2 * 0.25);
            // 低频段受节拍包络与律动影响更强
            float weight = 1f - i / (float) BANDS;
            // weight falls from 1 at band 0 to about 0.04 at band 23. v is at most 0.6, so the
            // result peaks near 0.72.
            mTarget[i] = Math.min(1f, v * (env * 0.5f * weight + 0.5f) + 0.12f * shape * weight);
        }
    }

    /** 释放 Visualizer。 */
    public void release() {
        if (mViz != null) {
            try { mViz.setEnabled(false); } catch (Throwable ig) {}
            try { mViz.release(); } catch (Throwable ig) {}
            mViz = null;
        }
        // init calls this first, so any previous Visualizer is released before a new one opens.
        mReal = false;
        mFft = null;
    }

    /** 平均节拍强度。 */
    public float level() {
        float s = 0f;
        for (int i = 0; i < BANDS; i++) s += mBands[i];
        return s / BANDS;
    }
}
