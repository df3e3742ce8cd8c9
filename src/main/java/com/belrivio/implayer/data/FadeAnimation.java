package com.belrivio.implayer.data;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a panel in (mode 0: shown at once) or out (mode 1: gone when the fade ends), so callers
 * can tell the panel's state from its visibility.
 */
public class FadeAnimation extends AlphaAnimation {

    public FadeAnimation(View view, int duration, int mode) {
        super(mode == 0 ? 0f : 1f, mode == 0 ? 1f : 0f);
        setDuration(duration);
        if (mode == 0) {
            view.setVisibility(View.VISIBLE);
        }
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mode != 0) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
