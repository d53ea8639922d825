package net.solveza.termin3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.solveza.termin3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 153;
  public static final String VERSION_NAME = "1.1.3";
  public static final boolean CLEAR_SHARED_PREFS_ALWAYS = false;
  public static final String APPLICATION_NAME = "Termin3";
  public static final boolean PROD = true;
  public static final boolean DEVELOPER_MODE = false;
}
