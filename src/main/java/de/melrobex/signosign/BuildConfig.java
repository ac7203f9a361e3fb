package de.melrobex.signosign;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.melrobex.signosign";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melrobexFlavour";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "1.1.87";
}
