package io.github.tellerel.interfaces;

import io.github.tellerel.AlbumResult;

/**
 * Called on the main thread when the user confirms the selection; not called on back.
 */
public interface ResultCallback {
    void onResult(AlbumResult result);
}
