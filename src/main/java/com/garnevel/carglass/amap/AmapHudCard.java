/*
 * Builds the navigation HUD card in code. A vertical column holds a top row with the turn icon
 * beside distance, unit, action, current road and next road. Below it come a speed, limit and
 * camera row, a traffic-light board, a flexible spacer and a remaining-trip line, with a live dot
 * overlaid at the top right. Callers push each AmapNavData frame through update, call tickDown
 * once a second for the light countdown, and use standbyWaiting or hardReset to clear the card;
 * setScale grows or shrinks it from the top-left corner.
 */
package com.garnevel.carglass.amap;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 高德领航卡片（装在 {@link AmapHudOverlayService} 的浮窗里）。
 * <p>
 * 转向箭头 + 距离 + 动作、当前/下一道路、车速/限速/电子眼、红绿灯板、剩余里程/时间/到达。
 * 卡片保持自然尺寸，整体缩放以左上角为原点（{@link #setScale}）。
 */
public class AmapHudCard extends FrameLayout {

    /**
     * Reuses the light board's green so the live dot matches it, while LIVE_OFF is shown whenever
     * no data is flowing.
     */
    private static final int LIVE_ON = AmapLightBoardView.COLOR_GREEN;
    private static final int LIVE_OFF = 0xFF8A8F96;

    private final float mDensity;
    /**
     * Kept as a field so applyTheme can later recolour the same rounded background.
     */
    private final GradientDrawable mBg = new GradientDrawable();
    private final AmapTurnIconView mTurn;
    private final AmapLightBoardView mLights;
    private final TextView mDist, mUnit, mAction, mRoad, mNextRoad, mSpeed, mLimit, mCamera, mRemain, mLive;

    public AmapHudCard(Context c) {
        super(c);
        mDensity = c.getResources().getDisplayMetrics().density;
        mBg.setCornerRadius(dp(28));
        setBackground(mBg);
        setPadding(dp(24), dp(20), dp(24), dp(20));

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        addView(col, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 第一行：转向箭头 | 距离 + 动作，当前道路，下一道路
        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        mTurn = new AmapTurnIconView(c);
        top.addView(mTurn, new LinearLayout.LayoutParams(dp(150), dp(150)));
        LinearLayout info = new LinearLayout(c);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        infoLp.leftMargin = dp(20);
        top.addView(info, infoLp);
        LinearLayout distRow = new LinearLayout(c);
        distRow.setGravity(Gravity.BOTTOM);
        mDist = text(c, distRow, 76, true);
        mUnit = text(c, distRow, 30, true);
        mAction = text(c, distRow, 36, true);
        ((LinearLayout.LayoutParams) mAction.getLayoutParams()).leftMargin = dp(16);
        info.addView(distRow);
        mRoad = text(c, info, 34, true);
        mNextRoad = text(c, info, 24, false);
        col.addView(top);

        // 第二行：车速、限速、电子眼
        LinearLayout mid = new LinearLayout(c);
        mid.setPadding(0, dp(14), 0, dp(8));
        mSpeed = text(c, mid, 30, true);
        mLimit = text(c, mid, 30, true);
        mCamera = text(c, mid, 26, false);
        ((LinearLayout.LayoutParams) mLimit.getLayoutParams()).leftMargin = dp(24);
        ((LinearLayout.LayoutParams) mCamera.getLayoutParams()).leftMargin = dp(24);
        col.addView(mid);

        // 红绿灯板（无灯时隐藏），其下留白把剩余信息推到底部
        mLights = new AmapLightBoardView(c);
        col.addView(mLights, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(76)));
        // This zero-height spacer with weight 1 takes all leftover column height, which puts
        // mRemain at the bottom edge; while the board is GONE, the spacer also fills the board's
        // place.
        col.addView(new View(c), new LinearLayout.LayoutParams(1, 0, 1f));
        mRemain = text(c, col, 28, false);

        // 右上角 live 标记
        mLive = new TextView(c);
        mLive.setText("●");
        mLive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        // Added after the column so the FrameLayout draws the dot on top of it; setTextColor never
        // touches this view, so its colour stays independent of the theme.
        addView(mLive, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));

        // Must run only after every TextView exists, because applyTheme reaches all of them
        // through setTextColor; the card starts in night colours with a grey dot and the waiting
        // text.
        applyTheme(false);
        setLive(false);
        standbyWaiting();
    }

    private int dp(float v) {
        // Rounds half up: at density 2.625, dp(28) gives 73.5 + 0.5, which truncates to 74 px.
        return (int) (v * mDensity + 0.5f);
    }

    private TextView text(Context c, LinearLayout parent, float sizeDp, boolean bold) {
        TextView t = new TextView(c);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        // Font padding is turned off so the text box hugs the glyphs, which matters in distRow
        // where mixed sizes share bottom gravity.
        t.setIncludeFontPadding(false);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(t, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return t;
    }

    /**
     * An empty string hides the view with GONE so it takes no room in its row; s must not be null,
     * because its length is read.
     */
    private static void show(TextView t, String s) {
        t.setText(s);
        t.setVisibility(s.length() > 0 ? VISIBLE : GONE);
    }

    /** 白天/夜间配色；同时把文本色恢复为主题色（自定义文本色由调用方随后再设）。 */
    public void applyTheme(boolean day) {
        mBg.setColor(day ? 0xF2F4F6F8 : 0xD90E1116);
        setTextColor(day ? 0xFF15181C : 0xFFFFFFFF);
    }

    /** 文本、箭头与灯板线条统一改色；次要文本用同色半透明。 */
    public void setTextColor(int argb) {
        // Keeps the RGB part and forces the alpha to 0xA6, so white 0xFFFFFFFF becomes 0xA6FFFFFF,
        // about 65% opaque.
        int dim = (argb & 0x00FFFFFF) | 0xA6000000;
        for (TextView t : new TextView[]{mDist, mUnit, mAction, mRoad, mSpeed, mLimit}) t.setTextColor(argb);
        for (TextView t : new TextView[]{mNextRoad, mCamera, mRemain}) t.setTextColor(dim);
        mTurn.setIconColor(argb);
        mLights.setInkColor(argb, dim);
    }

    /** live 标记：有数据流为绿点，否则灰点。 */
    public void setLive(boolean live) {
        mLive.setTextColor(live ? LIVE_ON : LIVE_OFF);
    }

    /** 待机：等待高德导航数据。 */
    public void standbyWaiting() {
        // Hides every field except mRoad, which shows the waiting text; the board's lights are
        // dropped as well as hidden.
        mTurn.setDirection(AmapProtocol.DIR_NONE);
        show(mDist, "");
        show(mUnit, "");
        show(mAction, "");
        show(mRoad, "等待高德导航…");
        show(mNextRoad, "");
        show(mSpeed, "");
        show(mLimit, "");
        show(mCamera, "");
        show(mRemain, "");
        mLights.setLights(null);
        mLights.setVisibility(GONE);
    }

    /** 渲染一帧导航数据（主线程）。 */
    public void update(AmapNavData d) {
        mTurn.setDirection(d.dir);
        show(mDist, AmapNavData.fmtDis(d.segRemainDis));
        show(mUnit, AmapNavData.fmtDisUnit(d.segRemainDis));
        show(mAction, AmapProtocol.directionText(d.dir));
        show(mRoad, d.curRoad);
        // Each optional field appears only when it holds a value: a non-empty next road, a speed
        // of 0 or more, a limit above 0, or a camera distance of 0 or more. Otherwise show hides
        // the field.
        show(mNextRoad, d.nextRoad.length() > 0 ? "进入 " + d.nextRoad : "");
        show(mSpeed, d.speed >= 0 ? d.speed + " km/h" : "");
        show(mLimit, d.limit > 0 ? "限速 " + d.limit : "");
        show(mCamera, d.cameraDist >= 0
                ? "电子眼 " + AmapNavData.fmtDis(d.cameraDist) + AmapNavData.fmtDisUnit(d.cameraDist)
                        + (d.cameraSpeed > 0 ? " · " + d.cameraSpeed : "")
                : "");
        // The line appears when either distance or time is 0 or more, and the arrival part is
        // added only when eta is non-empty.
        show(mRemain, d.routeRemainDis >= 0 || d.routeRemainTime >= 0
                ? "剩余 " + AmapNavData.fmtDis(d.routeRemainDis) + AmapNavData.fmtDisUnit(d.routeRemainDis)
                        + " · " + AmapNavData.fmtTime(d.routeRemainTime)
                        + (d.eta.length() > 0 ? " · " + d.eta + " 到达" : "")
                : "");
        mLights.setLights(d.lights);
        // Visibility follows the board's own state after the new lights are set, so a frame
        // without lights hides the board.
        mLights.setVisibility(mLights.isEmpty() ? GONE : VISIBLE);
    }

    /** 每秒一次：灯板本地倒计时，过期的灯被移除后隐藏灯板。 */
    public void tickDown() {
        mLights.tickDown();
        // Only ever hides the board; a board emptied here is shown again by the next update that
        // brings lights.
        if (mLights.isEmpty()) mLights.setVisibility(GONE);
    }

    /** 总开关关闭：清空一切回到待机。 */
    public void hardReset() {
        standbyWaiting();
        // standbyWaiting leaves the dot unchanged, so it is greyed here separately.
        setLive(false);
    }

    /** 以左上角为原点整体缩放，填满 自然尺寸×s 的浮窗。 */
    public void setScale(float s) {
        // A pivot at 0,0 keeps the top-left corner fixed. Scaling is a drawing transform and
        // leaves the measured size unchanged, so the host window itself is sized to natural size ×
        // s.
        setPivotX(0f);
        setPivotY(0f);
        setScaleX(s);
        setScaleY(s);
    }
}
