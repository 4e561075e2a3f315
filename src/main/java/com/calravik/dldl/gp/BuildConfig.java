package com.calravik.dldl.gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calravik.dldl.gp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "empty";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.3.2";
}
