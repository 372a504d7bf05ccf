package io.github.tellerel;

import android.content.res.Resources;

public final class Utils {

    private Utils() {
    }

    /**
     * Uses the system density, so it needs no Context; rounds to the nearest pixel.
     */
    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
