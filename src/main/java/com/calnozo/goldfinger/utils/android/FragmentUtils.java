/*
 * Holds a global switch for fragment animation and builds an Animator that never runs and reports
 * no duration.
 */
package com.calnozo.goldfinger.utils.android;

import android.animation.Animator;
import android.animation.TimeInterpolator;

public class FragmentUtils {

    /**
     * Public mutable static, shared by every caller in the process; defaults to true.
     */
    public static boolean enableFragmentAnimation = true;

    // Animator that does nothing and reports a zero duration and delay.
    public static Animator getZeroLengthAnimator() {
        Animator animator = new Animator() {
            @Override
            public long getDuration() {
                return 0L;
            }

            @Override
            public long getStartDelay() {
                return 0L;
            }

            @Override
            public boolean isRunning() {
                return false;
            }

            @Override
            public Animator setDuration(long duration) {
                // Returns null rather than this animator, so calls on the result of setDuration
                // cannot be chained.
                return null;
            }

            @Override
            public void setInterpolator(TimeInterpolator interpolator) {}

            @Override
            public void setStartDelay(long startDelay) {}
        };
        animator.setDuration(0L);
        return animator;
    }
}
