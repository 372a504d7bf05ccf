/*
 * Response for a version-update query: BaseBean's code, msg, error and success fields plus one
 * DataDTO describing a release. The DataDTO holds twelve String fields, among them version
 * numbers, client type, package name and URL, upgrade type, prompt, release time and a
 * description. toString prints the base fields and embeds DataDTO's own toString, which quotes
 * every value.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * 获取版本更新数据
 */
public class VersionUpdateBean extends BaseBean {


    /**
     * Null until set; toString then prints "data=null".
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public void setData(DataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "VersionUpdateBean{" +
                "data=" + data +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", error=" + error +
                ", success=" + success +
                '}';
    }

    /**
     * Every field is a String, including versionNum, versionStart, versionStop and releaseTime, so
     * any numeric or time comparison on them needs parsing first.
     */
    public static class DataDTO {

        private String versionId;
        private String versionNum;
        private String clientType;
        private String packageUrl;
        private String packageName;
        private String qrOssUrl;
        private String upgradType;
        private String releaseTime;
        private String upgradPrompt;
        private String versionStart;
        private String versionStop;
        private String versionDescribe;

        public String getVersionId() {
            return versionId;
        }

        public void setVersionId(String versionId) {
            this.versionId = versionId;
        }

        public String getVersionNum() {
            return versionNum;
        }

        public void setVersionNum(String versionNum) {
            this.versionNum = versionNum;
        }

        public String getClientType() {
            return clientType;
        }

        public void setClientType(String clientType) {
            this.clientType = clientType;
        }

        public String getPackageUrl() {
            return packageUrl;
        }

        public void setPackageUrl(String packageUrl) {
            this.packageUrl = packageUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getQrOssUrl() {
            return qrOssUrl;
        }

        public void setQrOssUrl(String qrOssUrl) {
            this.qrOssUrl = qrOssUrl;
        }

        public String getUpgradType() {
            return upgradType;
        }

        public void setUpgradType(String upgradType) {
            this.upgradType = upgradType;
        }

        public String getReleaseTime() {
            return releaseTime;
        }

        public void setReleaseTime(String releaseTime) {
            this.releaseTime = releaseTime;
        }

        public String getUpgradPrompt() {
            return upgradPrompt;
        }

        public void setUpgradPrompt(String upgradPrompt) {
            this.upgradPrompt = upgradPrompt;
        }

        public String getVersionStart() {
            return versionStart;
        }

        public void setVersionStart(String versionStart) {
            this.versionStart = versionStart;
        }

        public String getVersionStop() {
            return versionStop;
        }

        public void setVersionStop(String versionStop) {
            this.versionStop = versionStop;
        }

        public String getVersionDescribe() {
            return versionDescribe;
        }

        public void setVersionDescribe(String versionDescribe) {
            this.versionDescribe = versionDescribe;
        }

        /**
         * Each value is wrapped in single quotes, so a null field prints as 'null' and an empty
         * one as '', which tells the two apart in output.
         */
        @Override
        public String toString() {
            return "DataDTO{" +
                    "versionId='" + versionId + '\'' +
                    ", versionNum='" + versionNum + '\'' +
                    ", clientType='" + clientType + '\'' +
                    ", packageUrl='" + packageUrl + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", qrOssUrl='" + qrOssUrl + '\'' +
                    ", upgradType='" + upgradType + '\'' +
                    ", releaseTime='" + releaseTime + '\'' +
                    ", upgradPrompt='" + upgradPrompt + '\'' +
                    ", versionStart='" + versionStart + '\'' +
                    ", versionStop='" + versionStop + '\'' +
                    ", versionDescribe='" + versionDescribe + '\'' +
                    '}';
        }
    }
}
