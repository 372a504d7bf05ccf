/*
 * Pairs an int handle for a picture with its thumbnail Bitmap; the object keeps a reference to the
 * Bitmap it is given, not a copy.
 */
package com.elrafen.photoshootingtour.bean;

import android.graphics.Bitmap;

/**
 * 图片句柄及其缩略图
 */
public class PictureData {

    private int handle;
    private Bitmap thumbnail;

    public PictureData(int handle, Bitmap thumbnail) {
        this.handle = handle;
        this.thumbnail = thumbnail;
    }

    public int getHandle() {
        return handle;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
