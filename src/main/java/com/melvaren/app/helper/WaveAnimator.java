/*
 * Runs a looping ripple over a list of views: each grows from minScale to maxScale while fading
 * from opaque to clear. start builds one infinitely repeating animator per view, delays each by
 * delay times its index and plays them together in one AnimatorSet; stop cancels that set. The
 * setters only affect the next start.
 */
package com.melvaren.app.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：水波纹动画: 各个view依次由minScale放大到maxScale并淡出, 循环播放
 */
public class WaveAnimator {

    private final List<View> views;
    /**
     * Duration of one cycle in milliseconds.
     */
    private long duration = 1000;
    /**
     * Offset between views, e.g. a delay of 300 with three views starts them at 0, 300 and 600 ms.
     */
    private long delay;
    private float maxScale = 1.5f;
    private float minScale = 1.0f;
    private AnimatorSet animatorSet;

    public WaveAnimator(List<View> views) {
        this.views = views;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void start() {
        // Cancels any running set first, so calling start twice does not run two ripples on the
        // same views.
        stop();
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(views.get(i),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, minScale, maxScale),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, minScale, maxScale),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
            animator.setDuration(duration);
            // The start delay applies once; later repeats follow right after each cycle, so the
            // offsets between views persist.
            animator.setStartDelay(delay * i);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animators.add(animator);
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.start();
    }

    public void stop() {
        if (animatorSet != null) {
            // The set never ends on its own because its children repeat forever, so cancel is the
            // only way to stop it.
            animatorSet.cancel();
            animatorSet = null;
        }
    }
}
