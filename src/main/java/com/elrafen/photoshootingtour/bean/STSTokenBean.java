/*
 * Gson-read answer granting temporary storage credentials: key id, key secret and security token,
 * their expiry time, and the folder prefix that uploads go under.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * STS临时密钥及上传目录
 */
public class STSTokenBean extends BaseBean {

    /**
     * Null when the JSON has no "data" object, so callers must check it before reading the
     * credentials.
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public static class DataDTO {

        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        // ISO-8601 in UTC, e.g. "2026-12-17T21:00:00Z".
        private String expiration;
        // Object key prefix for this material code, ending with "/".
        private String directoryPath;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        /**
         * Kept as the raw string, so parsing and time-zone handling are left to the reader.
         */
        public String getExpiration() {
            return expiration;
        }

        public String getDirectoryPath() {
            return directoryPath;
        }
    }
}
