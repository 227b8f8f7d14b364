/*
 * A singleton that moves a view along translationY with one shared ObjectAnimator and passes its
 * progress and end to an AnimationListener. It also runs a separate looping rotation that shares
 * none of that state. animateTranslationY installs the listener and starts the animator.
 * updateListener turns each frame's animated fraction into onProgress, and animatorListener
 * reports state changes through onStateChange. Because listener, reverse and animator live on the
 * one instance, a new translation replaces the callbacks of the previous one.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public final class AnimationHelper {

    /**
     * 用于执行旋转、移动动画的工具类
     */
    private AnimationHelper() {
    }

    private static AnimationHelper sInstance;

    /**
     * The instance is created lazily on first call, and every caller then shares the same animator
     * and listener fields.
     */
    public static AnimationHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AnimationHelper();
        }
        return sInstance;
    }

    private final int duration = 1000;
    private AnimationListener listener = null;
    private boolean reverse = false;
    private ObjectAnimator animator;

    /**
     * listener and animator are shared fields. A translation still running is cancelled without
     * callbacks before the new one replaces the listener.
     */
    public void animateTranslationY(View view, float fromY, float toY,
                                    int duration, AnimationListener animationListener) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        listener = animationListener;
        // The property is set by name, so the view must accept translationY. The duration
        // argument, not the field, sets the length.
        animator = ObjectAnimator.ofFloat(view,
                "translationY",
                new float[]{fromY, toY});

        // With a null listener no callbacks are attached, so the animation runs silently.
        if (listener != null) {
            animator.addUpdateListener(updateListener);
            animator.addListener(animatorListener);
        }

        animator.setDuration(duration);
        animator.start();
    }

    ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator arg0) {
            // Reports the fraction as it is, or 1 minus it when the listener asks for reverse. A
            // fraction of 0.25 becomes 0.75, so reversed progress runs from 1 down to 0.
            if (listener != null) {
                float percent = arg0.getAnimatedFraction();
                if (listener.isReverse()) {
                    listener.onProgress(Math.abs(1.0f - percent));
                } else {
                    listener.onProgress(Math.abs(percent));
                }
            }
        }
    };

    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator arg0) {
            // A reverse flag left set by an earlier start is cleared here and reported as
            // onStateChange(false).
            if (reverse) {
                reverse = false;
                if (listener != null) {
                    listener.onStateChange(false);
                }
            }

            if (!arg0.isRunning()) {
                reverse = true;
            }
        }

        public void onAnimationRepeat(Animator arg0) {
        }

        // When a listener is set, the end is reported as onStateChange(true).
        public void onAnimationEnd(Animator arg0) {
            if (listener != null) {
                listener.onStateChange(true);
            }
            arg0.cancel();
        }

        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * 循环执行的旋转动画
     */
    public void startRotation(View view, long duration, boolean reverse) {
        // Math.random is in [0, 1), so the truncated value is 1 to 360 inclusive. With reverse,
        // the sweep goes from 0 up to that angle, so it covers only that many degrees rather than
        // a full turn.
        int random = (int) (Math.random() * 360 + 1);
        //以随机角度为终点，非反向时从终点加360度处开始旋转
        float fromDegrees = reverse ? 0.0f : (360.0f + random);
        float toDegrees = 0.0f + random;
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(duration);
        // Repeats without end at a linear rate, so each turn runs at constant speed;
        // SwipeCardActivity stops it with View.clearAnimation.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        animation.setStartTime(1000);
        view.startAnimation(animation);
    }

    //动画监听，用于配合扫描线或文本框作动画
    public static interface AnimationListener {
        public boolean isReverse();

        public void onStateChange(boolean end);

        public void onProgress(float progress);
    }
}
