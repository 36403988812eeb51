/*
 * Mutable holder for a JDBC connection's driver, URL, username, password and timezone. It is
 * filled from a parsed jdbc map, from a stream or through chained setters, and it can be written
 * out as an object or to a stream. Whenever the timezone is null or empty it reads as UTC, and
 * equality, hashing and both writers use that resolved value. Decryption works on a copy, and
 * whether a password counts as encrypted is decided by SecretCipher.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.support.SecretCipher;

/**
 * The definition of a JDBC SQL configuration.
 */
public class JdbcConfiguration implements ToXContentObject {

  /**
   * Render parameter: when false, toXContent leaves out the password field; when absent, the
   * password is written.
   */
  public static final String INCLUDE_PASSWORD_PARAM = "include_password";

  public static final String DEFAULT_TIMEZONE = "UTC";

  public static final String DRIVER_KEY = "driver";
  public static final String URL_KEY = "url";
  public static final String USERNAME_KEY = "username";
  public static final String PASSWORD_KEY = "password";
  public static final String TIMEZONE_KEY = "timezone";

  private String driver;
  private String url;
  private String username;
  private String password;
  /**
   * Starts as UTC, but a map, stream or setter can set it to null or empty; getTimezone covers
   * that case.
   */
  private String timezone = DEFAULT_TIMEZONE;

  public JdbcConfiguration() {}

  /**
   * Each non-null value is stored through toString, so a number becomes its text. Null values are
   * skipped and leave the field's default. Any other key throws IllegalArgumentException, which
   * fails the whole map.
   */
  public JdbcConfiguration(Map<String, Object> source) {
    source.forEach((jdbcKey, jdbcValue) -> {
      if (jdbcValue == null) {
        return;
      }

      String jdbcValueString = jdbcValue.toString();

      switch (jdbcKey) {
        case DRIVER_KEY:
          setDriver(jdbcValueString);
          break;
        case URL_KEY:
          setUrl(jdbcValueString);
          break;
        case USERNAME_KEY:
          setUsername(jdbcValueString);
          break;
        case PASSWORD_KEY:
          setPassword(jdbcValueString);
          break;
        case TIMEZONE_KEY:
          setTimezone(jdbcValueString);
          break;
        default:
          throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", jdbcKey));
      }
    });
  }

  public String getDriver() {
    return driver;
  }

  public JdbcConfiguration setDriver(String driver) {
    this.driver = driver;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public JdbcConfiguration setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getUsername() {
    return username;
  }

  public JdbcConfiguration setUsername(String username) {
    this.username = username;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public JdbcConfiguration setPassword(String password) {
    this.password = password;
    return this;
  }

  public String getTimezone() {
    // Example: a timezone set to null or "" returns UTC.
    if (StringUtils.isEmpty(timezone)) {
      return DEFAULT_TIMEZONE;
    }
    return timezone;
  }

  public JdbcConfiguration setTimezone(String timezone) {
    this.timezone = timezone;
    return this;
  }

  @Override
  public int hashCode() {
    // Uses getTimezone, so a null timezone and an explicit UTC one hash alike, matching equals.
    return Objects.hash(driver, url, username, password, getTimezone());
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof JdbcConfiguration)) {
      return false;
    }
    JdbcConfiguration otherInstance = (JdbcConfiguration) other;

    return StringUtils.equals(getDriver(), otherInstance.getDriver())
            && StringUtils.equals(getUrl(), otherInstance.getUrl())
            && StringUtils.equals(getUsername(), otherInstance.getUsername())
            && StringUtils.equals(getPassword(), otherInstance.getPassword())
            && StringUtils.equals(getTimezone(), otherInstance.getTimezone());
  }

  /**
   * A null password is passed straight to SecretCipher.isEncrypted.
   */
  public boolean isPasswordEncrypted() {
    return SecretCipher.isEncrypted(this.getPassword());
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    builder.field(DRIVER_KEY, getDriver());
    builder.field(URL_KEY, getUrl());
    builder.field(USERNAME_KEY, getUsername());
    if (params.paramAsBoolean(INCLUDE_PASSWORD_PARAM, true)) {
      builder.field(PASSWORD_KEY, getPassword());
    }
    builder.field(TIMEZONE_KEY, getTimezone());
    builder.endObject();
    return builder;
  }

  /**
   * Must read the fields in exactly the order writeTo writes them (driver, url, username,
   * password, timezone); each may be null.
   */
  public void readFrom(StreamInput in) throws IOException {
    setDriver(in.readOptionalString());
    setUrl(in.readOptionalString());
    setUsername(in.readOptionalString());
    setPassword(in.readOptionalString());
    setTimezone(in.readOptionalString());
  }

  /**
   * Writes the resolved timezone, so a null timezone is read back as UTC.
   */
  public void writeTo(StreamOutput out) throws IOException {
    out.writeOptionalString(getDriver());
    out.writeOptionalString(getUrl());
    out.writeOptionalString(getUsername());
    out.writeOptionalString(getPassword());
    out.writeOptionalString(getTimezone());
  }

  /**
   * Copies all five string fields into a new instance, with the timezone in its resolved form.
   */
  public static JdbcConfiguration copy(JdbcConfiguration source) {
    final JdbcConfiguration target = new JdbcConfiguration();

    target.setDriver(source.getDriver());
    target.setUrl(source.getUrl());
    target.setUsername(source.getUsername());
    target.setPassword(source.getPassword());
    target.setTimezone(source.getTimezone());

    return target;
  }

  /**
   * Returns a decrypted copy only when the password starts with SecretCipher.PREFIX; otherwise it
   * returns the same instance, not a copy. Exceptions from SecretCipher.decrypt are not caught
   * here, and Datasource.canDecrypt relies on that.
   */
  public static JdbcConfiguration decrypt(JdbcConfiguration encrypted, String base64key) {
    if (encrypted.getPassword() != null && encrypted.getPassword().startsWith(SecretCipher.PREFIX)) {
      final JdbcConfiguration decrypted = JdbcConfiguration.copy(encrypted);
      decrypted.setPassword(SecretCipher.decrypt(encrypted.getPassword(), base64key));
      return decrypted;
    }
    // encrypted does not have encrypted password
    return encrypted;
  }

  /**
   * Replaces every <jdbc-drivers> token in the connection string with the drivers path setting; a
   * string without the token is returned unchanged.
   */
  public static String resolveDriverPath(String connectionString, Settings settings) {
    final String driversPathSetting = ConnectorSettings.PATH_DRIVERS_SETTING.get(settings);
    return StringUtils.replace(connectionString, "<jdbc-drivers>", driversPathSetting);
  }
}
