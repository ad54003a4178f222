package com.bs3001.korean;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.bs3001.korean";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.1.0-rc89";
  public static final int VERSION_CODE = 11089;
  public static final String BSKOREAN_WORD_DB_API_BASE_URL = "https://wordstore.example/dictionary-mobile";
  public static final String BSKOREAN_PUBLIC_PRACTICE_API_BASE_URL = "";
}
