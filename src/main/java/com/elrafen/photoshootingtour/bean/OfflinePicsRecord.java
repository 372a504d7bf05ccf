/*
 * Pairs a picture's URI, kept as a string, with a material code; both are given to the constructor
 * and can be replaced through setters.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * 离线图片记录
 */
public class OfflinePicsRecord {

    private String uriString;
    private String materialCode;

    public OfflinePicsRecord(String uriString, String materialCode) {
        this.uriString = uriString;
        this.materialCode = materialCode;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public String getMaterialCode() {
        return materialCode;
    }

    public void setMaterialCode(String materialCode) {
        this.materialCode = materialCode;
    }
}
