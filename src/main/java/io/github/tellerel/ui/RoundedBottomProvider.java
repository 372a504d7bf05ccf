package io.github.tellerel.ui;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounds only the bottom corners: the rounded rect starts one radius above the view, so its top
 * corners fall outside the clip.
 */
public class RoundedBottomProvider extends ViewOutlineProvider {

    private final int radius;

    public RoundedBottomProvider(int radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, -radius, view.getWidth(), view.getHeight(), radius);
    }
}
