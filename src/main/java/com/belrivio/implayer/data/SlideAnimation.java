package com.belrivio.implayer.data;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a side panel in from the left (mode 0: shown at once) or out to the left (mode 1: gone
 * when the slide ends), so callers can tell the panel's state from its visibility.
 */
public class SlideAnimation extends Animation {

    private final boolean slideIn;
    private int width;

    public SlideAnimation(View view, int duration, int mode) {
        slideIn = mode == 0;
        setDuration(duration);
        if (slideIn) {
            view.setVisibility(View.VISIBLE);
        }
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!slideIn) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float hidden = slideIn ? 1 - interpolatedTime : interpolatedTime;
        t.getMatrix().setTranslate(-width * hidden, 0);
    }
}
