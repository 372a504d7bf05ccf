/*
 * Plugs Glide into the album library as its image loader. Previews load the library's proper URI,
 * scaled to fit the view with CENTER_INSIDE and kept out of both the disk and memory caches.
 * Thumbnails load the plain URI with Glide's default caching.
 */
package com.elrafen.photoshootingtour;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import io.github.tellerel.MediaData;
import io.github.tellerel.interfaces.ImageLoader;

public class GlideImageLoader implements ImageLoader {

    int count = 0;

    @Override
    public void loadPreview(MediaData mediaData, ImageView imageView, boolean isOrigin) {
        // With isOrigin set, the image is always decoded as a bitmap, so a GIF shows only one
        // still frame.
        if (isOrigin) {
            Glide.with(imageView).asBitmap().load(mediaData.getProperUri())
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imageView);
        } else {
            // Otherwise a GIF gets an animated GIF request, and any other media is decoded as a
            // drawable.
            if (mediaData.isGif()) {
                Glide.with(imageView).asGif().load(mediaData.getProperUri())
                        .downsample(DownsampleStrategy.CENTER_INSIDE)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageView);
            } else {
                Glide.with(imageView).asDrawable().load(mediaData.getProperUri())
                        .downsample(DownsampleStrategy.CENTER_INSIDE)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imageView);
            }
        }
    }

    @Override
    public void loadThumbnail(MediaData mediaData, ImageView imageView, boolean isOrigin) {
        if (isOrigin) {
            // Thumbnails use getUri rather than getProperUri and leave Glide's caches on, so list
            // cells can reuse what was decoded before.
            Glide.with(imageView).asBitmap().load(mediaData.getUri()).into(imageView);
        } else {
            if (mediaData.isGif()) {
                Glide.with(imageView).asGif().load(mediaData.getUri()).into(imageView);
            } else {
                Glide.with(imageView).asDrawable().load(mediaData.getUri()).into(imageView);
            }
        }
    }
}
