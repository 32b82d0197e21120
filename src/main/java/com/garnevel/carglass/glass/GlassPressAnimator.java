/*
 * Animates a GlassDrawable's press value toward 1 on press and toward 0 on release. A weak map
 * keeps at most one running animator per drawable. Each call cancels the previous animator and
 * starts from the current press value, so a quick release in the middle of a press reverses
 * smoothly.
 */
package com.garnevel.carglass.glass;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

import java.util.WeakHashMap;

/**
 * 按压微反馈：对 GlassDrawable 的 press 值做动画。
 * 无 Activity 与 View 依赖，只操作 GlassDrawable。
 *
 * 按下与松开都使用减速插值；按下 110ms，松开 260ms。
 */
public final class GlassPressAnimator {

    private static final WeakHashMap<GlassDrawable, ValueAnimator> RUNNING =
            new WeakHashMap<GlassDrawable, ValueAnimator>();

    private GlassPressAnimator() {}

    public static void run(final GlassDrawable drawable, boolean pressed) {
        if (drawable == null) return;
        // The entry is removed before cancel, so the cancelled animator's end callback finds no
        // matching entry.
        ValueAnimator prev = RUNNING.remove(drawable);
        if (prev != null) prev.cancel();
        float from = drawable.getPress();
        float to = pressed ? 1f : 0f;
        // The press value is already at the target, so there is nothing to animate.
        if (Math.abs(from - to) < 0.01f) return;
        ValueAnimator anim = ValueAnimator.ofFloat(from, to);
        anim.setDuration(pressed ? 110 : 260);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator v) {
                Float nv = (Float) v.getAnimatedValue();
                drawable.setPress(nv);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                // The entry is removed only if it still belongs to this animator, so a newer
                // animator for the same drawable is kept.
                if (RUNNING.get(drawable) == a) RUNNING.remove(drawable);
            }
        });
        RUNNING.put(drawable, anim);
        anim.start();
    }
}
