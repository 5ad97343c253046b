/*
 * Custom RelativeLayout whose show and hide each set the visibility and, when asked, first start a
 * vertical slide. The slide's offsets are measured in the view's own heights, so the panel moves
 * from one full height below its place into position, or back out again.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that slides down out of view and back up into it.
 */
public class AnimatingRelativeLayout extends RelativeLayout {

    /**
     * Slide length in milliseconds, shared by both directions.
     */
    private static final long DURATION = 300;

    public AnimatingRelativeLayout(Context context) {
        super(context);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * The no-argument form always animates; hide has no such shortcut.
     */
    public void show() {
        show(true);
    }

    public void show(boolean animate) {
        if (animate) {
            startAnimation(slide(1.0f, 0.0f));
        }
        // The visibility changes at once, while the slide started above plays on the view.
        setVisibility(VISIBLE);
    }

    public void hide(boolean animate) {
        if (animate) {
            startAnimation(slide(0.0f, 1.0f));
        }
        // GONE also frees the layout space the panel took.
        setVisibility(GONE);
    }

    /**
     * Offsets are fractions of this view's own height, e.g. 1.0f to 0.0f starts one full height
     * below the resting place and ends at it, over 300 ms.
     */
    private Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }
}
