/*
 * JSON body of the login request, which Gson writes under the field names phonenumber and
 * password.
 */
package com.elrafen.photoshootingtour.bean;

/**
 * 登录请求体
 */
public class LoginRequestBody {

    private String phonenumber;
    private String password;

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
