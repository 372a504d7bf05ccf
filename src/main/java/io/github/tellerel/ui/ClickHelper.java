package io.github.tellerel.ui;

import android.view.View;

public final class ClickHelper {

    private ClickHelper() {
    }

    /**
     * Lets callers pass a lambda that doesn't need the clicked view.
     */
    public static void listen(View view, Runnable onClick) {
        view.setOnClickListener(v -> onClick.run());
    }
}
