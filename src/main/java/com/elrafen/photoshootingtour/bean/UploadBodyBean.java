/*
 * Request body for an upload: a directory path, photographer id and material number, plus a list
 * of ImagInfosDTO entries each giving an image URL and a size. All fields are plain values with
 * getters and setters and no checks.
 */
package com.elrafen.photoshootingtour.bean;

import java.util.List;

public class UploadBodyBean {

    private String directoryPath;
    private String photographerId;
    private String materialNum;
    /**
     * Holds the list reference as given; it stays null until setImagInfos is called.
     */
    private List<ImagInfosDTO> imagInfos;

    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getPhotographerId() {
        return photographerId;
    }

    public void setPhotographerId(String photographerId) {
        this.photographerId = photographerId;
    }

    public String getMaterialNum() {
        return materialNum;
    }

    public void setMaterialNum(String materialNum) {
        this.materialNum = materialNum;
    }

    public List<ImagInfosDTO> getImagInfos() {
        return imagInfos;
    }

    public void setImagInfos(List<ImagInfosDTO> imagInfos) {
        this.imagInfos = imagInfos;
    }

    public static class ImagInfosDTO {

        private String imagUrl;
        /**
         * A long, so sizes above Integer.MAX_VALUE fit.
         */
        private long size;

        public String getImagUrl() {
            return imagUrl;
        }

        public void setImagUrl(String imagUrl) {
            this.imagUrl = imagUrl;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
