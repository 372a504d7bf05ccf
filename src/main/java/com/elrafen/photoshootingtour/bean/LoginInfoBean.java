/*
 * Gson-read login answer: BaseBean's code and msg, plus the user id, user name and access token
 * under data.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * 登录返回数据
 */
public class LoginInfoBean extends BaseBean {

    /**
     * Null when the JSON lacks "data", because Gson leaves absent fields unset.
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public static class DataDTO {

        private String userId;
        private String userName;
        // Named as the server sends it.
        private String access_token;

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getAccess_token() {
            return access_token;
        }
    }
}
