/*
 * Rotates Glide-loaded bitmaps by a fixed angle and returns the input untouched when the angle is
 * a whole number of turns. The same angle feeds the disk cache key, equals and hashCode. As a
 * result, Glide caches each angle's output apart and treats two instances with the same angle as
 * one transformation.
 */
package com.elrafen.photoshootingtour.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

/**
 * Glide transformation that rotates a picture by a fixed angle (the adapters pass 0).
 */
public class RotateTransformation extends BitmapTransformation {
    /**
     * Prefix of the disk cache key; with the angle appended, different angles never share a cached
     * result.
     */
    private static final String ID = "com.elrafen.photoshootingtour.util.RotateTransformation";

    private final float mRotateAngle;

    public RotateTransformation(Context context, float rotateAngle) {
        mRotateAngle = rotateAngle;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Any multiple of 360, e.g. 720 or -360, leaves the pixels as they are, so the source
        // bitmap is handed back with no copy.
        if (mRotateAngle % 360 == 0) {
            return toTransform;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(mRotateAngle);
        // The result takes the rotated bounds, so a 400x300 source turned by 90 comes back
        // 300x400; true asks for filtered resampling.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + mRotateAngle).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        // Uses the same float as hashCode, so equal instances always hash alike.
        return o instanceof RotateTransformation && ((RotateTransformation) o).mRotateAngle == mRotateAngle;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(mRotateAngle));
    }
}
