// Stand-in for ExoPlayer's PlayerView (minified names as the app calls them); draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * The child views declared inside it in XML are its controller, shown and hidden together; it also owns a SubtitleView,
 * which is not part of the controller.
 */
public class PlayerView extends FrameLayout {

    // ExoPlayer's default controller timeout.
    private static final int CONTROLLER_SHOW_TIMEOUT_MS = 5000;

    private final SubtitleView subtitleView;
    private final Runnable hideAction = this::v;
    private boolean useController = true;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Nothing is drawn, so the view needs nothing from the player. */
    public void setPlayer(Player player) {
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) {
            v();
        }
    }

    /** showController: only while useController is on; hides again after the timeout. */
    public void F() {
        if (useController) {
            setControllerVisibility(View.VISIBLE);
            removeCallbacks(hideAction);
            postDelayed(hideAction, CONTROLLER_SHOW_TIMEOUT_MS);
        }
    }

    /** hideController. */
    public void v() {
        removeCallbacks(hideAction);
        setControllerVisibility(View.GONE);
    }

    /** isControllerVisible. */
    public boolean w() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != subtitleView && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Nothing is drawn, so there is nothing to resize. */
    public void setResizeMode(int resizeMode) {
    }

    public SubtitleView getSubtitleView() {
        return subtitleView;
    }

    private void setControllerVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != subtitleView) {
                child.setVisibility(visibility);
            }
        }
    }
}
