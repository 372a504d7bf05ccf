package io.github.tellerel;

import android.content.ContentUris;
import android.net.Uri;

/**
 * One MediaStore row. Equal when the content URIs are equal (same collection and id).
 */
public final class MediaData {

    public final int mediaId;
    public final boolean isVideo;
    /**
     * Milliseconds; MediaStore keeps seconds.
     */
    public final long modifiedTime;
    private final String mimeType;
    private final Uri uri;

    public MediaData(Uri collection, int mediaId, String mimeType, long modifiedTime) {
        this.mediaId = mediaId;
        this.mimeType = mimeType;
        this.modifiedTime = modifiedTime;
        this.isVideo = mimeType != null && mimeType.startsWith("video/");
        this.uri = ContentUris.withAppendedId(collection, mediaId);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The URI previews load from. The content URI is readable on every API level the app
     * supports, so it is the same as getUri.
     */
    public Uri getProperUri() {
        return uri;
    }

    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaData)) return false;
        return uri.equals(((MediaData) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
