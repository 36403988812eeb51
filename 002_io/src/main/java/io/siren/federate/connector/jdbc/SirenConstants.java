/*
 * Shared constants: an internal index name and type, the UTC zone, and date-time patterns with
 * formatters built from them.
 */
package io.siren.federate.connector.jdbc;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class SirenConstants {

  public static final String INTERNAL_INDEX = "_SIREN_INTERNAL";
  public static final String META_TYPE = "meta";
  
  public static final ZoneId UTC_ZONE = ZoneId.of("UTC");
  
  public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
  public static final String ISO_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  /**
   * An Elasticsearch date format with two alternatives separated by ||, not a java.time pattern.
   */
  public static final String EPOCH_DATE_PATTERN = "strict_date||epoch_millis";
  public static final String DATE_PATTERN = "yyyy-MM-dd";
  
  /**
   * The attached UTC zone lets this formatter print an Instant, which the zoneless formatter below
   * cannot.
   */
  public static final DateTimeFormatter DATETIME_FORMATTER_UTC = DateTimeFormatter.ofPattern(DATETIME_PATTERN).withZone(UTC_ZONE);
  
  public static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern(DATETIME_PATTERN);
  
  /**
   * Prints only the millisecond part, e.g. 12:00:00.045 gives 045.
   */
  public static final DateTimeFormatter MILLIS_FORMATTER = DateTimeFormatter.ofPattern("SSS");
}
