// Stand-in for ImageSelector's entry.Image (not served here): one picture by file path and/or content URI.
package com.donkingliang.imageselector.entry;

import android.net.Uri;

/**
 * Compared by identity, as its callers need. Time, name and MIME type are taken but read by no
 * caller, so they are not kept.
 */
public class Image {
    private final String path;
    private final Uri uri;

    public Image(String path, long time, String name, String mimeType, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }
}
