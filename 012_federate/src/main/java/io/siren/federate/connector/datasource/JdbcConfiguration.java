/*
 * Holds the settings of a JDBC datasource: driver class, URL, username, password, timezone and a
 * map of extra driver properties. Instances come only from Builder, whether built from scratch,
 * parsed from a source map by fromMap, read from a stream by read, or copied by toBuilder. Every
 * operation that changes the password returns a new instance. Passwords are encrypted and
 * decrypted through AesGcmValues, merged with a stored one on update by retainPassword, and
 * optionally left out of XContent output. writeTo and read share a binary layout whose version
 * number tells whether the properties map follows.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.n.AesGcmValues;
import io.siren.federate.connector.settings.ConnectorSettings;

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
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentBuilder;

public class JdbcConfiguration implements DatasourceConfiguration {

    /**
     * Written by writeTo between the strings and the properties map; read takes any version of 2
     * or more to mean that a properties map follows.
     */
    static final int VERSION = 2;

    /**
     * Request param read by toXContent; only an explicit false leaves the password out.
     */
    public static final String INCLUDE_PASSWORD_PARAM = "include_password";

    public static final String DEFAULT_TIMEZONE = "UTC";

    /**
     * Keys shared by fromMap, toXContent and the validation messages, which prefix them with the
     * type id, e.g. "[jdbc.url] is missing.".
     */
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
     * Never null once constructed, because the constructor substitutes an empty map.
     */
    private final Map<String, Object> properties;

    private JdbcConfiguration(final Builder builder) {
        this.driver = builder.driver;
        this.url = builder.url;
        this.username = builder.username;
        this.password = builder.password;
        // A null, empty or whitespace-only timezone is stored as "UTC", so every built instance
        // has a non-blank timezone.
        this.timezone = normalizeTimezone(builder.timezone);
        if (builder.properties == null) {
            this.properties = new HashMap<>();
        } else {
            // The caller's map is kept as is, not copied, so later changes to it show through this
            // instance and through any copy made by toBuilder.
            this.properties = builder.properties;
        }
    }

    private static String normalizeTimezone(String tz) {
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
        return Objects.hash(driver, url, username, password, timezone, properties);
    }

    /**
     * Equality covers all six fields including the password, so the encrypted and plain forms of
     * the same settings are not equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof JdbcConfiguration)) {
            return false;
        }

        final JdbcConfiguration otherInstance = (JdbcConfiguration) other;

        return StringUtils.equals(this.getDriver(), otherInstance.getDriver()) &&
                StringUtils.equals(this.getUrl(), otherInstance.getUrl()) &&
                StringUtils.equals(this.getUsername(), otherInstance.getUsername()) &&
                StringUtils.equals(this.getPassword(), otherInstance.getPassword()) &&
                StringUtils.equals(this.getTimezone(), otherInstance.getTimezone()) &&
                Objects.equals(properties, ((JdbcConfiguration) other).properties);
    }

    /**
     * Copies every other field and replaces the password with the AesGcmValues encryption of the
     * current one under secretKey.
     */
    public JdbcConfiguration encryptPassword(final String secretKey) {
        return this.toBuilder()
                .setPassword(AesGcmValues.encrypt(this.getPassword(), secretKey))
                .build();
    }

    public JdbcConfiguration decryptPassword(final String secretKey) {
        // Only a password that starts with AesGcmValues.PREFIX is decrypted; a null or unprefixed
        // password returns this unchanged.
        if (this.password != null && this.password.startsWith(AesGcmValues.PREFIX)) {
            return this.toBuilder()
                    .setPassword(AesGcmValues.decrypt(this.password, secretKey))
                    .build();
        }
        return this;
    }

    /**
     * Resolves the password on update. The clear marker yields no password. Null or an empty
     * string keeps existingConfig's password. Any other value is kept. existingConfig must be a
     * JdbcConfiguration or the cast throws. Returns this when the password does not change.
     */
    @Override
    public JdbcConfiguration retainPassword(final DatasourceConfiguration existingConfig) {
        String newPassword = this.password;
        // An empty password is treated like a missing one, so it falls back to the existing
        // password below.
        if (StringUtils.isEmpty(this.password)) {
            newPassword = null;
        }

        if (StringUtils.equals(this.password, "__SIREN_CLEAR_PASSWORD__")) {
            newPassword = null;
        } else if (newPassword == null && existingConfig != null) {
            newPassword = ((JdbcConfiguration) existingConfig).password;
        }
        // Example: password "" with an existing password "s" yields a new instance holding "s";
        // password "x" stays "x" and returns this; the clear marker always yields a new instance
        // with a null password.
        return StringUtils.equals(newPassword, this.password) ? this : this.toBuilder().setPassword(newPassword).build();
    }

    @Override
    public boolean isEncrypted() {
        return AesGcmValues.isEncrypted(getPassword());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field(DRIVER_KEY, this.getDriver());
        builder.field(URL_KEY, this.getUrl());
        builder.field(USERNAME_KEY, this.getUsername());
        // The password is written unless the include_password param is false
        if (params.paramAsBoolean(INCLUDE_PASSWORD_PARAM, true)) {
            builder.field(PASSWORD_KEY, this.getPassword());
        }
        builder.field(TIMEZONE_KEY, this.getTimezone());
        builder.field(PROPERTIES_KEY, getProperties());
        builder.endObject();
        return builder;
    }

    @Override
    public DatasourceType getType() {
        return DatasourceType.JDBC;
    }

    /**
     * Layout is five optional strings, the version int, then the map; read depends on this exact
     * order, so reordering breaks reading.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(this.getDriver());
        out.writeOptionalString(this.getUrl());
        out.writeOptionalString(this.getUsername());
        out.writeOptionalString(this.getPassword());
        out.writeOptionalString(this.getTimezone());
        out.writeInt(VERSION);
        out.writeMap(this.getProperties());
    }

    /**
     * Each check runs on its own, so one call can report several errors; an empty driver plus
     * timezone "Nowhere/Zone" gives "[jdbc.driver] is missing." and "[jdbc.timezone] is invalid.".
     * Any exception from validateProperties is reported by its message.
     */
    @Override
    public void validate(final Consumer<String> errorConsumer) {
        if (StringUtils.isEmpty(this.driver)) {
            errorConsumer.accept("[" + DatasourceType.JDBC.getId() + "." + DRIVER_KEY + "] is missing.");
        }
        if (StringUtils.isEmpty(this.url)) {
            errorConsumer.accept("[" + DatasourceType.JDBC.getId() + "." + URL_KEY + "] is missing.");
        }
        if (!StringUtils.isEmpty(this.timezone)) {
            try {
                ZoneId.of(this.timezone);
            } catch (Exception ex) {
                errorConsumer.accept("[" + DatasourceType.JDBC.getId() + "." + TIMEZONE_KEY + "] is invalid.");
            }
        }
        if (this.properties != null) {
            try {
                validateProperties(this.properties);
            } catch (Exception ex) {
                errorConsumer.accept(ex.getMessage());
            }
        }
    }

    /**
     * The copy shares this instance's properties map and takes the timezone through getTimezone,
     * so it is already normalized.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder, so the caller still has to call build, as
     * DatasourceType.readConfiguration does.
     */
    public static Builder read(final StreamInput in) throws IOException {
        final String driver = in.readOptionalString();
        final String url = in.readOptionalString();
        final String username = in.readOptionalString();
        final String password = in.readOptionalString();
        final String timezone = in.readOptionalString();
        // Version 1 is assumed when no int follows the five strings, since readInt then throws and
        // this default stays.
        int version = VERSION - 1;
        try {
            version = in.readInt();
        } catch (Exception ex) {
            // streams without a version number are read as version 1
        }
        Map<String, Object> properties;
        // Version 1 streams carry no properties, so an empty map is used.
        if (version >= 2) {
            properties = in.readMap();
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

    /**
     * Throws IllegalArgumentException unless properties is a Map whose keys are all strings and
     * whose values are neither collections nor maps; scalar and null values pass. For example
     * {"ssl": true} passes, while {"hosts": ["a", "b"]} fails with "[jdbc.properties.hosts] does
     * not contain an acceptable value.". Checking stops at the first bad entry in iteration order.
     */
    @SuppressWarnings("unchecked")
    static void validateProperties(final Object properties) {
        Map<String, Object> propertiesMap;
        if (!(properties instanceof Map)) {
            throw new IllegalArgumentException("[" + DatasourceType.JDBC.getId() + "." + PROPERTIES_KEY + "] must be a map.");
        }
        try {
            propertiesMap = (Map<String, Object>) properties;
        } catch (Exception ex) {
            throw new IllegalArgumentException("[" + DatasourceType.JDBC.getId() + "." + PROPERTIES_KEY + "] must be a map.");
        }
        for (Map.Entry<?, ?> entry : propertiesMap.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException("[" + DatasourceType.JDBC.getId() + "." + PROPERTIES_KEY + "] must contain only string keys.");
            }
            if (entry.getValue() instanceof Collection || entry.getValue() instanceof Map) {
                throw new IllegalArgumentException("[" + DatasourceType.JDBC.getId() + "." + PROPERTIES_KEY + "." + entry.getKey()
                    + "] does not contain an acceptable value.");
            }
        }
    }

    public static Builder fromMap(final Map<String, Object> source) {
        final Builder builder = builder();
        // Entries are applied in the map's iteration order; the first unknown key throws
        // IllegalArgumentException out of forEach, and a null key makes the switch throw
        // NullPointerException.
        source.forEach((jdbcKey, jdbcValue) -> {
            // Null values are skipped and leave that field unset, so an explicit null and an
            // absent key give the same result.
            if (jdbcValue == null) {
                return;
            }
            // Non-string values are stored as their toString text, so a username given as the
            // number 42 becomes "42".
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
                    // The value is checked before the unchecked cast, and the map is then stored
                    // without copying.
                    validateProperties(jdbcValue);
                    builder.setProperties((Map<String, Object>) jdbcValue);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown attribute: [" + jdbcKey + "].");
            }
        });
        return builder;
    }

    /**
     * Replaces every "<jdbc-drivers>" token with the drivers path setting, e.g.
     * "<jdbc-drivers>/x.jar" with a setting of "/opt/drivers" gives "/opt/drivers/x.jar"; a null
     * input yields null, as StringUtils.replace does.
     */
    public static String resolveDriverPath(final String string, final Settings settings) {
        final String driversPathSetting = ConnectorSettings.driversPathSetting.get(settings);
        return StringUtils.replace(string, "<jdbc-drivers>", driversPathSetting);
    }

    /**
     * Interface entry points that return the decrypted or encrypted copy, typed as Object.
     */
    @Override
    public Object decrypt(final String secretKey) {
        return this.decryptPassword(secretKey);
    }

    @Override
    public Object encrypt(final String secretKey) {
        return this.encryptPassword(secretKey);
    }

    /**
     * Setters accept any value, including null; build only applies the timezone and properties
     * defaults, and checks are left to validate.
     */
    public static class Builder {

        private String driver;
        private String url;
        private String username;
        private String password;
        private String timezone;
        private Map<String, Object> properties;

        private Builder() {

        }

        private Builder(final JdbcConfiguration jdbcConfiguration) {
            this.driver = jdbcConfiguration.getDriver();
            this.url = jdbcConfiguration.getUrl();
            this.username = jdbcConfiguration.getUsername();
            this.password = jdbcConfiguration.getPassword();
            this.timezone = jdbcConfiguration.getTimezone();
            this.properties = jdbcConfiguration.getProperties();
        }

        public Builder setDriver(final String driver) {
            this.driver = driver;
            return this;
        }

        public Builder setUrl(final String url) {
            this.url = url;
            return this;
        }

        public Builder setUsername(final String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(final String password) {
            this.password = password;
            return this;
        }

        public Builder setTimezone(final String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder setProperties(final Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Each call yields a new instance, but all of them share the builder's properties map.
         */
        public JdbcConfiguration build() {
            return new JdbcConfiguration(this);
        }
    }

}
