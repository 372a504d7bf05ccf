package io.github.tellerel.interfaces;

import android.widget.ImageView;

import io.github.tellerel.MediaData;

/**
 * Loads a MediaData into an ImageView as a preview or thumbnail.
 */
public interface ImageLoader {
    void loadPreview(MediaData data, ImageView targetView, boolean animate);

    void loadThumbnail(MediaData data, ImageView targetView, boolean animate);
}
