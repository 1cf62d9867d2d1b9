package com.renroto.goosebumps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.renroto.goosebumps";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "storeGoogleplayAllAbisIronsource";
  public static final int VERSION_CODE = 444;
  public static final String VERSION_NAME = "1.1.2";
  // Fields from product flavor: store
  public static final String FLAVOR_env = "store";
  // Fields from product flavor: googleplay
  public static final String FLAVOR_marketplace = "googleplay";
  // Fields from product flavor: allAbis
  public static final String FLAVOR_abi = "allAbis";
  // Fields from product flavor: ironsource
  public static final String FLAVOR_ads = "ironsource";
}
