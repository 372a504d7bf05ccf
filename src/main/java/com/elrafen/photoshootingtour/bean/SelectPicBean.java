package com.elrafen.photoshootingtour.bean;

import android.net.Uri;

import com.donkingliang.imageselector.entry.Image;

/**
 * A photo of the workbench list and the select page. filePath is the absolute path in DIR_JPG;
 * addFlag tells SelectPicActivity what happened to it (1 = added, 2 = deleted).
 */
public class SelectPicBean extends Image {
    private String filePath;
    private boolean checked;
    private int addFlag;

    public SelectPicBean(String path, long time, String name, String mimeType, Uri uri) {
        super(path, time, name, mimeType, uri);
        filePath = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getAddFlag() {
        return addFlag;
    }

    public void setAddFlag(int addFlag) {
        this.addFlag = addFlag;
    }
}
