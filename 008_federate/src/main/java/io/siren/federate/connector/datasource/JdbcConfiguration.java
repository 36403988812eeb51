/*
 * Holds the connection settings of a JDBC datasource (driver, url, username, password, timezone
 * and extra driver properties) as an immutable value that only JdbcConfigurationBuilder can
 * create. Instances come from builder(), toBuilder(), fromMap for attribute maps, or readFrom for
 * the stream that writeTo produces, and each of these returns a builder whose build() call creates
 * the object. The password operations (encrypt, decrypt, merge) return either a rebuilt copy or
 * this same instance, because every field is final. validate passes each problem to a consumer
 * instead of throwing, while fromMap throws on unknown attributes or badly shaped properties.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.jdbc.AesCrypto;

public class JdbcConfiguration implements Configuration {
  /**
   * Written after the timezone by writeTo; readFrom reads the properties map only when the number
   * it reads is at least 2.
   */
  static final int SERIALIZATION_VERSION = 2;
  public static final String DEFAULT_TIMEZONE = "UTC";
  public static final String TYPE_KEY = "type";
  public static final String DRIVER_KEY = "driver";
  public static final String URL_KEY = "url";
  public static final String USERNAME_KEY = "username";
  public static final String PASSWORD_KEY = "password";
  public static final String TIMEZONE_KEY = "timezone";
  public static final String PROPERTIES_KEY = "properties";
  private final String driver;
  private final String url;
  private final String username;
  private final String password;
  private final String timezone;
  /**
   * Never null, because the constructor substitutes an empty map. A map handed to the builder is
   * kept by reference, not copied, and toBuilder passes the same map along.
   */
  private final Map<String, Object> properties;

  private JdbcConfiguration(final JdbcConfigurationBuilder configurationBuilder) {
    driver = configurationBuilder.driver;
    url = configurationBuilder.url;
    username = configurationBuilder.username;
    password = configurationBuilder.password;
    // Blank or null values become "UTC" here, so "  " is stored as "UTC" and a built instance
    // never holds a blank timezone.
    timezone = normalizeTimezone(configurationBuilder.timezone);
    if (configurationBuilder.properties == null) {
      properties = new HashMap<>();
    } else {
      properties = configurationBuilder.properties;
    }
  }

  private static String normalizeTimezone(final String tz) {
    return StringUtils.isBlank(tz) ? DEFAULT_TIMEZONE : tz;
  }

  public String getDriver() {
    return driver;
  }

  public String getUrl() {
    return url;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * return the timezone: if the configured value is null or empty returns the default timezone:
   * UTC
   */
  public String getTimezone() {
    if (StringUtils.isEmpty(timezone)) {
      return DEFAULT_TIMEZONE;
    }
    return timezone;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public int hashCode() {
    // Uses the same six values as equals. The timezone is already normalized, so the raw field and
    // getTimezone agree.
    return Objects.hash(driver, url, username, password, timezone, properties);
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof JdbcConfiguration otherInstance)) {
      return false;
    }
    // Timezones compare after normalization, so a configuration built with a blank timezone equals
    // one built with "UTC". Properties compare by map equality.
    return StringUtils.equals(this.getDriver(), otherInstance.getDriver())
        && StringUtils.equals(this.getUrl(), otherInstance.getUrl())
        && StringUtils.equals(this.getUsername(), otherInstance.getUsername())
        && StringUtils.equals(this.getPassword(), otherInstance.getPassword())
        && StringUtils.equals(this.getTimezone(), otherInstance.getTimezone())
        && Objects.equals(this.properties, ((JdbcConfiguration) other).properties);
  }

  /**
   * Returns a copy of this configuration with the password encrypted using
   * the provided secret key.
   *
   * @param secretKey the secret key used for encryption
   * @return a new instance of {@link JdbcConfiguration} with the encrypted password
   */
  public JdbcConfiguration withEncryptedPassword(final String secretKey) {
    return toBuilder()
        .setPassword(AesCrypto.encrypt(getPassword(), secretKey))
        .build();
  }

  /**
   * Returns a copy of this configuration with the password decrypted using
   * the provided secret key.
   * If the password is not encrypted, it returns this instance unchanged.
   *
   * @param secretKey the secret key used for decryption
   * @return a new instance of {@link JdbcConfiguration} with the decrypted password
   */
  public JdbcConfiguration withDecryptedPassword(final String secretKey) {
    // Only a password that starts with the AesCrypto prefix is decrypted; a null or plain password
    // returns this same instance.
    if (this.password != null && this.password.startsWith(AesCrypto.PREFIX_SEPARATED)) {
      return toBuilder()
          .setPassword(AesCrypto.decrypt(this.password, secretKey))
          .build();
    }
    return this;
  }

  @Override
  public JdbcConfiguration merge(Configuration existingConfig) {
    // Outcomes: null or "" takes the existing password, or becomes null when there is no existing
    // configuration. The clear signal becomes null. Any other value is kept.
    String newPassword = password;

    // An empty password counts as missing; a missing password keeps the existing one, if there is one.
    if (StringUtils.isEmpty(password)) {
      // An empty password is treated here as if none was given.
      newPassword = null;
    }

    // The private clear-password signal removes the password
    if (StringUtils.equals(password, "__SIREN_CLEAR_PASSWORD__")) {
      newPassword = null;
    } else if (newPassword == null && existingConfig != null) {
        // This cast requires existingConfig to be a JdbcConfiguration.
        newPassword = ((JdbcConfiguration) existingConfig).password;
    }

    // StringUtils.equals treats two nulls as equal, so a null password with no existing
    // configuration returns this. An empty password with no existing configuration differs from
    // null and yields a copy whose password is null. Example: password "" merged over an existing
    // password "abc" gives a copy holding "abc".
    return StringUtils.equals(newPassword, password) ? this : toBuilder().setPassword(newPassword).build();
  }

  /**
   * Returns true if the password in this configuration is encrypted,
   * otherwise false.
   */
  @Override
  public boolean isEncrypted() {
    return AesCrypto.isEncrypted(getPassword());
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    builder.field(TYPE_KEY, ConfigurationType.JDBC);
    builder.field(DRIVER_KEY, this.getDriver());
    builder.field(URL_KEY, this.getUrl());
    builder.field(USERNAME_KEY, this.getUsername());
    // The include_password parameter defaults to true; passing false leaves the password key out
    // entirely rather than writing null.
    if (params.paramAsBoolean("include_password", true)) {
      builder.field(PASSWORD_KEY, this.getPassword());
    }
    builder.field(TIMEZONE_KEY, this.getTimezone());
    builder.field(PROPERTIES_KEY, this.getProperties());
    builder.endObject();
    return builder;
  }

  @Override
  public ConfigurationType getType() {
    return ConfigurationType.JDBC;
  }

  @Override
  public void writeTo(final StreamOutput out) throws IOException {
    // The field order is the wire format and must match readFrom: five optional strings, the
    // version int, then the properties map.
    out.writeOptionalString(this.getDriver());
    out.writeOptionalString(this.getUrl());
    out.writeOptionalString(this.getUsername());
    out.writeOptionalString(this.getPassword());
    out.writeOptionalString(this.getTimezone());
    out.writeInt(SERIALIZATION_VERSION);
    out.writeGenericMap(this.getProperties());
  }

  @Override
  public void validate(final Consumer<String> errorConsumer) {
    // Every check runs and reports on its own, so one call can deliver several messages, and
    // nothing is thrown to the caller.
    if (StringUtils.isEmpty(driver)) {
      errorConsumer.accept("[jdbc.driver] is missing.");
    }
    if (StringUtils.isEmpty(url)) {
      errorConsumer.accept("[jdbc.url] is missing.");
    }
    // The constructor's normalization makes this true for every built instance, so the zone is
    // always parsed; "Europe/Paris" passes and "Mars/Base" is reported as invalid.
    if (!StringUtils.isEmpty(timezone)) {
      try {
        ZoneId.of(timezone);
      } catch (Exception e) {
        errorConsumer.accept("[jdbc.timezone] is invalid.");
      }
    }
    if (properties != null) {
      try {
        // The message of the IllegalArgumentException from validateProperties becomes the reported
        // error.
        JdbcConfiguration.validateProperties(properties);
      } catch (Exception e) {
        errorConsumer.accept(e.getMessage());
      }
    }
  }

  /**
   * The virtual index name is used as is.
   */
  @Override
  public String resolveAlias(final String virtualIndexName) {
    return virtualIndexName;
  }

  public JdbcConfigurationBuilder toBuilder() {
    return new JdbcConfigurationBuilder(this);
  }

  public static JdbcConfigurationBuilder builder() {
    return new JdbcConfigurationBuilder();
  }

  /**
   * Returns a builder rather than a configuration, so the caller calls build(). Fields are read in
   * exactly the order writeTo writes them.
   */
  public static JdbcConfigurationBuilder readFrom(final StreamInput in) throws IOException {
    final String driver = in.readOptionalString();
    final String url = in.readOptionalString();
    final String username = in.readOptionalString();
    final String password = in.readOptionalString();
    final String timezone = in.readOptionalString();
    int version = 1;
    // A stream that ends after the timezone makes readInt fail. The version then stays 1 and the
    // configuration gets an empty properties map.
    try {
      version = in.readInt();
    } catch (Exception e) {
      // incompatible version, pre version.
    }
    final Map<String, Object> properties;
    if (version >= 2) {
      properties = in.readGenericMap();
    } else {
      properties = new HashMap<>();
    }

    return JdbcConfiguration.builder()
        .setDriver(driver)
        .setUrl(url)
        .setUsername(username)
        .setPassword(password)
        .setTimezone(timezone)
        .setProperties(properties);
  }

  @SuppressWarnings("unchecked")
  static void validateProperties(final Object properties) {
    if (false == (properties instanceof Map)) {
      throw new IllegalArgumentException(String.format("[jdbc.properties] must be a map."));
    }
    final Map<String, Object> propertiesMap;
    try {
      propertiesMap = (Map<String, Object>) properties;
    } catch (Exception ex) {
      throw new IllegalArgumentException(String.format("[jdbc.properties] must be a map."));
    }
    for (final Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
      if (false == entry.getKey() instanceof String) {
        throw new IllegalArgumentException(
            String.format("[jdbc.properties] must contain only string keys."));
      }
      if (entry.getValue() instanceof Collection || entry.getValue() instanceof Map) {
        throw new IllegalArgumentException(String
            .format("[jdbc.properties.%s] does not contain an acceptable value.", entry.getKey()));
      }
    }
  }

  /**
   * Builds a JDBC configuration builder from a generic map of attributes.
   *
   * @param source the attributes to build the configuration from
   *
   * @return the configuration builder.
   */
  @SuppressWarnings("unchecked")
  public static JdbcConfigurationBuilder fromMap(final Map<String, Object> source) {
    // Null values are skipped, so their fields keep the builder defaults: null, which build later
    // turns into a UTC timezone and an empty properties map.
    final JdbcConfigurationBuilder builder = new JdbcConfigurationBuilder();
    source.forEach((jdbcKey, jdbcValue) -> {
      if (jdbcValue == null) {
        return;
      }
      // Scalar values are turned into strings, so a numeric username 42 becomes "42"; properties
      // keep their original map object.
      final String jdbcValueString = jdbcValue.toString();
      switch (jdbcKey) {
        case DRIVER_KEY:
          builder.setDriver(jdbcValueString);
          break;
        case URL_KEY:
          builder.setUrl(jdbcValueString);
          break;
        case USERNAME_KEY:
          builder.setUsername(jdbcValueString);
          break;
        case PASSWORD_KEY:
          builder.setPassword(jdbcValueString);
          break;
        case TIMEZONE_KEY:
          builder.setTimezone(jdbcValueString);
          break;
        case PROPERTIES_KEY:
          // Validation runs before the unchecked cast, so a non-map value fails with the "must be
          // a map" message instead of a ClassCastException.
          validateProperties(jdbcValue);
          builder.setProperties((Map<String, Object>) jdbcValue);
          break;
        // The type attribute is accepted and its value ignored; every key that toXContent writes
        // is therefore accepted here.
        case TYPE_KEY:
          break;
        default:
          // Any other key aborts the whole conversion, and the partly filled builder is discarded.
          throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", jdbcKey));
      }
    });
    return builder;
  }

  @Override
  public JdbcConfiguration decrypt(final String secretKey) {
    return this.withDecryptedPassword(secretKey);
  }

  @Override
  public JdbcConfiguration encrypt(final String secretKey) {
    return this.withEncryptedPassword(secretKey);
  }

  /**
   * Mutable and reusable: each build() creates a new configuration from the current field values,
   * and a properties map set here is shared with every configuration built from it.
   */
  public static class JdbcConfigurationBuilder {
    private String driver;
    private String url;
    private String username;
    private String password;
    private String timezone;
    private Map<String, Object> properties;

    private JdbcConfigurationBuilder() {

    }

    /**
     * Used by toBuilder. It copies through the getters, so the timezone copied is the normalized
     * one and the properties map is the same instance.
     */
    private JdbcConfigurationBuilder(final JdbcConfiguration jdbcConfiguration) {
      this.driver = jdbcConfiguration.getDriver();
      this.url = jdbcConfiguration.getUrl();
      this.username = jdbcConfiguration.getUsername();
      this.password = jdbcConfiguration.getPassword();
      this.timezone = jdbcConfiguration.getTimezone();
      this.properties = jdbcConfiguration.getProperties();
    }

    public JdbcConfigurationBuilder setDriver(final String driver) {
      this.driver = driver;
      return this;
    }

    public JdbcConfigurationBuilder setUrl(final String url) {
      this.url = url;
      return this;
    }

    public JdbcConfigurationBuilder setUsername(final String username) {
      this.username = username;
      return this;
    }

    public JdbcConfigurationBuilder setPassword(final String password) {
      this.password = password;
      return this;
    }

    public JdbcConfigurationBuilder setTimezone(final String timezone) {
      this.timezone = timezone;
      return this;
    }

    public JdbcConfigurationBuilder setProperties(final Map<String, Object> properties) {
      this.properties = properties;
      return this;
    }

    public JdbcConfiguration build() {
      return new JdbcConfiguration(this);
    }

  }

}
