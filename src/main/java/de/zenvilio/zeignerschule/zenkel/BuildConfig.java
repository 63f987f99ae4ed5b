package de.zenvilio.zeignerschule.zenkel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "de.zenvilio.zeignerschule.zenkel.pupils";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Pupils";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.0-pupils";
}
