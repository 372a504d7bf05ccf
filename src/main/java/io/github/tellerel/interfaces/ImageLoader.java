/*
 * Declares how a MediaData item is loaded into an ImageView, as a preview or thumbnail.
 */
package io.github.tellerel.interfaces;

import android.widget.ImageView;

import io.github.tellerel.MediaData;

public interface ImageLoader {
    void loadPreview(MediaData data, ImageView targetView, boolean isOrigin);

    void loadThumbnail(MediaData data, ImageView targetView, boolean isOrigin);
}
