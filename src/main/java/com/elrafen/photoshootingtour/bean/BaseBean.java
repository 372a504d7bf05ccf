package com.elrafen.photoshootingtour.bean;

/**
 * Common frame of every server answer. The server reports errors in "code" (200 ok, 401 token
 * ended, 500 refused) with its reason in "msg".
 */
public class BaseBean {

    protected int code;
    protected String msg;
    protected Object error;
    protected Object success;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", error=" + error +
                ", success=" + success +
                '}';
    }
}
