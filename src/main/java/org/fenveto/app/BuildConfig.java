package org.fenveto.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.fenveto.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "2.2.36";
  public static final String API_BASE_URL = "https://app-backend.example";
  public static final String CLERK_KEY = "pk_live_PLACEHOLDER";
}
