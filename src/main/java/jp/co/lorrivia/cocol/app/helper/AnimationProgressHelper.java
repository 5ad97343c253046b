/*
 * Static helper that animates a view's layout width from 0 to a share of a given width over half a
 * second. The width is rewritten on every animation frame.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grows a lifetime bar from empty to its share of the full width.
 */
public class AnimationProgressHelper {

    private static final long DURATION = 500;

    /**
     * rate is a percent of width, at most 100. A rate of 0 or below (an expired message) gives an
     * empty bar.
     */
    public static void setAnimation(final View view, int rate, int width) {
        // Multiplies before dividing so the integer division keeps precision; e.g. width 400 and
        // rate 25 give 100, rate 150 is capped to 400, and rate -5 gives 0.
        int target = rate > 0 ? width * Math.min(rate, 100) / 100 : 0;
        ValueAnimator animator = ValueAnimator.ofInt(0, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Each frame writes the animated width back into the layout params so the view is
                // laid out again.
                lp.width = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    private AnimationProgressHelper() {}
}
