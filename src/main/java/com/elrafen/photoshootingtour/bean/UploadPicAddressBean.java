package com.elrafen.photoshootingtour.bean;

/**
 * 上传照片绑定信息的返回: only code and msg are read.
 */
public class UploadPicAddressBean extends BaseBean {
}
