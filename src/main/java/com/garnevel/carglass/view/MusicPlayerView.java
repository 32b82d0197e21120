/*
 * Draws an Android music card and keeps it current. It polls a MusicEngine for state JSON every
 * 1.5 s, and onStateChanged can also push JSON in. Either way the JSON is parsed into title,
 * artist, lyric, source, a playing flag, local lyric lines and a base64 cover. layoutByStyle runs
 * on size, style, scale or pref changes and stores the cover circle, text column and three button
 * rects, which both onDraw and touch hit-testing read. A second main-thread runnable keeps
 * invalidating while playing or in a beat style. start() must run before either loop does
 * anything, and stop() or detaching ends both. Taps on the button circles send play, pause, next
 * or previous to the local or default engine, then schedule a poll 300 ms later.
 */
package com.garnevel.carglass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.garnevel.carglass.engine.LocalLrc;
import com.garnevel.carglass.engine.LocalMusicEngine;
import com.garnevel.carglass.engine.MusicEngine;
import com.garnevel.carglass.glass.GlassConfig;
import com.garnevel.carglass.glass.PlainGlass;
import com.garnevel.carglass.util.BeatEngine;
import com.garnevel.carglass.util.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音乐播放器组件：按样式绘制封面 / 标题 / 歌词 / 律动背景 + 播放控制按钮。
 * 数据从 {@link MusicEngine#getStateJson()} 轮询或 {@link #onStateChanged} 推送的 JSON 解析。
 * 按钮命中通过 {@link #onTouchEvent} 判断。
 */
public class MusicPlayerView extends View {

    // ---------------- 数据 ----------------
    private MusicEngine mEngine;
    /**
     * Gets control commands only while mLocalMode is true and it is non-null. State is still read
     * only from mEngine polling or from onStateChanged pushes.
     */
    private LocalMusicEngine mLocal;   // 本地播放引擎
    /** 本地模式：控制指令发给 mLocal，否则发给 mEngine */
    private boolean mLocalMode = false;
    /**
     * Both mPoll and mFrame are posted here, so parsing and invalidation from the loops run on the
     * main thread, the same thread as onDraw.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Gate for both runnables: once stop() clears it, a runnable that is already queued returns on
     * its next run without reposting.
     */
    private boolean mRunning = false;
    /**
     * Set from the JSON "local" flag in parse and separate from the caller-set mLocalMode. It
     * selects multi-line local lyrics and the local placeholder texts.
     */
    private boolean mIsLocal = false;
    private List<LocalLrc.Line> mLines = new ArrayList<LocalLrc.Line>();
    /**
     * Index into mLines of the current line; -1, or any value outside the list, means no current
     * line and each reader checks or clamps it.
     */
    private int mLineIndex = -1;
    /**
     * Only onStateChanged reads and writes this. Polled JSON never updates it, so a push equal to
     * the last push is skipped even if a poll changed the fields since then.
     */
    private String mLastStateJson;      // 最近一次推送的 state JSON，相同则跳过
    /**
     * parse compares the new title/artist key with this and reseeds mBeat only when they differ,
     * so the beat pattern stays stable for one song across many polls.
     */
    private String mBeatKey = "";       // 当前律动种子对应的「标题 - 歌手」

    // 解析后的字段
    private boolean mPlaying = false;
    private String mTitle = "";
    private String mArtist = "";
    private String mLyric = "";
    private String mSource = "";
    /**
     * From JSON "hasData"; while false, buildTitle, titleOnly and artistOnly return placeholders
     * instead of the parsed title and artist.
     */
    private boolean mHasData = false;
    /**
     * String hashCode of the last decoded artwork; 0 means no cover. parse re-decodes only when
     * the new hash differs.
     */
    private int mArtHash = 0;           // 封面 base64 哈希，用于判断需否重解码
    private Bitmap mArtBitmap;          // 解码后的封面（按需缩小）
    private BitmapShader mArtShader;    // 圆形裁剪的封面着色器
    /**
     * Compared by reference in getArtShader; when mArtBitmap points to a different Bitmap, the
     * shader is rebuilt.
     */
    private Bitmap mArtShaderSrc;       // 构建 mArtShader 时对应的 Bitmap 引用

    /**
     * Used only by beat styles through frameDelay: 33 ms at perfLevel 2, 45 ms otherwise, and 40
     * ms if reading the config throws.
     */
    private long mFrameMs = 33;         // 动画帧间隔（ms），init 时按 perfLevel 设定
    /**
     * Poll cadence; control() shortens only the next poll to 300 ms.
     */
    private static final long POLL_MS = 1500;          // 轮询间隔
    /**
     * Frame cadence for every non-beat style while animating, such as marquee scrolling, EQ bars
     * or vinyl spin.
     */
    private static final long FRAME_MS_STATIC = 100;   // 非律动样式的刷新周期

    // ---------------- 样式常量 ----------------
    private static final int STYLE_CLASSIC = 0;
    /**
     * setStyle clamps negative ids to 0 but keeps values above 11. layoutByStyle lays those out as
     * classic, and no beat or lyric branch in onDraw matches them.
     */
    private static final int STYLE_MINIMAL = 1;
    private static final int STYLE_PILL = 2;
    private static final int STYLE_EQ = 3;
    private static final int STYLE_VINYL = 4;
    /** 大卡片样式：右上封面 + 标题/歌手 + 底部大按钮 */
    private static final int STYLE_BIG = 5;
    /** 动态歌词样式：迷你封面 + 渐变流动歌词 */
    private static final int STYLE_DYN_LYRIC = 6;
    /** 浮动歌词样式：迷你封面 + 逐字漂移歌词 */
    private static final int STYLE_FLOAT_LYRIC = 7;
    /** 律动样式（声谱）：频谱条 + 顶点光点 + 底部辉光 */
    private static final int STYLE_BEAT_SPECTRUM = 8;
    /** 律动样式（涟漪）：扩散环 + 中心辉光 */
    private static final int STYLE_BEAT_RIPPLE = 9;
    /** 律动样式（粒子）：上飘光点，随音强与频率变大变色 */
    private static final int STYLE_BEAT_PARTICLES = 10;
    /** 律动样式（环脉冲）：多圈扩张光环 + 呼吸核心 */
    private static final int STYLE_BEAT_RING = 11;

    // ---------------- 画笔 / 绘制对象（复用避免 GC） ----------------
    private final Paint mArtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mArtistPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mLyricPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGroovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEqPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paints the glass card under everything else, only when mFrameEnabled is true.
     */
    private final PlainGlass.Painter mGlass = new PlainGlass.Painter();

    private final RectF mPanel = new RectF();   // 整卡玻璃
    private final RectF mArtRect = new RectF();
    private final RectF mEqRect = new RectF();
    private final Path mIconPath = new Path();
    private final Paint mBloomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);  // 歌词底辉光
    private final Paint mFxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);     // 流光边框
    private final RectF mBandRect = new RectF();

    // 布局（按 onSizeChanged 的最近尺寸缓存）
    private int mTitleColor = 0xFFFFFFFF;
    /**
     * Colour for paused title and artist text and for hints; setTextColor recomputes it as 70% of
     * the base colour's alpha.
     */
    private int mTitleDim = 0xB3FFFFFF;
    private int mStyle = STYLE_CLASSIC;
    /**
     * The defaults here are replaced in init by Prefs values, and refreshPrefs reads them again.
     */
    private boolean mLyricTop = true;     // 歌词置上：标题/歌手移到下方，按钮一排居中
    private boolean mHideNote = false;     // 隐藏 CD 封面音符
    private boolean mLyricRight = false;  // 置上歌词从右半区起排
    private boolean mHideControls = false; // 隐藏控制按钮（纯显示）
    private float mLyricScale = 1f;       // 文字大小倍数
    /**
     * Kept apart from the paint's current size so that repeated setLyricScale calls multiply this
     * base and not an already scaled size.
     */
    private float mTitleBase = 0f;        // 标题基准字号 = mDensity*30，应用倍数后不累乘
    /**
     * Set in layoutByStyle before applyTitleScale, so the 22% height cap uses the latest card
     * height; 0 before the first layout means no cap.
     */
    private int mCardH = 0;               // 最近一次卡片高度（用于字号上限）
    /**
     * The three button rects are both drawn and hit-tested. hit() uses only their centre and
     * width, so each must stay square.
     */
    private final RectF mRPrev = new RectF();
    private final RectF mRToggle = new RectF();
    private final RectF mRNext = new RectF();
    /**
     * Filled in by the layout methods. mVinylR is 0 in the minimal layout, which also makes
     * decodeArtwork fall back to a 160 px target.
     */
    private float mVinylCx, mVinylCy, mVinylR;   // 封面 / 黑胶圆
    private float mVinylDeg;                     // 黑胶当前旋转角度
    private float mTextX, mTextW;                // 文本列的左边与可用宽度
    /**
     * mArtistY of 0 marks a layout without an artist row; drawLyric tests mArtistY > 0 to choose
     * the artist-row lyric position.
     */
    private float mTitleY, mArtistY, mBtnY;      // 标题/歌手/按钮行基线与中心

    /**
     * Placeholder until init reads the real display density.
     */
    private float mDensity = 2f;
    /**
     * Guards startAnim so only one mFrame chain is queued at a time.
     */
    private boolean mAnimating = false;
    private final RectF mNoteOval = new RectF();
    // 律动样式的频段/音强来源
    private final BeatEngine mBeat = new BeatEngine();
    private final Path mCardPath = new Path();
    private final Paint mBeatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBeatGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Time of the previous particle frame; 0 on the first frame makes dt default to 16 ms.
     */
    private long mBeatLastT = 0;                 // 粒子 dt 用
    /**
     * Fixed particle pool; the four arrays below are indexed together, one slot per particle.
     */
    private static final int PARTICLE_N = 30;
    private final float[] mPx = new float[PARTICLE_N];
    private final float[] mPy = new float[PARTICLE_N];
    private final float[] mPspd = new float[PARTICLE_N];
    private final float[] mPseed = new float[PARTICLE_N];
    /**
     * Set once by initParticles and never cleared, so starting positions come from the first width
     * and height drawn.
     */
    private boolean mParticlesReady = false;
    private final RectF mBeatRect = new RectF();
    /**
     * When false, onDraw skips the glass panel, the beat background and the flowing border; text,
     * cover and buttons still draw.
     */
    private boolean mFrameEnabled = true;  // 无边框开关：false 时跳过整卡玻璃

    // 渐变缓存：key 不变时复用同一 Shader，避免每帧新建
    private LinearGradient mBtnGrad;
    /**
     * Every gradient getter below rebuilds its shader only when its key changes. The null check
     * forces the first build, because the -1 initial colour keys equal opaque white. Float keys
     * are compared exactly, while width keys are truncated to int.
     */
    private float mBtnGradKeyCy = -1, mBtnGradKeyRad = -1;
    private RadialGradient mBloomGrad;
    private float mBloomKeyX = -1, mBloomKeyY = -1, mBloomKeyR = -1;
    private int mBloomKeyColor = -1;
    private LinearGradient mDynLyricGrad;
    private int mDynGradKeyW = -1, mDynGradKeyBase = -1, mDynGradKeyBright = -1;
    private LinearGradient mFloatLyricGrad;   // 浮动歌词字色渐变
    private int mFloatGradKeyW = -1, mFloatGradKeyBase = -1, mFloatGradKeyBright = -1;
    private LinearGradient mFxGrad;           // 流光边框渐变
    private int mFxGradKeyW = -1, mFxGradKeyC1 = -1, mFxGradKeyC2 = -1;
    /**
     * Shared by the cover, ring, lyric and border code. Each user resets it with setTranslate or
     * setScale before applying it, so nothing from an earlier draw carries over.
     */
    private final Matrix mGradMatrix = new Matrix();  // 渐变平移/缩放用的矩阵，不重建 shader
    private RadialGradient mSpectrumGlow;     // 频谱脚底辉光
    private float mSpectrumGlowKeyW = -1, mSpectrumGlowKeyH = -1;
    private int mSpectrumGlowKeyC = -1;
    private RadialGradient mRippleGlow;       // 涟漪核心辉光
    private float mRippleGlowKeyW = -1, mRippleGlowKeyH = -1;
    private int mRippleGlowKeyC = -1;
    private RadialGradient mRingGlow;         // 环脉冲核心
    private int mRingGlowKeyC = -1;
    private RadialGradient mNoArtGrad;        // 无封面占位径向渐变
    private float mNoArtGradR = -1;           // 无封面径向色半径缓存

    /**
     * Clamps a to 0..255, then replaces the top byte. Example: withAlpha(0xFF112233, 128) gives
     * 0x80112233, and a = 300 gives alpha 255.
     */
    private static int withAlpha(int c, int a) {
        if (a < 0) a = 0; else if (a > 255) a = 255;
        return (c & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Moves each RGB channel toward 255 by the fraction t and returns an opaque colour, so callers
     * re-apply alpha through withAlpha. Example: red 100 with t 0.5 gives 100 + 155 × 0.5 = 177.
     */
    private static int lighten(int c, float t) {
        if (t <= 0) return c;
        if (t > 1f) t = 1f;
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        r = (int) (r + (255 - r) * t);
        g = (int) (g + (255 - g) * t);
        b = (int) (b + (255 - b) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Returns null when there is no usable bitmap, so callers treat a null shader as no cover.
     */
    private BitmapShader getArtShader() {
        if (mArtShader == null || mArtShaderSrc != mArtBitmap) {
            if (mArtBitmap != null && !mArtBitmap.isRecycled()) {
                mArtShader = new BitmapShader(mArtBitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mArtShaderSrc = mArtBitmap;
            } else {
                mArtShader = null;
                mArtShaderSrc = null;
            }
        }
        return mArtShader;
    }

    /**
     * The gradient's y positions are absolute, from the top to the bottom of the primary button,
     * so it is keyed by the button centre and radius.
     */
    private LinearGradient getBtnGrad(float cy, float rad) {
        if (mBtnGrad == null || mBtnGradKeyCy != cy || mBtnGradKeyRad != rad) {
            mBtnGrad = new LinearGradient(0, cy - rad, 0, cy + rad,
                    0x66FFFFFF, 0x26FFFFFF, Shader.TileMode.CLAMP);
            mBtnGradKeyCy = cy;
            mBtnGradKeyRad = rad;
        }
        return mBtnGrad;
    }

    /**
     * Radial glow from the given colour at the centre to transparent at radius br; it is keyed by
     * all four inputs because the centre is absolute.
     */
    private RadialGradient getBloomGrad(float cx, float cy, float br, int brightA) {
        if (mBloomGrad == null || mBloomKeyX != cx || mBloomKeyY != cy
                || mBloomKeyR != br || mBloomKeyColor != brightA) {
            mBloomGrad = new RadialGradient(cx, cy, br,
                    brightA, 0x00000000, Shader.TileMode.CLAMP);
            mBloomKeyX = cx;
            mBloomKeyY = cy;
            mBloomKeyR = br;
            mBloomKeyColor = brightA;
        }
        return mBloomGrad;
    }

    /**
     * Spans -w/2..w/2 around x = 0 because drawDynamicLyric draws after translating to the text
     * centre. The caller then slides it with mGradMatrix instead of rebuilding it.
     */
    private LinearGradient getDynLyricGrad(float w, int g, int bright) {
        if (mDynLyricGrad == null || mDynGradKeyW != (int) w
                || mDynGradKeyBase != g || mDynGradKeyBright != bright) {
            mDynLyricGrad = new LinearGradient(-w / 2f, 0, w / 2f, 0,
                    new int[]{g, bright, g},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            mDynGradKeyW = (int) w;
            mDynGradKeyBase = g;
            mDynGradKeyBright = bright;
        }
        return mDynLyricGrad;
    }

    /** 浮动歌词字色渐变：基色→亮色→基色，按 (w, 基色, 亮色) 缓存。 */
    private LinearGradient getFloatLyricGrad(float w, int g, int bright) {
        // Same cache rule as the dynamic gradient, but it spans 0..w. Width is keyed as an int, so
        // a fractional width change reuses the old shader.
        if (mFloatLyricGrad == null || mFloatGradKeyW != (int) w
                || mFloatGradKeyBase != g || mFloatGradKeyBright != bright) {
            mFloatLyricGrad = new LinearGradient(0, 0, w, 0,
                    new int[]{g, bright, g},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            mFloatGradKeyW = (int) w;
            mFloatGradKeyBase = g;
            mFloatGradKeyBright = bright;
        }
        return mFloatLyricGrad;
    }

    /** 流光边框渐变：key=(w, c1, c2)；调用方用 mGradMatrix.setTranslate 平移 */
    private LinearGradient getFxGrad(float w, int c1, int c2) {
        // Border gradient spanning 0..w; drawFxFrame slides it by (phase - 0.5) × w every frame
        // through the shared matrix.
        if (mFxGrad == null || mFxGradKeyW != (int) w
                || mFxGradKeyC1 != c1 || mFxGradKeyC2 != c2) {
            mFxGrad = new LinearGradient(0, 0, w, 0,
                    new int[]{c1, c2, c1},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
            mFxGradKeyW = (int) w;
            mFxGradKeyC1 = c1;
            mFxGradKeyC2 = c2;
        }
        return mFxGrad;
    }

    /**
     * Centred on the bottom-middle of the card, with a radius of 60% of the width, so the glow
     * rises from the foot of the spectrum bars.
     */
    private RadialGradient getSpectrumGlow(float w, float h, int c) {
        if (mSpectrumGlow == null || mSpectrumGlowKeyW != w
                || mSpectrumGlowKeyH != h || mSpectrumGlowKeyC != c) {
            mSpectrumGlow = new RadialGradient(w / 2f, h, w * 0.6f,
                    c, 0x00000000, Shader.TileMode.CLAMP);
            mSpectrumGlowKeyW = w;
            mSpectrumGlowKeyH = h;
            mSpectrumGlowKeyC = c;
        }
        return mSpectrumGlow;
    }

    private RadialGradient getRippleGlow(float w, float h, int c) {
        // Radius is half of 60% of the diagonal. Example: a 600×208 card has diagonal ≈ 635, maxR
        // ≈ 381 and glow radius ≈ 190.
        float maxR = (float) Math.hypot(w, h) * 0.6f;
        if (mRippleGlow == null || mRippleGlowKeyW != w
                || mRippleGlowKeyH != h || mRippleGlowKeyC != c) {
            mRippleGlow = new RadialGradient(w / 2f, h / 2f, maxR * 0.5f,
                    c, 0x00000000, Shader.TileMode.CLAMP);
            mRippleGlowKeyW = w;
            mRippleGlowKeyH = h;
            mRippleGlowKeyC = c;
        }
        return mRippleGlow;
    }

    /**
     * Unit radius at the origin, keyed only by colour. drawRingPulse scales and moves it through
     * the local matrix each frame, so a breathing radius needs no new shader.
     */
    private RadialGradient getRingGlow(int c) {
        if (mRingGlow == null || mRingGlowKeyC != c) {
            mRingGlow = new RadialGradient(0f, 0f, 1f, c,
                    0x00000000, Shader.TileMode.CLAMP);
            mRingGlowKeyC = c;
        }
        return mRingGlow;
    }

    /**
     * Centred at the origin; drawCover translates it to the cover centre, so it only depends on
     * the radius.
     */
    private RadialGradient getNoArtGrad(float r) {
        if (mNoArtGrad == null || mNoArtGradR != r) {
            mNoArtGrad = new RadialGradient(0, 0, r,
                    0x3AFFFFFF, 0x14FFFFFF, Shader.TileMode.CLAMP);
            mNoArtGradR = r;
        }
        return mNoArtGrad;
    }

    /**
     * All three constructors only forward to the superclass and call init; the attribute set is
     * not read here.
     */
    public MusicPlayerView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public MusicPlayerView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public MusicPlayerView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context ctx) {
        // Density must be read first, because every dp-based size below and in the layouts
        // multiplies by it.
        mDensity = ctx.getResources().getDisplayMetrics().density;
        try {
            // perfLevel 2 用 33ms 帧间隔，否则 45ms
            mFrameMs = GlassConfig.get(ctx).perfLevel == 2 ? 33 : 45;
        } catch (Throwable t) { mFrameMs = 40; }
        mTitlePaint.setColor(0xFFFFFFFF);
        // With mCardH still 0, applyTitleScale applies no height cap, so the first title size is
        // exactly 30 dp.
        mTitleBase = 30f * mDensity;   // 标题基准字号，setLyricScale 乘倍数
        mArtistPaint.setColor(0xB3FFFFFF);
        applyTitleScale();             // 初始 = mTitleBase（倍数 1）

        // Matches applyLyricTextSize at scale 1; many draw paths later override this size per
        // frame.
        mLyricPaint.setTextSize(18f * mDensity);  // 字号可调
        mLyricPaint.setColor(0xFFFFFFFF);

        mArtPaint.setStyle(Paint.Style.FILL);

        mBtnPaint.setStyle(Paint.Style.FILL);
        mIconPaint.setStyle(Paint.Style.FILL);
        mIconPaint.setColor(0xFFFFFFFF);

        mNotePaint.setStyle(Paint.Style.FILL);
        mNotePaint.setColor(0xCCFFFFFF);

        mDiscPaint.setStyle(Paint.Style.FILL);
        mDiscPaint.setColor(0x3D0A0E16);
        mGroovePaint.setStyle(Paint.Style.STROKE);
        mGroovePaint.setStrokeWidth(1f * mDensity);
        mGroovePaint.setColor(0x1FFFFFFF);
        mHolePaint.setStyle(Paint.Style.FILL);
        mHolePaint.setColor(0x88000000);

        // Render switches are read once here; refreshPrefs must be called to pick up later
        // changes.
        mLyricTop = Prefs.getMusicLyricTop(ctx);
        mHideNote = Prefs.getMusicHideNote(ctx);
        mLyricRight = Prefs.getMusicLyricRight(ctx);
        mHideControls = Prefs.getMusicHideControls(ctx);
        mEqPaint.setStyle(Paint.Style.FILL);
        mEqPaint.setColor(0x8C7CF7FF);

        // 律动引擎初始化 + 以歌名做种子
        mBeat.init(ctx);
        // Title and artist are still empty here, so the seed is " - ". The first parse then always
        // reseeds, because mBeatKey starts as "" and never equals the new key.
        mBeat.setSeed(mTitle + " - " + mArtist);
    }

    // ---------------- 公开 API ----------------

    public void setEngine(MusicEngine e) {
        // A plain assignment: the poll runnable reads mEngine on each tick, so a swap takes effect
        // at the next poll.
        mEngine = e;
    }

    public void setLocalEngine(LocalMusicEngine e) {
        // Used by control() only while mLocalMode is true.
        mLocal = e;
    }

    /** 切本地/广播模式；离开本地模式时清空歌词行并重绘 */
    public void setLocalMode(boolean local) {
        // Returns early when the mode is unchanged, so repeated calls don't clear lyrics.
        if (mLocalMode == local) return;
        mLocalMode = local;
        // Leaving local mode drops the local lines so they stop drawing at once; mIsLocal is set
        // again from the JSON by the next parse.
        if (!local) { mIsLocal = false; mLines.clear(); mLineIndex = -1; }
        invalidate();
    }

    public void setStyle(int s) {
        // The animation loop is not re-evaluated here; the next parse, from a poll or a push,
        // decides whether frames run for the new style.
        if (s < 0) s = 0;
        if (s == mStyle) return;
        mStyle = s;
        // Before the first layout pass the size is 0; onSizeChanged will run layoutByStyle then.
        if (getWidth() > 0 && getHeight() > 0) layoutByStyle(getWidth(), getHeight());
        invalidate();
    }

    public int getStyle() {
        return mStyle;
    }

    /** 无边框开关：false 时跳过 PlainGlass 整卡板与律动背景 */
    public void setFrameEnabled(boolean on) {
        // Only triggers a redraw; no layout depends on the frame flag.
        mFrameEnabled = on;
        invalidate();
    }

    public void setTextColor(int c) {
        mTitleColor = c;
        // An alpha of 0 is treated as fully opaque when deriving the other alphas. Example:
        // 0x00FFFFFF gives base 255 and a dim alpha of 178. mTitleColor keeps its own alpha.
        int base = (c >>> 24) & 0xFF;
        if (base == 0) base = 0xFF;
        // Derived alphas use integer truncation: with base 128, dim is 89, artist 83, icon 115,
        // note 102 and EQ 70.
        mTitleDim = withAlpha(c, (int) (base * 0.7f));
        mArtistPaint.setColor(withAlpha(c, (int) (base * 0.65f)));
        mIconPaint.setColor(withAlpha(c, (int) (base * 0.9f)));
        mNotePaint.setColor(withAlpha(c, (int) (base * 0.8f)));
        mEqPaint.setColor(withAlpha(c, (int) (base * 0.55f)));
        invalidate();
    }

    /** 标题/歌手/歌词字号按倍数缩放；非法值或小于 0.3 时取 0.3 */
    public void setLyricScale(float scale) {
        // Only a lower bound is enforced; large scales are later limited by the 22% title cap and
        // the per-area lyric size limits.
        if (Float.isNaN(scale) || Float.isInfinite(scale) || scale < 0.3f) scale = 0.3f;
        mLyricScale = scale;
        applyTitleScale();
        applyLyricTextSize();
        // Layout runs again because the pill and dynamic layouts place the title row from the new
        // text size.
        if (getWidth() > 0 && getHeight() > 0) layoutByStyle(getWidth(), getHeight());
        invalidate();
    }

    /** 按倍数重设歌词字号 */
    private void applyLyricTextSize() {
        // The base size, which several draw paths replace with area-limited sizes on each frame.
        mLyricPaint.setTextSize(mLyricScale * 18f * mDensity);
    }

    /** 按倍数重设标题/歌手字号，标题不超过卡片高的 22% */
    private void applyTitleScale() {
        // Example: density 2, scale 1.5 and a 208 px card give 90 px, capped to 208 × 0.22 = 45.76
        // px, with artist text at 27.46 px. Minimal, big and lyric-top layouts then reset the
        // artist size again.
        if (mTitleBase <= 0f) mTitleBase = mDensity * 30f;
        float size = mTitleBase * mLyricScale;
        if (mCardH > 0) {
            float cap = mCardH * 0.22f;
            if (size > cap) size = cap;
        }
        mTitlePaint.setTextSize(size);
        mArtistPaint.setTextSize(size * 0.6f);
    }

    /** 从 Prefs 重读渲染开关并重新布局、重绘 */
    public void refreshPrefs() {
        android.content.Context c = getContext();
        // Re-reads the same four switches as init; the style and text scale are not touched.
        mLyricTop = Prefs.getMusicLyricTop(c);
        mHideNote = Prefs.getMusicHideNote(c);
        mLyricRight = Prefs.getMusicLyricRight(c);
        mHideControls = Prefs.getMusicHideControls(c);
        if (getWidth() > 0 && getHeight() > 0) layoutByStyle(getWidth(), getHeight());
        invalidate();
    }

    public void start() {
        // init on the BeatEngine runs on every start, because stop() releases it.
        mRunning = true;
        if (mBeat != null) mBeat.init(getContext());
        // Removing first keeps a second start() from creating two parallel poll chains; the post
        // runs the first poll at once.
        mHandler.removeCallbacks(mPoll);
        mHandler.post(mPoll);
    }

    public void stop() {
        // Stops both loops; anything already queued exits on its next run because mRunning is
        // false.
        mRunning = false;
        mHandler.removeCallbacks(mPoll);
        if (mBeat != null) mBeat.release();
        stopAnim();
    }

    /** 坐标是否落在任一控制按钮上（按钮隐藏时恒为 false） */
    public boolean isOnButton(float x, float y) {
        // Uses the same enlarged circle test as onTouchEvent, so both agree on what counts as a
        // button hit.
        if (mHideControls) return false;
        return hit(mRPrev, x, y) || hit(mRNext, x, y) || hit(mRToggle, x, y);
    }

    /** 推送的 state JSON；与上次相同则忽略 */
    public void onStateChanged(String json) {
        // A push equal to the previous push is dropped with no redraw. Two nulls in a row are
        // dropped too.
        if (json != null && json.equals(mLastStateJson)) return;
        if (json == null && mLastStateJson == null) return;
        // A null after real JSON is stored, and parse(null) returns at once, so the fields keep
        // their last values and only a redraw happens.
        mLastStateJson = json;
        parse(json);
        invalidate();
        // Pushes decide the animation loop here themselves, because only the polled parse() does
        // it for itself.
        if (needsAnim()) startAnim();
        else stopAnim();
    }

    // ---------------- 布局 ----------------

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Example: density 2 and an AT_MOST or UNSPECIFIED mode give 600×208 px, and +0.5 rounds
        // to the nearest pixel. Only EXACTLY uses the given size.
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        float d = mDensity;
        // 非 EXACTLY 时默认 300dp × 104dp
        setMeasuredDimension(
                View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.EXACTLY ? (int) (300f * d + 0.5f) : w,
                View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY ? (int) (d * 104f + 0.5f) : h);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The corner radius of 22% of the short side matches rCard in onDraw; the 1 px inset keeps
        // antialiased edges inside the view.
        mCardPath.reset();
        float r = Math.min(w, h) * 0.22f;
        mCardPath.addRoundRect(new RectF(1f, 1f, w - 1f, h - 1f), r, r, Path.Direction.CW);
        layoutByStyle(w, h);
    }

    private void layoutByStyle(int w, int h) {
        // Padding of 10 dp shared by every layout below.
        float pad = 10f * mDensity;
        mCardH = h;
        // Must come before the style layouts, since pill and dynamic place the title from its text
        // size and minimal, big and lyric-top then derive the artist size from it.
        applyTitleScale();   // 卡片高度变化后重新限制标题字号
        switch (mStyle) {
            case STYLE_PILL: layoutPill(w, h, mDensity, pad); break;
            case STYLE_VINYL: layoutVinyl(w, h, mDensity, pad); break;
            case STYLE_MINIMAL: layoutMinimal(w, h, mDensity, pad); break;
            case STYLE_BIG: layoutBig(w, h, mDensity, pad); break;
            case STYLE_DYN_LYRIC:
            case STYLE_FLOAT_LYRIC:
            case STYLE_BEAT_SPECTRUM:
            case STYLE_BEAT_RIPPLE:
            case STYLE_BEAT_PARTICLES:
            case STYLE_BEAT_RING:
                layoutDynamic(w, h, mDensity, pad); break;
            case STYLE_CLASSIC:
            case STYLE_EQ:
            default: layoutClassic(w, h, mDensity, pad); break;
        }
        // 歌词置上：覆盖标题/歌手/按钮位置
        if (mLyricTop) applyLyricTopLayout(w, h, mDensity, pad);
    }

    /** 歌词置上：标题/歌手移到下部，三键一排居中于文本列 */
    private void applyLyricTopLayout(float w, float h, float d, float p) {
        // Recomputed to the right padding with a 40 dp floor, because in pill style the earlier
        // width ended at the buttons.
        mTextW = Math.max(40f * d, w - p - mTextX);
        mTitleY = h * 0.70f;
        mArtistPaint.setTextSize(mTitlePaint.getTextSize() * 0.55f);
        mArtistY = h * 0.82f;
        // With hidden controls the text rows move lower. mBtnY = h puts the button rects half
        // below the card, though they are neither drawn nor hit-tested then.
        if (mHideControls) {
            mTitleY = h * 0.74f;
            mArtistY = h * 0.86f;
            mBtnY = h;
        } else {
            mBtnY = h * 0.92f;
        }
        // Example: h = 208 and density 2 give btn = min(33.28, 60) = 33.28, gap 38.27 and side
        // buttons of 0.78 × 33.28 ≈ 25.96 px.
        float btn = Math.min(h * 0.16f, 30f * d);
        float gap = 1.15f * btn;
        float cx = mTextX + mTextW * 0.5f;
        mRToggle.set(cx - btn / 2, mBtnY - btn / 2, cx + btn / 2, mBtnY + btn / 2);
        mRPrev.set(cx - gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx - gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
        mRNext.set(cx + gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx + gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
    }

    private void layoutClassic(int w, int h, float d, float p) {
        // 左封面、右竖排 标题/歌词/按钮
        float cover = Math.min(h - p * 2, w * 0.32f);
        mVinylR = cover / 2f;
        mVinylCx = p + mVinylR;
        mVinylCy = h / 2f;
        // Continuing the example: text starts at 104 + 84 + 24 = 212 px with 600 - 20 - 212 = 368
        // px of width.
        mTextX = mVinylCx + mVinylR + 12f * d;
        mTextW = w - p - mTextX;
        mTitleY = h * 0.30f;
        mArtistY = 0;
        mBtnY = h * 0.80f;
        // The button row is centred at 42% of the text column. Example: btn = min(70.72, 76) =
        // 70.72 at x = 212 + 154.56 = 366.56.
        float btn = Math.min(h * 0.34f, 38f * d);
        float gap = 1.15f * btn;
        float cx = mTextX + mTextW * 0.42f;
        mRToggle.set(cx - btn / 2, mBtnY - btn / 2, cx + btn / 2, mBtnY + btn / 2);
        mRPrev.set(cx - gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx - gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
        mRNext.set(cx + gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx + gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
    }

    private void layoutVinyl(int w, int h, float d, float p) {
        // 左黑胶（圆），右竖排 标题/歌词/按钮
        float disc = Math.min(h - p * 2, w * 0.58f) / 2f * 0.96f;
        mVinylR = disc;
        mVinylCx = p + disc;
        mVinylCy = h / 2f;
        mTextX = mVinylCx + mVinylR + 12f * d;
        mTextW = w - p - mTextX;
        mTitleY = h * 0.30f;
        mArtistY = 0;
        mBtnY = h * 0.80f;
        // Button size is tied to mTitleY (30% of the height) and capped at 32 dp. Example:
        // min(62.4, 64) = 62.4.
        float btn = Math.min(mTitleY, 32f * d);
        float gap = 1.1f * btn;
        float cx = mTextX + mTextW * 0.45f;
        mRToggle.set(cx - btn / 2, mBtnY - btn / 2, cx + btn / 2, mBtnY + btn / 2);
        mRPrev.set(cx - gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx - gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
        mRNext.set(cx + gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx + gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
    }

    private void layoutPill(int w, int h, float d, float p) {
        // 封面在最左，按钮横排在最右，标题居中一行
        float cover = Math.min(h - p * 2, w * 0.26f);
        mVinylR = cover / 2f;
        mVinylCx = p + mVinylR;
        mVinylCy = h / 2f;
        // Buttons are packed from the right edge: next at rightEdge - btn/2, toggle one gap left,
        // previous two gaps left. Example: btn 62.4 and gap 65.52 put the centres at 548.8, 483.28
        // and 417.76.
        float btn = Math.min(h * 0.30f, 34f * d);
        float gap = 1.05f * btn;
        float rightEdge = w - p;
        float cx = rightEdge - btn / 2 - gap;       // 中
        mRToggle.set(cx - btn / 2, h / 2f - btn / 2, cx + btn / 2, h / 2f + btn / 2);
        mRNext.set(rightEdge - btn / 2 - btn * 0.74f / 2, h / 2f - btn * 0.74f / 2,
                rightEdge - btn / 2 + btn * 0.74f / 2, h / 2f + btn * 0.74f / 2);
        mRPrev.set(cx - gap - btn * 0.74f / 2, h / 2f - btn * 0.74f / 2,
                cx - gap + btn * 0.74f / 2, h / 2f + btn * 0.74f / 2);
        // 标题列：封面右到按钮左
        mTextX = mVinylCx + mVinylR + 12f * d;
        // The text column ends 10 dp before the previous button. In the example, prev.left ≈
        // 394.67, so width = 394.67 - 20 - 200 = 174.67, with a 40 dp floor.
        mTextW = Math.max(40f * d, mRPrev.left - 10f * d - mTextX);
        // 0.35 × text size below the middle puts the title roughly centred vertically.
        mTitleY = h / 2f + mTitlePaint.getTextSize() * 0.35f;
        mArtistY = 0;
        mBtnY = h / 2f;
    }

    private void layoutMinimal(int w, int h, float d, float p) {
        // 无封面：标题/歌手 + 底部居中按钮
        mVinylCx = p;
        mVinylCy = h / 2f;
        // A zero radius makes drawNotes and cover placement collapse; drawCover returns early for
        // this style anyway.
        mVinylR = 0;
        mTextX = p + 4f * d;
        mTextW = w - p * 2 - 8f * d;
        mTitleY = h * 0.40f;
        // Artist text is reset to 55% of the current title size, replacing the 60% set by
        // applyTitleScale.
        mArtistPaint.setTextSize(mTitlePaint.getTextSize() * 0.55f);
        mArtistY = h * 0.66f;
        mBtnY = h * 0.88f;
        float btn = Math.min(h * 0.34f, 36f * d);
        float gap = 1.1f * btn;
        float cx = w / 2f;
        mRToggle.set(cx - btn / 2, mBtnY - btn / 2, cx + btn / 2, mBtnY + btn / 2);
        mRPrev.set(cx - gap - btn * 0.8f / 2, mBtnY - btn * 0.8f / 2,
                cx - gap + btn * 0.8f / 2, mBtnY + btn * 0.8f / 2);
        mRNext.set(cx + gap - btn * 0.8f / 2, mBtnY - btn * 0.8f / 2,
                cx + gap + btn * 0.8f / 2, mBtnY + btn * 0.8f / 2);
    }

    /** 大卡片样式：右上封面；左侧标题→歌手/歌词，底部居中大按钮 */
    private void layoutBig(int w, int h, float d, float p) {
        // In this layout `cover` is the radius, not the diameter. Example 600×208: min(41.6, 96) =
        // 41.6, centred 20 + 41.6 from the top and right edges.
        float cover = Math.min(h * 0.20f, w * 0.16f);
        mVinylCx = w - p - cover;
        mVinylCy = p + cover;
        mVinylR = cover;
        mTextX = p + 4f * d;
        // The text width leaves out the cover diameter plus a 12 dp gap, so the title doesn't run
        // under the cover.
        mTextW = w - p * 2 - 8f * d - cover * 2 - 12f * d;
        mTitleY = h * 0.32f;                  // 标题
        mArtistPaint.setTextSize(mTitlePaint.getTextSize() * 0.6f);
        mArtistY = h * 0.60f;                 // 歌手/单行歌词
        mBtnY = h * 0.88f;                    // 大播放键
        // The largest buttons of any style: min(40% h, 46 dp), which is 83.2 px at 208 px high.
        float btn = Math.min(h * 0.40f, 46f * d);
        float gap = 1.1f * btn;
        float cx = w / 2f;
        mRToggle.set(cx - btn / 2, mBtnY - btn / 2, cx + btn / 2, mBtnY + btn / 2);
        mRPrev.set(cx - gap - btn * 0.74f / 2, mBtnY - btn * 0.74f / 2,
                cx - gap + btn * 0.74f / 2, mBtnY + btn * 0.74f / 2);
        mRNext.set(cx + gap - btn * 0.74f / 2, mBtnY - btn * 0.74f / 2,
                cx + gap + btn * 0.74f / 2, mBtnY + btn * 0.74f / 2);
    }

    /** 动态/浮动/律动样式：左上迷你封面，标题在顶行，按钮贴底居中 */
    private void layoutDynamic(int w, int h, float d, float p) {
        // Mini cover radius of min(15% h, 13% w); its centre y reuses the x offset plus 6 dp.
        float cover = Math.min(h * 0.15f, w * 0.13f);
        mVinylR = cover;
        mVinylCx = p + cover;
        mVinylCy = mVinylCx + 6f * d;
        mTextX = mVinylCx + mVinylR + 10f * d;
        mTextW = w - p - mTextX;
        // The title row hangs from the top padding by 0.95 × title size, so it moves with text
        // scale.
        mTitleY = p + mTitlePaint.getTextSize() * 0.95f;
        mArtistY = 0;
        // The button row sits min(12% h, 30 dp) above the bottom, and drawDynamicLyric and
        // drawFloatLyric end their lyric area above it.
        mBtnY = h - Math.min(h * 0.12f, 30f * d);
        float btn = Math.min(h * 0.30f, 36f * d);
        float gap = 1.1f * btn;
        float cx = w / 2f;
        mRToggle.set(cx - btn / 2, mBtnY - btn / 2, cx + btn / 2, mBtnY + btn / 2);
        mRPrev.set(cx - gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx - gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
        mRNext.set(cx + gap - btn * 0.78f / 2, mBtnY - btn * 0.78f / 2,
                cx + gap + btn * 0.78f / 2, mBtnY + btn * 0.78f / 2);
    }

    /** 绘制歌词：置上 / 动态 / 浮动 / 本地多行 / 单行。 */
    private void drawLyric(Canvas canvas) {
        final float w = getWidth(), h = getHeight();
        final float d = mDensity;
        // Lyric-top takes priority over every style, including the dynamic and floating ones.
        if (mLyricTop) { // 歌词置上：歌词占窗口上半
            drawLyricTopBand(canvas, w, h, d);
            return;
        }
        if (mStyle == STYLE_DYN_LYRIC) {
            drawDynamicLyric(canvas, w, h, d);
        } else if (mStyle == STYLE_FLOAT_LYRIC) {
            drawFloatLyric(canvas, w, h, d);
        } else if (mIsLocal) {
            drawLocalLyric(canvas, w, h, d);
        } else {
            boolean hasLyric = mLyric != null && mLyric.length() > 0;
            // Only the minimal and big layouts set mArtistY above 0 (lyric-top returned earlier),
            // so here the lyric replaces the artist row.
            if (mArtistY > 0) {
                // 有歌手行的样式（大卡片/极简）：歌词画在歌手行位置，单行
                if (!hasLyric) return;
                // The size is the smaller of 18 dp × scale and 1.25 × the artist size, which is
                // floored at 8 dp.
                mLyricPaint.setTextSize(Math.min(18f * d * mLyricScale,
                        Math.max(mArtistPaint.getTextSize(), 8f * d) * 1.25f));
                mLyricPaint.setColor(mTitleColor);
                {
                    // Width runs from the text start to 8 dp before the toggle's left edge, at
                    // least 60 dp, then capped by lyricAvailW. Example big 600 px: 300 - 41.6 - 16
                    // - 28 = 214.4.
                    float avail = w / 2f - mRToggle.width() / 2f - 8f * d;
                    avail = Math.min(lyricAvailW(w, h), Math.max(60f * d, avail - mTextX));
                    canvas.drawText(TextUtils.ellipsize(mLyric, mLyricPaint, avail,
                            TextUtils.TruncateAt.END).toString(), mTextX, mArtistY, mLyricPaint);
                }
            } else {
                // 歌词从标题下方延到按钮上方 2dp，单行
                float lyricTop, lyricBot;
                // Pill has no free space under its centred title row, so the lyric takes the lower
                // third of the card instead.
                if (mStyle == STYLE_PILL) {
                    // 药丸：歌词在卡片下部居中
                    lyricTop = h * 0.66f;
                    lyricBot = h - 4 * d;
                } else {
                    // Otherwise the lyric area runs from just below the title baseline to 2 dp
                    // above the toggle button's top.
                    float btnTopEdge = mBtnY - mRToggle.width() / 2f;
                    lyricTop = mTitleY + mTitlePaint.getTextSize() * 0.30f;
                    lyricBot = btnTopEdge - d * 2;
                }
                float areaH = lyricBot - lyricTop;
                // Nothing is drawn when the area is under 10 dp or the lyric is empty.
                if (areaH < 10 * d) return;
                if (!hasLyric) return;
                String text = mLyric;
                mLyricPaint.setColor(mTitleColor);
                mLyricPaint.setTextSize(Math.min(18f * d * mLyricScale, areaH * 0.88f));
                Paint.FontMetrics fm = mLyricPaint.getFontMetrics();
                // Centres the font box in the area; ascent is negative, so subtracting it turns
                // the box top into a baseline.
                float yb = lyricTop + (areaH - (fm.descent - fm.ascent)) / 2f - fm.ascent;
                float avail = lyricAvailW(w, h);
                if (mStyle == STYLE_PILL) {
                    mLyricPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(
                            TextUtils.ellipsize(text, mLyricPaint, avail, TextUtils.TruncateAt.END)
                                    .toString(), w / 2f, yb, mLyricPaint);
                    mLyricPaint.setTextAlign(Paint.Align.LEFT);
                } else {
                    float x = mTextX;
                    // If the text would cross the 10 dp right margin it shifts left, but never
                    // past the 10 dp left margin.
                    if (x + avail > w - d * 10) x = Math.max(d * 10, w - d * 10 - avail);
                    canvas.drawText(
                            TextUtils.ellipsize(text, mLyricPaint, avail, TextUtils.TruncateAt.END)
                                    .toString(), x, yb, mLyricPaint);
                }
            }
        }
    }

    /** 动态/浮动歌词的显示文本（本地 = 当前行；广播 = 歌词，否则回退标题） */
    private String lyricDisplayText() {
        if (mIsLocal) {
            // Local mode shows only the current line, or a fixed no-lyrics text when the index is
            // outside the list.
            return mLines.isEmpty() || mLineIndex < 0 || mLineIndex >= mLines.size()
                    ? "（无歌词）" : mLines.get(mLineIndex).text;
        }
        if (mLyric != null && mLyric.length() > 0) return mLyric;
        String t = buildTitle();
        // Broadcast mode falls back from lyric to the combined title, then to a note character if
        // that is empty too.
        return (t == null || t.length() <= 0) ? "♪" : t;
    }

    /** 歌词置上：单行歌词占窗口上半，垂直居中 */
    private void drawLyricTopBand(Canvas c, float w, float h, float d) {
        boolean hasLyric = mLyric != null && mLyric.length() > 0;
        float pad = 10f * d;
        // The band starts below the source tag (10 dp offset + 9.5 dp text + 3 dp). Example
        // density 2 and h = 208: top 45, bottom 120.64.
        float top = 9.5f * d + pad + 3f * d;   // 音源标签下方
        float bot = h * 0.58f;
        // Right placement starts at 52% of the width but never left of the text column.
        float x = mLyricRight ? Math.max(mTextX, w * 0.52f) : mTextX;   // 靠右 = 右半区起点
        float bottomEdge = w - pad;
        // Without a lyric only beat styles fill the band, using EQ bars; other styles leave it
        // empty.
        if (!hasLyric) {
            // 无歌词时律动样式在歌词带画均衡条
            if (isBeatStyle(mStyle)) {
                drawEqInBand(c, x, bottomEdge, top, bot, SystemClock.uptimeMillis());
            }
            return;
        }
        float maxW = bottomEdge - x;
        // A band under 10 dp tall or under 40 dp wide is skipped.
        if (bot - top < pad || maxW < 40f * d) return;
        mLyricPaint.setColor(mTitleColor);
        mLyricPaint.setTextSize(Math.min(18f * d * mLyricScale, (bot - top) * 0.8f));
        Paint.FontMetrics fm = mLyricPaint.getFontMetrics();
        float yb = top + ((bot - top) - (fm.descent - fm.ascent)) / 2f - fm.ascent;
        c.drawText(TextUtils.ellipsize(mLyric, mLyricPaint, maxW, TextUtils.TruncateAt.END).toString(),
                x, yb, mLyricPaint);
    }

    /** 歌词带内的均衡条：9 根条，播放时跳动，暂停时低矮静止 */
    private void drawEqInBand(Canvas c, float l, float r, float top, float bot, long time) {
        float eh = bot - top, ew = r - l;
        // Bands under 6 dp tall or 20 dp wide are skipped.
        if (eh < 6 * mDensity || ew < 20 * mDensity) return;
        final int BARS = 9;
        float barW = ew / BARS;
        float bw = barW * 0.5f;
        for (int i = 0; i < BARS; i++) {
            float frac;
            if (mPlaying) {
                // Each bar is 0.37 of a 1.4 s cycle out of phase. Example: at t % 1400 = 0, bar 1
                // has sin(0.37 × 2π) ≈ 0.73, so height fraction 0.22 + 0.78 × 0.73 ≈ 0.79.
                double ph = ((time % 1400) / 1400f + i * 0.37f);
                frac = 0.22f + 0.78f * Math.abs((float) Math.sin(ph * Math.PI * 2));
            } else {
                frac = 0.14f;
            }
            // A 2 px floor keeps bars visible even in a tiny band.
            float bh = Math.max(2f, frac * eh);
            mEqRect.set(l + i * barW, bot - bh, l + i * barW + bw, bot);
            c.drawRoundRect(mEqRect, bw / 2, bw / 2, mEqPaint);
        }
    }

    private void drawLocalLyric(Canvas c, float w, float h, float d) {
        // 歌词占卡片中段：标题下方到按钮上方
        float titleBottom = mTitleY + mTitlePaint.getTextSize() + 8f * d;
        float btnTop = mBtnY - mRToggle.width() / 2f;
        float areaTop = titleBottom;
        float areaBot = btnTop - 6f * d;
        float areaH = areaBot - areaTop;
        if (areaH < 12f * d) return;
        // No loaded song: a centred hint, then alignment goes back to LEFT because mLyricPaint is
        // shared by all lyric paths.
        if (!mHasData) {
            mLyricPaint.setColor(mTitleDim);
            mLyricPaint.setTextSize(Math.min(18f * d * mLyricScale, areaH * 0.5f));
            mLyricPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText("点击卡片选择歌曲", w / 2f, areaTop + areaH / 2f + mLyricPaint.getTextSize() * 0.35f, mLyricPaint);
            mLyricPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        if (mLines.isEmpty()) {
            mLyricPaint.setColor(mTitleDim);
            mLyricPaint.setTextSize(Math.min(18f * d * mLyricScale, areaH * 0.5f));
            mLyricPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText("（无歌词）", w / 2f, areaTop + areaH / 2f + mLyricPaint.getTextSize() * 0.35f, mLyricPaint);
            mLyricPaint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        // Line size is the smaller of 18 dp × scale and 16% of the area, floored at 10 dp; line
        // spacing is 1.45×.
        float lineH = Math.max(Math.min(18f * d * mLyricScale, areaH * 0.16f), 10f * d);
        float gap = lineH * 1.45f;
        // Half the number of lines that fit, with at least 3 lines so half is at least 1. Example:
        // areaH 100 and gap 29 give 3 lines, half 1, so current ±1 is shown.
        int half = Math.max(3, (int) (areaH / gap)) / 2;
        int idx = mLineIndex < 0 ? 0 : mLineIndex;
        float cy = areaTop + areaH / 2f;
        float avail = w - 20f * d;
        int from = Math.max(0, idx - half);
        int to = Math.min(mLines.size() - 1, idx + half);
        mLyricPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = from; i <= to; i++) {
            int off = i - idx;
            int dist = Math.abs(off);
            float y = cy + off * gap;
            // Lines more than one spacing outside the area are skipped.
            if (y < areaTop - gap || y > areaBot + gap) continue;
            // Alpha falls with distance from the current line: 1, 0.82, 0.55, then 0.32; the
            // current line is also 15% larger.
            float alpha = dist == 0 ? 1f : dist == 1 ? 0.82f : dist == 2 ? 0.55f : 0.32f;
            float ts = dist == 0 ? lineH * 1.15f : lineH;
            mLyricPaint.setTextSize(ts);
            int a = (int) (255 * alpha);
            // Sets the colour at full alpha (alpha 0 counts as 255), then setAlpha replaces it
            // with the distance alpha, so the title colour's own alpha is not used here.
            mLyricPaint.setColor(withAlpha(mTitleColor, (mTitleColor >>> 24) == 0 ? 255 : ((mTitleColor >>> 24) & 0xFF)));
            mLyricPaint.setAlpha(a);
            String text = TextUtils.ellipsize(mLines.get(i).text, mLyricPaint, avail, TextUtils.TruncateAt.END).toString();
            c.drawText(text, w / 2f, y + ts * 0.35f, mLyricPaint);
        }
        mLyricPaint.setTextAlign(Paint.Align.LEFT);
        // Restores align and alpha, because the other lyric paths reuse this paint and assume LEFT
        // and 255.
        mLyricPaint.setAlpha(255);
    }

    // ---------------- 律动样式 ----------------

    /** 是否律动样式（8~11） */
    private static boolean isBeatStyle(int s) {
        // Relies on the four beat ids being the contiguous range 8..11.
        return s >= STYLE_BEAT_SPECTRUM && s <= STYLE_BEAT_RING;
    }

    private void drawBeatBackground(Canvas c, float w, float h, float d, long t, int style) {
        // Reset to the inset card; each beat drawer sets it again before use.
        mBeatRect.set(1f, 1f, w - 1f, h - 1f);
        // The bands and level come from the mBeat.sample call onDraw makes just before this in the
        // same frame.
        float[] bands = mBeat.bands();
        float level = mBeat.level();
        switch (style) {
            case STYLE_BEAT_SPECTRUM: drawSpectrum(c, w, h, d, bands, level); break;
            case STYLE_BEAT_RIPPLE: drawRipple(c, w, h, d, t, bands, level); break;
            case STYLE_BEAT_PARTICLES: drawParticles(c, w, h, d, t, bands, level); break;
            case STYLE_BEAT_RING: drawRingPulse(c, w, h, d, t, bands, level); break;
            default: break;
        }
    }

    private void drawSpectrum(Canvas c, float w, float h, float d, float[] bands, float level) {
        int n = bands.length;
        // Each band gets an equal slot of the width, with the bar taking the middle 60%.
        float slot = w / n;
        float bw = slot * 0.6f;
        float maxH = h * 0.82f;
        for (int i = 0; i < n; i++) {
            float v = bands[i];
            // Height is (0.94 v + 0.06) of 82% of the card, with a 2 dp floor. Example: v 0.5, h
            // 208 gives 0.53 × 170.56 ≈ 90.4 px.
            float bh = Math.max(d * 2f, (0.94f * v + 0.06f) * maxH);
            float x = i * slot + (slot - bw) / 2f;
            int col = lighten(mTitleColor, 0.45f * v + 0.35f);
            mBeatPaint.setShader(null);
            // Alpha 110 v + 120; withAlpha clamps anything outside 0..255.
            mBeatPaint.setColor(withAlpha(col, (int) (110f * v + 120f)));
            float y = h - bh;
            mBeatRect.set(x, y, x + bw, h);
            c.drawRoundRect(mBeatRect, bw / 2f, bw / 2f, mBeatPaint);
            // 顶点光点
            mBeatGlow.setShader(null);
            // A dot on each bar top whose alpha is v × 170, so quiet bands have nearly invisible
            // tips.
            mBeatGlow.setColor(withAlpha(lighten(mTitleColor, 0.8f), (int) (v * 170f)));
            c.drawCircle(x + bw / 2f, y, bw * 0.5f, mBeatGlow);
        }
        int glow = lighten(mTitleColor, 0.4f);
        mBeatGlow.setShader(getSpectrumGlow(w, h, glow));
        mBeatGlow.setStyle(Paint.Style.FILL);
        // The overlay's strength follows the overall level (0..90 for level 0..1). Shader and
        // alpha are reset after, since mBeatGlow is shared by every beat style.
        mBeatGlow.setAlpha((int) (90f * level));
        mBeatRect.set(1f, 1f, w - 1f, h - 1f);
        c.drawRoundRect(mBeatRect, Math.min(w, h) * 0.22f, Math.min(w, h) * 0.22f, mBeatGlow);
        mBeatGlow.setShader(null);
        mBeatGlow.setAlpha(255);
    }

    private void drawRipple(Canvas c, float w, float h, float d, long t, float[] bands, float level) {
        float cx = w / 2f;
        float cy = h / 2f;
        // Rings grow to 60% of the diagonal so the last ring passes the card corners before it
        // fades.
        float maxR = (float) Math.hypot(w, h) * 0.6f;
        mBeatGlow.setStyle(Paint.Style.FILL);
        int glow = lighten(mTitleColor, 0.3f);
        mBeatGlow.setShader(getRippleGlow(w, h, glow));
        // Glow alpha is (0.75 level + 0.25) × 150, giving 37..150 for level 0..1, so the centre
        // glows a little even in silence.
        mBeatGlow.setAlpha((int) ((0.75f * level + 0.25f) * 150f));
        mBeatRect.set(1f, 1f, w - 1f, h - 1f);
        c.drawRoundRect(mBeatRect, Math.min(w, h) * 0.22f, Math.min(w, h) * 0.22f, mBeatGlow);
        mBeatGlow.setShader(null);
        mBeatGlow.setAlpha(255);
        mBeatPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 5; i++) {
            // Five rings, 0.9 s apart in a 4.5 s cycle, are always 0.2 of a phase apart. Example t
            // = 0: radii 0, 0.2, 0.4, 0.6 and 0.8 × maxR.
            float ph = (t + i * 900f) % 4500f / 4500f;   // 4.5s 一圈扩散
            int col = lighten(mTitleColor, ph * 0.5f + 0.2f);
            float inv = 1f - ph;
            // Alpha fades with 1 - phase, so each ring vanishes as it reaches full size.
            int a = withAlpha(col, (int) (255f * inv * (0.5f * level + 0.35f)));
            mBeatPaint.setStrokeWidth((inv * 3f + 2f) * d);
            mBeatPaint.setColor(a);
            c.drawCircle(cx, cy, ph * maxR, mBeatPaint);
        }
        mBeatPaint.setStyle(Paint.Style.FILL);
    }

    private void drawParticles(Canvas c, float w, float h, float d, long now, float[] bands, float level) {
        if (!mParticlesReady) initParticles(w, h);
        long last = mBeatLastT;
        // dt is capped at 64 ms, so a long gap such as a style switch doesn't make particles jump.
        // The first frame uses 16 ms.
        float dt = last > 0 ? Math.min(64f, now - last) : 16f;
        mBeatLastT = now;
        mBeatGlow.setStyle(Paint.Style.FILL);
        mBeatGlow.setShader(null);
        for (int i = 0; i < PARTICLE_N; i++) {
            float v = bands[i % bands.length];
            // Rise speed scales with the card height, so crossing time doesn't depend on size.
            // Example: speed 0.5, level 0, dt 33, h 208 gives ≈ 3.09 px per frame.
            mPy[i] -= (mPspd[i] + 0.15f * level) * dt * h * 0.0009f;
            if (mPy[i] < -10f * d) {
                // 飘出顶部后从底部重新出现
                mPy[i] = 10f * d + h;
                // A respawned particle gets an x from a fixed formula of its index, so it comes
                // back at the same x each time. Example: index 0 gives 49297 % 10000 / 10000 =
                // 0.9297 of the width.
                mPx[i] = (i * 9301L + 49297L) % 10000L / 10000f * w;
            }
            // Sideways sway of ±4% of the width, with a phase from each particle's seed.
            float sway = (float) Math.sin(now * 0.001f + mPseed[i] * 6.2832f) * w * 0.04f;
            int col = withAlpha(lighten(mTitleColor, 0.5f * v + 0.3f),
                    (int) (((v * 0.7f + level * 0.3f) * 0.7f + 0.3f) * 200f));
            mBeatGlow.setColor(col);
            c.drawCircle(mPx[i] + sway, mPy[i], (5f * v + 2f + 2f * level) * d, mBeatGlow);
        }
    }

    /** 粒子初始位置/速度/相位（确定性伪随机） */
    private void initParticles(float w, float h) {
        for (int i = 0; i < PARTICLE_N; i++) {
            // Deterministic spread: the same index always gives the same seed. Example: index 1
            // gives 2654435761 % 1000 = 761, so seed 0.761.
            long l = i;
            float seed = 2654435761L * l % 1000L / 1000f;
            mPseed[i] = seed;
            mPx[i] = seed * w;
            mPy[i] = l * 40503L % 1000L / 1000f * h;
            // Speeds cycle through seven steps from 0.5 to 1.22 by particle index.
            mPspd[i] = i % 7 * 0.12f + 0.5f;
        }
        mParticlesReady = true;
    }

    private void drawRingPulse(Canvas c, float w, float h, float d, long t, float[] bands, float level) {
        float cx = w / 2f;
        float cy = h / 2f;
        // The base unit is 18% of the short side; the core and rings are multiples of it.
        float base = Math.min(w, h) * 0.18f;
        int glow = lighten(mTitleColor, 0.6f);
        mBeatGlow.setStyle(Paint.Style.FILL);
        Shader ring = getRingGlow(glow);
        // 单位半径渐变经矩阵缩放到呼吸半径
        float coreR = (1.1f * level + 0.6f) * base * 1.6f;
        mGradMatrix.setScale(coreR, coreR);
        mGradMatrix.postTranslate(cx, cy);
        ring.setLocalMatrix(mGradMatrix);
        mBeatGlow.setShader(ring);
        mBeatGlow.setAlpha((int) ((0.7f * level + 0.3f) * 200f));
        c.drawCircle(cx, cy, coreR, mBeatGlow);
        mBeatGlow.setShader(null);
        mBeatGlow.setAlpha(255);
        mBeatPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 3; i++) {
            // Three rings, 0.62 s apart in a 1.86 s cycle, grow from 0.9 to 2.7 × base while
            // thinning and fading.
            float ph = (t + i * 620f) % 1860f / 1860f;
            int col = lighten(mTitleColor, 0.4f);
            float inv = 1f - ph;
            int a = withAlpha(col, (int) (255f * inv * (0.5f * level + 0.4f)));
            mBeatPaint.setStrokeWidth((inv * 4f + 3f) * d);
            mBeatPaint.setColor(a);
            c.drawCircle(cx, cy, (1.8f * ph + 0.9f) * base, mBeatPaint);
        }
        mBeatPaint.setStyle(Paint.Style.FILL);
    }

    // ---------------- 动态歌词样式 ----------------
    // 底层：歌词带中央径向辉光
    // 顶层：歌词字渐变横向流动 + 字号微呼吸

    private void drawDynamicLyric(Canvas c, float w, float h, float d) {
        float btnR = mRToggle.width() / 2f;
        // The area starts at about the top of the title row, since this style skips the title when
        // not in lyric-top mode, and ends 4 dp above the buttons.
        float top = mTitleY - mTitlePaint.getTextSize() * 0.95f + d * 2;     // 标题行下方
        float bot = mBtnY - btnR - 4 * d;   // 按钮上方
        float areaH = bot - top;
        if (areaH < 12 * d) return;
        float minSide = Math.min(w, h);
        float cx = w / 2f;
        float cy = top + areaH / 2f;

        long t = SystemClock.uptimeMillis();
        // The phase loops every 2.6 s but stays in 0.06..0.94, so the gradient's bright centre
        // never slides fully off the text.
        float breathPhase = (t % 2600) / 2600f * 0.88f + 0.06f;   // 渐变流动相位
        // 底层：辉光半径随歌词区高自适应
        float breathR = Math.min(w * 0.62f, areaH * 1.40f);
        int bloomColor = withAlpha(mTitleColor, 40);
        // Reset clears any shader or settings from the previous frame before the glow is set.
        mBloomPaint.reset();
        mBloomPaint.setAntiAlias(true);
        mBloomPaint.setShader(getBloomGrad(cx, cy, breathR, bloomColor));
        mBandRect.set(cx - breathR, cy - breathR, cx + breathR, cy + breathR);
        c.drawRoundRect(mBandRect, 18 * d, 18 * d, mBloomPaint);
        mBloomPaint.setShader(null);

        // 本地模式未载歌时只显示平色提示
        String text;
        // Only an unloaded local source shows the hint; broadcast text goes through
        // lyricDisplayText's fallbacks.
        boolean localHint = mIsLocal && !mHasData;
        if (localHint) {
            text = "点击卡片选择歌曲";
        } else {
            text = lyricDisplayText();
        }
        if (text == null || text.length() == 0) return;
        // Size is 22% of the short side × scale, at least 20 dp, then capped at 90% of the area.
        float ts = Math.max(minSide * 0.22f * mLyricScale, 20f * d);
        ts = Math.min(ts, areaH * 0.9f);
        float avail = w - 16 * d;
        float sp = ts * 0.20f;                    // 字距
        // 整串超宽时按比例缩小
        mLyricPaint.setTextSize(ts);
        // Text wider than the card minus 16 dp is shrunk in proportion. Example: 700 px into 584
        // px scales the size by ≈ 0.834, and spacing is recomputed from the new size.
        float tw = trackedWidth(text, mLyricPaint, sp);
        if (tw > avail) {
            ts *= avail / tw;
            mLyricPaint.setTextSize(ts);
            sp = ts * 0.20f;
        }
        Paint.FontMetrics fm = mLyricPaint.getFontMetrics();
        float ybase = top + (areaH - (fm.descent - fm.ascent)) / 2f - fm.ascent;

        if (localHint) {
            // 平色 + 居中
            mLyricPaint.setShader(null);
            mLyricPaint.clearShadowLayer();
            mLyricPaint.setColor(mTitleDim);
            mLyricPaint.setTextAlign(Paint.Align.CENTER);
            c.drawText(text, cx, ybase, mLyricPaint);
            mLyricPaint.setTextAlign(Paint.Align.LEFT);
            mLyricPaint.setColor(mTitleColor);
            return;
        }

        // 顶层：歌词字渐变流动
        int g = mTitleColor;
        int bright = lighten(g, 0.7f);
        mLyricPaint.setShader(getDynLyricGrad(w, g, bright));
        // Slides the cached gradient by (phase - 0.5) × width instead of building a new shader
        // each frame.
        mGradMatrix.setTranslate((breathPhase - 0.5f) * w, 0);
        mLyricPaint.getShader().setLocalMatrix(mGradMatrix);
        // A shadow in the lightened colour gives a glow around the glyphs; it is cleared after
        // drawing so other paths don't inherit it.
        mLyricPaint.setShadowLayer(Math.max(3f, ts * 0.14f), 0, 0, withAlpha(bright, 190));
        mLyricPaint.setTextAlign(Paint.Align.LEFT);
        // 字号微呼吸 ±5%
        float sc = 1f + 0.05f * (float) Math.sin(t * 0.0032f);
        c.save();
        // Drawing centred at (0, 0) after the translate makes the scale pivot on the text's centre
        // baseline.
        c.translate(cx, ybase);
        c.scale(sc, sc);
        drawTrackedText(c, text, mLyricPaint, 0f, 0f, sp);
        c.restore();
        mLyricPaint.setShader(null);
        mLyricPaint.clearShadowLayer();
        mLyricPaint.setTextAlign(Paint.Align.LEFT);
        if (mIsLocal) {   // 本地模式：空间足够时淡显上下相邻行
            int idx = mLineIndex;
            // Neighbouring local lines appear at half size, ±1.15 × size away, only when the area
            // is taller than 1.6 × size + 6 dp.
            if (idx >= 0 && idx < mLines.size() && areaH > ts * 1.6f + 6 * d) {
                mLyricPaint.setTextSize(ts * 0.5f);
                float gap = ts * 1.15f;
                mLyricPaint.setColor(mTitleDim);
                mLyricPaint.setTextAlign(Paint.Align.CENTER);
                if (idx - 1 >= 0) c.drawText(TextUtils.ellipsize(mLines.get(idx - 1).text, mLyricPaint,
                        avail, TextUtils.TruncateAt.END).toString(), cx, ybase - gap, mLyricPaint);
                if (idx + 1 < mLines.size()) c.drawText(TextUtils.ellipsize(mLines.get(idx + 1).text, mLyricPaint,
                        avail, TextUtils.TruncateAt.END).toString(), cx, ybase + gap, mLyricPaint);
                mLyricPaint.setTextAlign(Paint.Align.LEFT);
                mLyricPaint.setColor(mTitleColor);
            }
        }
    }

    // ---------------- 浮动歌词样式 ----------------
    // 底层径向辉光 + 字色渐变 + 逐字漂移/旋转/缩放

    private void drawFloatLyric(Canvas c, float w, float h, float d) {
        float btnR = mRToggle.width() / 2f;
        // The same area bounds as the dynamic style.
        float top = mTitleY - mTitlePaint.getTextSize() * 0.95f + d * 2;   // 贴近标题行
        float bot = mBtnY - btnR - 4 * d;   // 按钮上方
        float areaH = bot - top;
        if (areaH < 12 * d) return;
        float minSide = Math.min(w, h);
        float cx = w / 2f;
        float cy = top + areaH / 2f;

        // 底层：歌词块中央径向辉光
        long t = SystemClock.uptimeMillis();
        float breathR = Math.min(w * 0.6f, areaH * 1.3f);
        int brightA = withAlpha(mTitleColor, 35);
        mBloomPaint.reset();
        mBloomPaint.setAntiAlias(true);
        mBloomPaint.setShader(getBloomGrad(cx, cy, breathR, brightA));
        mBandRect.set(cx - breathR, cy - breathR, cx + breathR, cy + breathR);
        c.drawRoundRect(mBandRect, 18 * d, 18 * d, mBloomPaint);
        mBloomPaint.setShader(null);

        String line;
        boolean localHint = mIsLocal && !mHasData;
        if (localHint) line = "点击卡片选择歌曲";
        else line = lyricDisplayText();

        if (line == null || line.length() == 0) return;

        // 字号：按窗口短边 × 倍数，限制在歌词区内
        float ts = Math.min(w, h) * 0.22f * mLyricScale;
        ts = Math.max(ts, 20f * d);
        // Capped at 62% of the area, lower than the dynamic style's 90%, leaving room for vertical
        // drift.
        ts = Math.min(ts, areaH * 0.62f);
        if (localHint) {
            // 本地未载歌：平色显示提示
            mLyricPaint.setTextSize(ts);
            mLyricPaint.setShader(null);
            mLyricPaint.clearShadowLayer();
            mLyricPaint.setColor(mTitleDim);
            mLyricPaint.setTextAlign(Paint.Align.CENTER);
            String txt = TextUtils.ellipsize(line, mLyricPaint, w - 24f * d, TextUtils.TruncateAt.END).toString();
            Paint.FontMetrics fmh = mLyricPaint.getFontMetrics();
            c.drawText(txt, cx, cy - (fmh.ascent + fmh.descent) / 2f, mLyricPaint);
            mLyricPaint.setTextAlign(Paint.Align.LEFT);
            mLyricPaint.setColor(mTitleColor);
            return;
        }
        mLyricPaint.setTextSize(ts);
        mLyricPaint.setTextAlign(Paint.Align.LEFT);

        // 逐字宽度 + 字距
        int n = line.length();
        float[] cw = new float[n];
        mLyricPaint.getTextWidths(line, cw);
        float sp = ts * 0.20f;
        // Total width is the sum of glyph widths plus spacing between neighbours, with none after
        // the last.
        float tw = sp * Math.max(0, n - 1);
        for (int i = 0; i < n; i++) tw += cw[i];
        float avail = w - 16 * d;
        // The text is shrunk to fit just like the dynamic style, and the widths are measured again
        // at the new size.
        if (tw > avail) {            // 超宽时按比例缩小后重算
            ts *= avail / tw;
            mLyricPaint.setTextSize(ts);
            sp = ts * 0.20f;
            mLyricPaint.getTextWidths(line, cw);
            tw = sp * Math.max(0, n - 1);
            for (int j = 0; j < n; j++) tw += cw[j];
        }
        float x0 = cx - tw / 2f;
        Paint.FontMetrics fm = mLyricPaint.getFontMetrics();
        // Puts the glyphs' vertical centre on the area's centre line.
        float ybasechar = cy - (fm.ascent + fm.descent) / 2f;

        // 字色渐变：基色→亮色→基色
        int fg = mTitleColor, fBright = lighten(fg, 0.65f);
        LinearGradient main = getFloatLyricGrad(w, fg, fBright);
        mLyricPaint.setShader(main);
        mLyricPaint.setShadowLayer(Math.max(3f, ts * 0.16f), 0, 0, withAlpha(fBright, 190));

        // 逐字漂移+旋转+缩放：居中字最实，两端字渐虚
        float float_amp = minSide * 0.035f;   // 漂移幅度
        float rotAmp = 0.20943952f;           // ±12 度（弧度）

        float px = x0;
        for (int i = 0; i < n; i++) {
            float w0 = cw[i];
            // Each character gets its own phase from (i + 1) × 0.618034 mod 1, times 2π. Example:
            // i = 0 gives ≈ 3.88 rad.
            float ph = (i + 1) * 0.618034f % 1f * 6.2831855f;   // 每字相位
            float ft = t;
            float dx = (float) Math.sin(0.0016f * ft + ph) * float_amp;
            float dy = (float) Math.cos(0.0013f * ft + 1.7f * ph) * float_amp;
            float ang = rotAmp * (float) Math.sin(0.0011f * ft + 2.3f * ph);
            float sc = 1f + 0.16f * (float) Math.sin(ft * 0.0021f + ph * 1.3f);
            float dist = Math.abs(i - (n - 1) / 2f);
            // Sharpness is 1 at the middle and falls linearly to 0 at 0.7 × n characters away.
            // Example: n = 10, i = 0 gives distance 4.5, sharpness ≈ 0.36 and alpha ≈ 209.
            float sharp = 1f - Math.min(1f, dist / Math.max(1f, n * 0.7f));
            // 两端字 0.72，居中字 1.0
            int fa = (int) ((0.72f + 0.28f * sharp) * 255);

            c.save();
            // Translate to the glyph's centre plus drift, then rotate and scale around it; drawing
            // at -w0/2 centres the glyph on that pivot.
            c.translate(px + w0 / 2f + dx, ybasechar + dy);
            c.rotate((float) (ang * 180f / Math.PI));
            c.scale(sc, sc);
            mLyricPaint.setAlpha(fa);
            c.drawText(line, i, i + 1, -w0 / 2f, 0f, mLyricPaint);
            c.restore();
            // The pen advances by the glyph width plus spacing, so drift, rotation and scale never
            // shift later characters.
            px += w0 + sp;
        }
        mLyricPaint.setShader(null);
        mLyricPaint.clearShadowLayer();
        mLyricPaint.setAlpha(255);
        mLyricPaint.setColor(mTitleColor);
    }

    /** 逐字绘制并加字距，以 centerX 水平居中，baseline 为基线 */
    private static void drawTrackedText(Canvas c, String text, Paint p, float centerX,
                                        float baseline, float sp) {
        int n = text.length();
        // Empty text draws nothing. Example: "ab" with widths 10 and 12 and spacing 4 is 26 wide
        // and starts at centerX - 13.
        if (n == 0) return;
        float[] cw = new float[n];
        p.getTextWidths(text, cw);
        float tw = sp * Math.max(0, n - 1);
        for (int i = 0; i < n; i++) tw += cw[i];
        float px = centerX - tw / 2f;
        for (int i = 0; i < n; i++) {
            c.drawText(text, i, i + 1, px, baseline, p);
            px += cw[i] + sp;
        }
    }

    /** 加字距后的整串宽度 */
    private static float trackedWidth(String text, Paint paint, float spacing) {
        int n = text.length();
        // Uses the same width formula as drawTrackedText, so the fit check in drawDynamicLyric
        // matches what is drawn.
        if (n == 0) return 0;
        float[] cwidth = new float[n];
        paint.getTextWidths(text, cwidth);
        float total = spacing * (n - 1);
        for (int i = 0; i < n; i++) total += cwidth[i];
        return total;
    }

    // ---------------- 交互 ----------------

    @Override
    public boolean performClick() {
        // Called from onTouchEvent after a button hit, so click handling also fires for taps.
        return super.performClick();
    }

    private void control(String action) {
        // In local mode with a local engine, commands go there; otherwise to mEngine; with
        // neither, nothing is sent.
        if (mLocalMode && mLocal != null) {
            mLocal.musicControl(action);
        } else if (mEngine != null) {
            mEngine.musicControl(action);
        }
        // 控制后 300ms 再轮询一次刷新 UI
        mHandler.removeCallbacks(mPoll);
        mHandler.postDelayed(mPoll, 300);
    }

    private boolean hit(RectF r, float x, float y) {
        // The hit circle is 1.25× the button's half-width. Example: a 60 px button is hit within
        // 37.5 px of its centre.
        float cx = r.centerX(), cy = r.centerY();
        float rad = r.width() / 2f * 1.25f;
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= rad * rad;
    }

    // 非抬起事件全部消费；抬起时命中按钮才执行控制
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false here lets touches pass to parents when the buttons are hidden.
        if (mHideControls) return false;   // 无按钮时不处理触摸
        // Consuming down and move events keeps this view the target for the gesture, so it
        // receives the up event.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        float x = e.getX(), y = e.getY();
        String action = null;
        if (hit(mRPrev, x, y)) action = "previous";
        else if (hit(mRNext, x, y)) action = "next";
        else if (hit(mRToggle, x, y)) action = mPlaying ? "pause" : "play";
        if (action != null) {
            control(action);
            performClick();
            return true;
        }
        // 未点中按钮：不消费
        return false;
    }

    // ---------------- 生命周期 ----------------

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both loops before the bitmap is freed, so no queued frame draws a recycled bitmap.
        stop();
        // Zeroing the hash makes the same artwork decode again if the view is reattached.
        mArtHash = 0;
        // 释放封面位图与着色器
        if (mArtBitmap != null && !mArtBitmap.isRecycled()) {
            mArtBitmap.recycle();
            mArtBitmap = null;
        }
        mArtShader = null;
        mArtShaderSrc = null;
    }

    // ---------------- 轮询 + 动画 ----------------

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            // If stop() ran since this was queued, the chain ends here without reposting.
            if (!mRunning) return;
            parse();
            invalidate();
            // Reposts even when mEngine is null, so setting an engine later starts updates without
            // a restart.
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    private void parse() {
        // 轮询 MusicEngine 的状态快照
        MusicEngine eng = mEngine;
        // No engine: fields and the animation loop are left unchanged.
        if (eng == null) return;
        parse(eng.getStateJson());
        // Only the polled path needs this here; onStateChanged makes its own animation decision.
        if (needsAnim()) startAnim();
        else stopAnim();
    }

    /** 解析 state JSON 入字段（轮询与 onStateChanged 推送共用） */
    private void parse(String json) {
        // Null JSON leaves every field as it was. Malformed JSON fails in the JSONObject
        // constructor, before any field is written.
        if (json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            // Missing keys reset their fields to defaults; for example, absent "playing" becomes
            // false.
            mPlaying = o.optBoolean("playing", false);
            mTitle = o.optString("title", "");
            mArtist = o.optString("artist", "");
            mSource = o.optString("source", "");
            mHasData = o.optBoolean("hasData", false);
            mLyric = o.optString("lyric", "");
            // 歌曲变化时重设律动种子
            String songKey = mTitle + " - " + mArtist;
            if (!songKey.equals(mBeatKey)) {
                mBeatKey = songKey;
                mBeat.setSeed(songKey);
            }

            mIsLocal = o.optBoolean("local", false);   // 本地模式标志
            // Lines are rebuilt only for local state; for broadcast state the old list stays but
            // is not drawn.
            if (mIsLocal) {
                mLines.clear();
                JSONArray arr = o.optJSONArray("lyricLines");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject li = arr.optJSONObject(i);
                        if (li == null) continue;
                        long t = li.optLong("t", 0);
                        String s = li.optString("x", "");
                        // Entries with empty text are skipped and each line keeps its "t" time
                        // from the JSON.
                        if (s.length() > 0) mLines.add(new LocalLrc.Line(t, s));
                    }
                }
                // The index is taken as given; every reader checks it against mLines.
                mLineIndex = o.optInt("lyricIndex", -1);
            }

            String art = o.optString("artwork", "");
            // Empty artwork recycles the current cover and clears the hash and shader, so
            // drawCover falls back to the placeholder.
            if (art == null || art.length() == 0) {
                if (mArtBitmap != null && !mArtBitmap.isRecycled()) mArtBitmap.recycle();
                mArtBitmap = null;
                mArtHash = 0;
                mArtShader = null;
                mArtShaderSrc = null;
            } else {
                int h = art.hashCode();
                // Decoding runs only when the string's hash changes, so repeated polls of the same
                // cover cost only a hashCode.
                if (h != mArtHash) {
                    mArtHash = h;
                    decodeArtwork(art);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /** 解码封面 data URI（逗号后为 base64），按封面直径设置 inSampleSize 缩小，解码后回收旧位图。 */
    private void decodeArtwork(String art) {
        Bitmap old = mArtBitmap;
        // Cover state is cleared before decoding, so any failure leaves the view with no cover,
        // never a half-set one.
        mArtBitmap = null;
        mArtShader = null;
        mArtShaderSrc = null;
        try {
            // Only the text after the first comma is base64-decoded; with no comma nothing is
            // decoded.
            int c = art.indexOf(',');
            if (c < 0) return;
            byte[] bytes = Base64.decode(art.substring(c + 1), 0);
            // The target is the cover diameter in pixels, 160 when the layout has no radius yet,
            // and at least 48.
            int want = (int) (mVinylR > 0 ? mVinylR * 2 : 160);
            if (want < 48) want = 48;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // The first pass reads only the image size, so the sample size can be chosen before
            // pixels are loaded.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            int maxSide = Math.max(opt.outWidth, opt.outHeight);
            // The sample size rounds the long side over the target. Example: 1000 px over 168
            // gives 5.95, rounded to 6.
            opt.inSampleSize = Math.max(1, Math.round((float) maxSide / want));
            opt.inJustDecodeBounds = false;
            // RGB_565 has no alpha channel and uses half the memory of ARGB_8888, which is enough
            // for an opaque cover.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            mArtBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        } catch (Throwable t) {
            mArtBitmap = null;
        }
        // The old bitmap is recycled only after the new one is assigned, so drawing never meets a
        // recycled mArtBitmap here.
        if (old != null && !old.isRecycled()) old.recycle();
    }

    private boolean needsAnim() {
        // 律动样式常驻动画，其余样式仅播放时动画
        if (isBeatStyle(mStyle)) return true;
        return mPlaying;
    }

    private long frameDelay() {
        // Read every frame, so a style change switches the frame interval on the next frame.
        return isBeatStyle(mStyle) ? mFrameMs : FRAME_MS_STATIC;
    }

    private void startAnim() {
        // An already running chain is left alone, so repeated parses don't stack frame runnables.
        if (mAnimating) return;
        mAnimating = true;
        mHandler.post(mFrame);
    }

    private void stopAnim() {
        mAnimating = false;
        // Removing the queued frame stops the loop at once, without waiting for it to notice.
        mHandler.removeCallbacks(mFrame);
    }

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            // Clearing mAnimating lets startAnim begin a fresh chain after a later start().
            if (!mRunning) { mAnimating = false; return; }
            invalidate();
            // Each frame reposts itself at the current style's interval.
            mHandler.postDelayed(this, frameDelay());
        }
    };

    // ---------------- 绘制 ----------------

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth(), h = getHeight();
        final float d = mDensity;
        // Nothing draws before the first layout gives a real size.
        if (w <= 0 || h <= 0) return;

        // 玻璃卡片打底（无边框时跳过）
        float rCard = Math.min(w, h) * 0.22f;
        if (mFrameEnabled) {
            mPanel.set(1f, 1f, w - 1f, h - 1f);
            mGlass.draw(canvas, mPanel, rCard, GlassConfig.get(getContext()), mDensity, 1f);
        }

        boolean beat = isBeatStyle(mStyle);
        long now = SystemClock.uptimeMillis();
        if (mFrameEnabled && beat) {
            // The beat engine is sampled only when its background will be drawn, so borderless
            // mode skips this work.
            mBeat.sample(now, mPlaying);
            drawBeatBackground(canvas, w, h, d, now, mStyle);
        }

        if (mFrameEnabled && (mStyle == STYLE_DYN_LYRIC || mStyle == STYLE_FLOAT_LYRIC)) {
            drawFxFrame(canvas, w, h, d, now);   // 动态/浮动歌词的流光边框
        }
        // source 标签
        drawSourceTag(canvas, w);

        // 封面/黑胶（极简样式无封面）
        drawCover(canvas, now);

        // 播放时飘音符
        if (mPlaying && !mHideNote && mStyle != STYLE_MINIMAL && mStyle != STYLE_BIG
                && mStyle != STYLE_DYN_LYRIC && !isBeatStyle(mStyle)) {
            drawNotes(canvas, now);
        }

        // EQ 样式：无歌词时在标题下画均衡条
        if (mStyle == STYLE_EQ && !mLyricTop && !(mLyric != null && mLyric.length() > 0)) {
            drawEq(canvas, now);
        }

        // 标题/歌手（动态/浮动歌词样式未置上时不画）
        if (!((mStyle == STYLE_DYN_LYRIC || mStyle == STYLE_FLOAT_LYRIC) && !mLyricTop)) {
            drawTitle(canvas, now);
        }

        // 按钮
        drawButtons(canvas);

        // 歌词
        drawLyric(canvas);
    }

    private void drawCover(Canvas c, long t) {
        // Minimal style has no cover at all, not even the placeholder.
        if (mStyle == STYLE_MINIMAL) {
            return;   // 极简样式无封面
        }
        float cx = mVinylCx, cy = mVinylCy, r = mVinylR;
        // A shader is needed for the cover image; without one the placeholder branches run.
        boolean pic = mArtBitmap != null && !mArtBitmap.isRecycled();
        BitmapShader sh = pic ? getArtShader() : null;
        pic = sh != null;
        if (mStyle == STYLE_VINYL) {
            // 黑胶：播放时按 12.5°/s 旋转
            if (mPlaying) mVinylDeg = (t % 28800000L) * 0.0125f;
            c.save();
            c.rotate(mVinylDeg, cx, cy);
            c.drawCircle(cx, cy, r, mDiscPaint);
            for (int i = 0; i < 3; i++) {
                c.drawCircle(cx, cy, r * (0.88f - i * 0.12f), mGroovePaint);
            }
            if (pic) {
                mArtPaint.setShader(sh);
                // The shader puts the bitmap centre at the origin, and the canvas scale maps the
                // short side to 1.1 r. Example: r 80 with a 200 px bitmap gives s 0.44 and a drawn
                // radius of 44 px.
                float side = Math.min(mArtBitmap.getWidth(), mArtBitmap.getHeight());
                float s = r * 1.10f / side;   // 封面直径 = 黑胶半径 × 1.1
                mGradMatrix.setTranslate(-mArtBitmap.getWidth() / 2f, -mArtBitmap.getHeight() / 2f);
                sh.setLocalMatrix(mGradMatrix);
                c.save();
                c.translate(cx, cy);
                c.scale(s, s);
                c.drawCircle(0, 0, side / 2f, mArtPaint);
                c.restore();
                mArtPaint.setShader(null);
            } else if (!mHideNote) {
                drawNote(c, cx + r * 0.6f * 0.125f, cy + r * 0.6f * 0.475f,
                        r * 0.6f, mIconPaint);
            }
            // The centre hole is drawn inside the rotated layer but is symmetric, so only the
            // grooves visibly turn.
            c.drawCircle(cx, cy, r * 0.12f, mHolePaint);
            c.drawCircle(cx, cy, r * 0.12f, mGroovePaint);
            c.restore();
        } else if (mStyle == STYLE_PILL) {
            // 圆角方形封面或音符占位
            if (pic) {
                mArtPaint.setShader(sh);
                // Pill scales inside the shader matrix, not the canvas: the short side fills 2r,
                // centre-cropped, with corners of 26% of r.
                float bs = (2f * r) / Math.min(mArtBitmap.getWidth(), mArtBitmap.getHeight());
                mGradMatrix.setTranslate(-mArtBitmap.getWidth() / 2f, -mArtBitmap.getHeight() / 2f);
                mGradMatrix.postScale(bs, bs);
                mGradMatrix.postTranslate(cx, cy);
                sh.setLocalMatrix(mGradMatrix);
                mArtRect.set(cx - r, cy - r, cx + r, cy + r);
                c.drawRoundRect(mArtRect, r * 0.26f, r * 0.26f, mArtPaint);
                mArtPaint.setShader(null);
            } else {
                if (!mHideNote) {
                    drawNote(c, cx + r * 0.9f * 0.125f, cy + r * 0.9f * 0.475f,
                            r * 0.9f, mIconPaint);
                }
            }
        } else if (pic) {
            // 其余样式：圆形封面
            mArtPaint.setShader(sh);
            // Other styles centre-crop the bitmap to a circle of radius r by scaling the short
            // side to the diameter.
            float s = (2f * r) / Math.min(mArtBitmap.getWidth(), mArtBitmap.getHeight());
            mGradMatrix.setTranslate(-mArtBitmap.getWidth() / 2f, -mArtBitmap.getHeight() / 2f);
            sh.setLocalMatrix(mGradMatrix);
            c.save();
            c.translate(cx, cy);
            c.scale(s, s);
            c.drawCircle(0, 0, Math.min(mArtBitmap.getWidth(), mArtBitmap.getHeight()) / 2f, mArtPaint);
            c.restore();
            mArtPaint.setShader(null);
        } else if (!mHideNote) {
            // 占位：渐变圆 + 音符
            Shader g = getNoArtGrad(r);   // 半径仅布局变才重建
            mGradMatrix.setTranslate(cx, cy);
            g.setLocalMatrix(mGradMatrix);
            mArtPaint.setShader(g);
            c.drawCircle(cx, cy, r, mArtPaint);
            mArtPaint.setShader(null);
            drawNote(c, cx + r * 0.9f * 0.125f, cy + r * 0.9f * 0.475f,
                    r * 0.9f, mIconPaint);
        }
    }

    /** 简易音符：倾斜符头 + 符干 + 符尾 */
    private void drawNote(Canvas c, float cx, float cy, float r, Paint pt) {
        c.save();
        // The whole glyph is tilted -12°, and the note head gets an extra -20°; all geometry is in
        // units of r.
        c.translate(cx, cy);
        c.rotate(-12f);
        c.save();
        c.rotate(-20f);
        mNoteOval.set(-r * 0.55f, -r * 0.3f, r * 0.25f, r * 0.3f);
        c.drawOval(mNoteOval, pt);
        c.restore();
        c.drawRect(r * 0.18f, -r * 1.25f, r * 0.3f, -r * 0.02f, pt);
        mIconPath.reset();
        mIconPath.moveTo(r * 0.3f, -r * 1.25f);
        mIconPath.quadTo(r * 0.85f, -r * 1.05f, r * 0.62f, -r * 0.55f);
        mIconPath.quadTo(r * 0.72f, -r * 0.9f, r * 0.3f, -r * 0.95f);
        mIconPath.close();
        c.drawPath(mIconPath, pt);
        c.restore();
    }

    private void drawNotes(Canvas c, long t) {
        // Three notes, 0.9 s apart in a 2.7 s cycle, drift right and up from the cover edge while
        // shrinking in alpha and growing in size.
        float r = mVinylR * 0.30f;
        for (int i = 0; i < 3; i++) {
            float phase = ((t + i * 900) % 2700) / 2700f; // 2.7s 一周期
            float alpha = (1f - phase) * 0.85f;
            if (alpha <= 0) continue;
            // Example: at phase 0 a note starts at 0.85 r right and 0.35 r above the cover centre.
            float x = mVinylCx + mVinylR * (0.85f + phase * 0.90f);
            float y = mVinylCy - mVinylR * (0.35f + phase * 1.5f);
            mNotePaint.setAlpha((int) (255 * alpha));
            drawNote(c, x, y, r * (0.7f + phase * 0.3f), mNotePaint);
        }
        // Restores alpha because mNotePaint is also used by the cover placeholder note.
        mNotePaint.setAlpha(255);
    }

    private void drawEq(Canvas c, long t) {
        // 标题下方、按钮上方 6dp 之间，沿文本列铺 9 根均衡条
        int bars = 9;
        // The band runs from 0.6 × title size below the title baseline to 6 dp above the toggle,
        // and is skipped when under 6 dp tall.
        float bandTop = mTitleY + mTitlePaint.getTextSize() * 0.6f;
        float bandBot = mBtnY - Math.min(mRToggle.width(), mRToggle.height()) / 2f - 6 * mDensity;
        float bandH = bandBot - bandTop;
        if (bandH < 6 * mDensity) return;
        // Bars spread across the text column, each half its slot width, with the same motion as
        // drawEqInBand.
        float barW = mTextW / bars;
        float bw = barW * 0.5f;
        for (int i = 0; i < bars; i++) {
            float frac;
            if (mPlaying) {
                double ph = ((t % 1400) / 1400f + i * 0.37f);
                frac = 0.22f + 0.78f * Math.abs((float) Math.sin(ph * Math.PI * 2));
            } else {
                frac = 0.14f;
            }
            float bh = Math.max(2f, frac * bandH);
            mEqRect.set(mTextX + i * barW, bandBot - bh, mTextX + i * barW + bw, bandBot);
            c.drawRoundRect(mEqRect, bw / 2, bw / 2, mEqPaint);
        }
    }

    private void drawTitle(Canvas c, long t) {
        // 动态/浮动歌词样式未置上时不画标题
        if ((mStyle == STYLE_DYN_LYRIC || mStyle == STYLE_FLOAT_LYRIC) && !mLyricTop) return;
        // 歌词置上：标题 + 歌手两行
        if (mLyricTop) {
            // Lyric-top shows the title alone, then artist on its own line when both exist.
            mTitlePaint.setColor(mPlaying ? mTitleColor : mTitleDim);
            drawMarquee(c, t, titleOnly(), mTextX, mTitleY, mTextW, mTitlePaint);
            // While playing, the artist keeps its current paint colour; otherwise it is set to the
            // dim colour.
            mArtistPaint.setColor(mPlaying ? mArtistPaint.getColor() : mTitleDim);
            String ts = artistOnly();
            if (ts != null && ts.length() > 0) {
                c.drawText(TextUtils.ellipsize(ts, mArtistPaint, mTextW, TextUtils.TruncateAt.END).toString(),
                        mTextX, mArtistY, mArtistPaint);
            }
            return;
        }
        // Minimal and big draw title and artist rows, but a lyric takes the artist row (drawn in
        // drawLyric).
        if (mStyle == STYLE_BIG || mStyle == STYLE_MINIMAL) {
            // 标题单独一行；有歌词时歌手行让给歌词
            mTitlePaint.setColor(mPlaying ? mTitleColor : mTitleDim);
            drawMarquee(c, t, titleOnly(), mTextX, mTitleY, mTextW, mTitlePaint);
            boolean withLyric = mLyric != null && mLyric.length() > 0;
            if (withLyric) return;
            mArtistPaint.setColor(mPlaying ? mArtistPaint.getColor() : mTitleDim);
            c.drawText(TextUtils.ellipsize(artistOnly(), mArtistPaint, mTextW,
                    TextUtils.TruncateAt.END).toString(), mTextX, mArtistY, mArtistPaint);
            return;
        }
        mTitlePaint.setColor(mPlaying ? mTitleColor : mTitleDim);
        // Every other style uses one combined "title - artist" line.
        drawMarquee(c, t, buildTitle(), mTextX, mTitleY, mTextW, mTitlePaint);
    }

    /**
     * 单行文字：放得下直接画；放不下则在可用宽内循环滚动（跑马灯）。
     *
     * @param x  左起点  @param y 基线  @param avail 可用宽
     */
    private void drawMarquee(Canvas c, long t, String text, float x, float y,
                             float avail, TextPaint paint) {
        float fh = paint.getTextSize();
        // A column with no width draws nothing.
        if (avail <= 0) return;
        String ell = TextUtils.ellipsize(text, paint, avail, TextUtils.TruncateAt.END).toString();
        // Fits are judged on the full text width; the ellipsized copy is used only in the
        // no-scroll paths.
        float tw = paint.measureText(text);
        if (tw <= avail) {
            c.drawText(ell, x, y, paint);
            return;
        }
        float gap = 40f * mDensity;
        // The loop cycle is text width plus a 40 dp gap. Example: 500 px text at density 2 gives a
        // 580 px cycle.
        float cycle = tw + gap;
        if (cycle <= 0.5f) {   // 周期取整为 0 时取模会除零
            c.drawText(ell, x, y, paint);
            return;
        }
        // The offset grows 1 px every 45 ms, wrapping at the truncated cycle. Example: t = 45000
        // gives 1000 % 580 = 420, so offset -420.
        float off = -((t / 45) % (long) cycle);   // 约 22px/s
        c.save();
        // The clip keeps the scrolling text inside the column, from 1.2 × size above the baseline
        // to 0.5 × size below.
        c.clipRect(x, y - fh * 1.2f, x + avail, y + fh * 0.5f);
        c.drawText(text, x + off, y, paint);
        // A second copy one cycle to the right fills the gap as the first scrolls off.
        c.drawText(text, x + off + cycle, y, paint);
        c.restore();
    }

    private void drawButtons(Canvas c) {
        // Hidden controls skip both backgrounds and icons; onTouchEvent ignores touches in that
        // state too.
        if (mHideControls) return;   // 隐藏控制按钮时不画
        drawRoundBtn(c, mRPrev, false);
        drawRoundBtn(c, mRToggle, true);
        drawRoundBtn(c, mRNext, false);

        // 图标按 24×24 视口绘制后缩放到按钮内
        drawIcon(c, mRPrev, new IconPainter() {
            @Override
            public void paint(Path p) {
                // 上一曲：左三角 + 竖条
                p.moveTo(15f, 6f); p.lineTo(15f, 18f); p.lineTo(7f, 12f); p.close();
                p.addRect(4f, 6f, 6.5f, 18f, Path.Direction.CW);
            }
        });
        drawIcon(c, mRNext, new IconPainter() {
            @Override
            public void paint(Path p) {
                p.moveTo(9f, 6f); p.lineTo(9f, 18f); p.lineTo(17f, 12f); p.close();
                p.addRect(17.5f, 6f, 20f, 18f, Path.Direction.CW);
            }
        });
        if (mPlaying) {
            drawIcon(c, mRToggle, new IconPainter() {
                @Override
                public void paint(Path p) {
                    // 暂停：两根竖条
                    p.addRect(6f, 5f, 10f, 19f, Path.Direction.CW);
                    p.addRect(14f, 5f, 18f, 19f, Path.Direction.CW);
                }
            });
        } else {
            drawIcon(c, mRToggle, new IconPainter() {
                @Override
                public void paint(Path p) {
                    p.moveTo(8f, 5f); p.lineTo(8f, 19f); p.lineTo(19f, 12f); p.close();
                }
            });
        }
    }

    /**
     * A callback that fills a path in a 24×24 coordinate box; drawIcon scales that box into the
     * button.
     */
    public interface IconPainter { void paint(Path p); }

    private void drawIcon(Canvas c, RectF r, IconPainter ip) {
        // Example: a 60 px button gives zoom 60 × 0.62 / 24 = 1.55, and the box centre (12, 12)
        // lands on the button centre.
        float zoom = r.width() * 0.62f / 24f;   // 图标约占按钮 62%
        // mIconPath is shared with drawNote, so it is reset before every icon.
        mIconPath.reset();
        ip.paint(mIconPath);
        c.save();
        c.translate(r.centerX() - 12f * zoom, r.centerY() - 12f * zoom);
        c.scale(zoom, zoom);
        c.drawPath(mIconPath, mIconPaint);
        c.restore();
    }

    private void drawRoundBtn(Canvas c, RectF r, boolean primary) {
        // 极简样式不画按钮底
        if (mStyle == STYLE_MINIMAL) return;
        float cx = r.centerX(), cy = r.centerY(), rad = r.width() / 2f;
        if (mStyle == STYLE_BIG && primary) {
            // 大卡片：播放键按播放态切换透明度
            mBtnPaint.setShader(null);
            mBtnPaint.setColor(mPlaying ? 0x99FFFFFF : 0x40FFFFFF);
        } else if (mStyle == STYLE_EQ && primary) {
            // EQ：播放键按播放态切换透明度
            mBtnPaint.setShader(null);
            mBtnPaint.setColor(mPlaying ? 0x8C7CF7FF : 0x407CF7FF);
        } else if (mStyle == STYLE_VINYL) {
            // 黑胶：半透明白底
            mBtnPaint.setShader(null);
            mBtnPaint.setColor(primary ? 0x3DFFFFFF : 0x1FFFFFFF);
        } else if (primary) {
            // Only the primary button in the remaining styles uses the cached vertical gradient.
            mBtnPaint.setShader(getBtnGrad(cy, rad));   // 主按钮竖向渐变
        } else {
            mBtnPaint.setShader(null);
            mBtnPaint.setColor(0x2EFFFFFF);
        }
        c.drawCircle(cx, cy, rad, mBtnPaint);
        mBtnPaint.setShader(null);
    }

    private void drawSourceTag(Canvas c, float w) {
        // 右上角显示音源标签
        String tag;
        int col;
        // Four known source ids map to a label and colour; any other value, including empty, shows
        // the not-connected label in red.
        if ("hsae".equals(mSource)) { tag = "HSAE"; col = 0xCC7FD8FF; }
        else if ("local".equals(mSource)) { tag = "本地"; col = 0xCCA8E6CF; }
        else if ("broadcast".equals(mSource)) { tag = "广播"; col = 0xCC9BE8A8; }
        else if ("mediasession".equals(mSource)) { tag = "媒体会话"; col = 0xCCFFD479; }
        else { tag = "未连接"; col = 0x99FF8A8A; }
        float fs = 9.5f * mDensity;
        mTagPaint.setTextSize(fs);
        mTagPaint.setColor(col);
        mTagPaint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned 10 dp from the right edge, with the baseline one text size below a 10 dp
        // top margin; alignment is restored afterwards.
        c.drawText(tag, w - 10f * mDensity, 10f * mDensity + mTagPaint.getTextSize(), mTagPaint);
        mTagPaint.setTextAlign(Paint.Align.LEFT);
    }

    /** 动态/浮动歌词样式的流光边框：渐变沿横向每 3s 循环平移 */
    private void drawFxFrame(Canvas c, float w, float h, float d, long t) {
        // A 2.5 dp stroke inset 3 dp, with the card's corner radius, so it sits just inside the
        // glass edge.
        float inset = 3 * d;
        float rad = Math.min(w, h) * 0.22f;
        mFxPaint.reset();
        mFxPaint.setAntiAlias(true);
        mFxPaint.setStyle(Paint.Style.STROKE);
        mFxPaint.setStrokeWidth(2.5f * d);
        // Phase loops every 3 s and slides the cached gradient by (phase - 0.5) × width.
        float fph = (t % 3000) / 3000f;   // 0..1 扫移
        int main = withAlpha(mTitleColor, 153);
        int sub = withAlpha(lighten(mTitleColor, 0.7f), 153);
        LinearGradient grad = getFxGrad(w, main, sub);
        mGradMatrix.setTranslate((fph - 0.5f) * w, 0);
        grad.setLocalMatrix(mGradMatrix);
        mFxPaint.setShader(grad);
        mBandRect.set(inset, inset, w - inset, h - inset);
        c.drawRoundRect(mBandRect, rad, rad, mFxPaint);
        mFxPaint.setShader(null);
        mFxPaint.setStyle(Paint.Style.FILL);
    }

    /** 「标题 - 歌手」，缺一则只显示有的那个 */
    private String buildTitle() {
        // Without data, local and broadcast modes show different placeholders; with data but no
        // title or artist, a fixed lyric label is shown.
        if (!mHasData) return mIsLocal ? "本地音乐" : "未连接音源";
        boolean hasT = mTitle != null && mTitle.length() > 0;
        boolean hasA = mArtist != null && mArtist.length() > 0;
        if (hasT && hasA) return mTitle + " - " + mArtist;
        if (hasT) return mTitle;
        if (hasA) return mArtist;
        return "歌词";
    }

    /** 仅标题（不拼歌手）；无标题时用歌手名 */
    private String titleOnly() {
        // Like buildTitle, but the artist is used only when the title is empty.
        if (!mHasData) return mIsLocal ? "本地音乐" : "未连接音源";
        boolean hasT = mTitle != null && mTitle.length() > 0;
        boolean hasA = mArtist != null && mArtist.length() > 0;
        if (hasT) return mTitle;
        if (hasA) return mArtist;
        return "歌词";
    }

    /** 仅歌手名（标题与歌手都有时才返回，否则歌手已在标题行） */
    private String artistOnly() {
        // Without local data, the artist row carries the choose-a-song hint. Artist is returned
        // only when a title also exists, since titleOnly otherwise already shows the artist.
        if (!mHasData) return mIsLocal ? "点击卡片选择歌曲" : "";
        boolean hasT = mTitle != null && mTitle.length() > 0;
        boolean hasA = mArtist != null && mArtist.length() > 0;
        if (hasT && hasA) return mArtist;
        return "";
    }

    /** 单行歌词可用宽度：大字号时近整宽，否则取 42% 宽与 9 个字宽中的大者 */
    private float lyricAvailW(float w, float h) {
        float d = mDensity;
        float ts = mLyricPaint.getTextSize();
        // The base is the larger of 42% of the width and nine text widths. Example: w 600 and size
        // 36 give max(252, 324) = 324.
        float avail = Math.max(w * 0.42f, ts * 9);
        // Text taller than half the card uses nearly the full width (w - 20 dp). The result is
        // never below the smaller of 60 dp and w - 4 dp.
        return Math.max(Math.min(ts > h * 0.5f ? (w - 20f * d) : avail, w - 20f * d),
                Math.min(60f * d, w - 4f * d));
    }
}
