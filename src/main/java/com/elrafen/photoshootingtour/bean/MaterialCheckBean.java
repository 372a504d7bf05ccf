package com.elrafen.photoshootingtour.bean;

/**
 * 物料码校验结果: only code and msg are read.
 */
public class MaterialCheckBean extends BaseBean {
}
