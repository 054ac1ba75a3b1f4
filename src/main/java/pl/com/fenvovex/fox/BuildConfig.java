package pl.com.fenvovex.fox;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "pl.com.fenvovex.fox";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1451;
  public static final String VERSION_NAME = "0.0.145";
}
