/*
 * Gson-read user-info answer: BaseBean's code and msg, plus data with the user id, user name,
 * nickname and phone number.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * 用户信息
 */
public class UserInfoBean extends BaseBean {

    /**
     * Null when the JSON has no "data" object, so check it before reading the user fields.
     */
    private DataDTO data;

    public DataDTO getData() {
        return data;
    }

    public static class DataDTO {

        private String userId;
        private String userName;
        private String nickName;
        private String phonenumber;

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getNickName() {
            return nickName;
        }

        public String getPhonenumber() {
            return phonenumber;
        }
    }
}
