package com.example.bbgamesdk_tw;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.example.bbgamesdk_tw";
  public static final String BUILD_TYPE = "debug";
}
