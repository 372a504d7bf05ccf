/*
 * Static entry into the album picker. config() returns one shared Config that holds the image
 * loader. from(context) returns a Builder that carries the selection limit and starts
 * AlbumActivity with the result callback. The Config lives for the whole process, so
 * setImageLoader affects every picker opened afterwards.
 */
package io.github.tellerel;

import android.content.Context;

import io.github.tellerel.interfaces.ImageLoader;
import io.github.tellerel.interfaces.ResultCallback;
import io.github.tellerel.ui.AlbumActivity;

/**
 * Entry point: config() once in Application.onCreate, then from(context)...start(callback) to
 * open the picker.
 */
public final class EasyAlbum {

    private static final Config CONFIG = new Config();

    private EasyAlbum() {
    }

    public static Config config() {
        return CONFIG;
    }

    public static Builder from(Context context) {
        return new Builder(context);
    }

    /**
     * Null until the app sets one; the picker then shows empty cells.
     */
    public static ImageLoader getImageLoader() {
        return CONFIG.imageLoader;
    }

    public static final class Config {
        private ImageLoader imageLoader;

        private Config() {
        }

        public Config setImageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }
    }

    public static final class Builder {
        private final Context context;
        /**
         * MAX_VALUE leaves picks uncapped; AlbumActivity refuses a new pick once the selection
         * reaches this size, so 0 or less blocks every pick.
         */
        private int selectedLimit = Integer.MAX_VALUE;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSelectedLimit(int selectedLimit) {
            this.selectedLimit = selectedLimit;
            return this;
        }

        public void start(ResultCallback callback) {
            // Overwrites any callback still stored from an earlier start whose screen has not
            // closed.
            AlbumActivity.start(context, selectedLimit, callback);
        }
    }
}
