package com.mellevel.yafa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mellevel.yafa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "myket";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
  // Field from product flavor: myket
  public static final String MARKET_APPLICATION_ID = "ir.mservices.market";
  public static final String MARKET_PAYMENT_INTENT_ID = "ir.mservices.market";
}
