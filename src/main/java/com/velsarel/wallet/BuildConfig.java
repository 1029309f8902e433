package com.velsarel.wallet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velsarel.wallet";
  public static final String BUILD_TYPE = "release";
  public static final String VELSAREL_API = "https://wallet-api.example";
  public static final String RIDE_API = "https://rides.example";
  public static final String RATES_API = "https://exampay.example";
  public static final int VERSION_CODE = 46;
  public static final String VERSION_NAME = "1.0";
}
