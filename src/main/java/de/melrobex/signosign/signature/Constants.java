/*
 * Shared numeric constants: a product version, power-of-two flags for encryption and compression
 * type, pen width bounds, a pressure level count and time units.
 */
package de.melrobex.signosign.signature;

public class Constants {

  public static final int PRODUCT_VERSION = 10;

  public static final int SIG_NO_ENCRYPTION = 1;
  public static final int SIG_RSA1024_ENCRYPTION = 4;
  public static final int SIG_BLOWFISH_ENCRYPTION = 8;
  public static final int SIG_DEFAULT_COMPRESSION = 512;

  public final static float MINIMUM_PEN_WIDTH = 0.1f;
  public final static float MAXIMUM_PEN_WIDTH = 3f;

  public static final int PRESSURE_LEVELS = 7;

  /**
   * Time units are counted in milliseconds, so HOUR equals 60 times MINUTE.
   */
  public static final int MILLISECOND = 1;
  public static final int SECOND = 1000;
  public static final int MINUTE = 60000;
  public static final int HOUR = 3600000;
  public static final int DAY = 86400000;
}
