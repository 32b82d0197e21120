package com.garnevel.carglass.view;

/**
 * 表盘「绘制逻辑」：主刻度与子刻度。
 * <p>
 * 子刻度固定插在相邻主刻度之间（{@link #MINOR_PER_MAJOR} = 3 段/主刻度格）。
 */
public final class GaugeScale {

    private GaugeScale() {
    }

    /** 主刻度格内的等分份数；每相邻主刻度间画 {@code 份数 - 1} 条副刻度 */
    public static final int MINOR_PER_MAJOR = 3;

    /** 候选「主刻度格数」（大格等分数），按优先顺序排列 */
    private static final int[] CANDIDATES = {8, 6, 10, 5, 4, 12, 7, 9};

    /**
     * 由表盘满量程 {@code max} 确定主刻度格数。
     * <p>逻辑：取第一个能把 {@code max} 等分为整数间距的候选格数；都不行时退到 10 格。
     */
    public static int divisions(float max) {
        // A non-positive max falls back to 8 divisions.
        if (max <= 0f) return 8;
        for (int n : CANDIDATES) {
            float step = max / n;
            // For max 120, 120/8 = 15, so the result is 8. For max 7, only 7 gives a whole step
            // (1).
            if (Math.abs(step - Math.round(step)) < 0.001f) {   // 间距是否为整数（容差）
                return n;
            }
        }
        return 10;
    }

    public static int tickCount(int divisions) {
        // Both ends get a tick, so 8 divisions give 8*3 + 1 = 25.
        return divisions * MINOR_PER_MAJOR + 1;
    }
}
