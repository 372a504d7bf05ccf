package com.elrafen.photoshootingtour;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrafen.photoshootingtour";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.0.2.5";
  public static final int VERSION_CODE = 1;
  public static final String domain = "https://photo.service.example/";
  public static final String bucket = "photo-prod-standard-bucket";
  public static final String material_domain = "https://material.example";
}
