/*
 * Holds the settings for connecting to a database over JDBC: driver, URL, user name, password,
 * time zone and extra driver properties. Each instance is fixed once built, and is made through
 * the nested Builder. fromMap and readFrom return a Builder, so callers must still call build().
 * Every password operation (encrypt, decrypt, merge with a stored configuration) goes through
 * toBuilder and returns a new copy, or this when nothing changes. writeTo and readFrom share one
 * field order, with a version int between the strings and the property map. validate hands each
 * problem to a consumer instead of throwing.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.time.ZoneId;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.search3.Encryption;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Class containing the connection details that would be used to connect
 * to Database server via jdbc.
 */
public class JdbcConfiguration implements Configuration {

    /**
     * writeTo writes this after the five strings. readFrom reads the property map only when the
     * version it reads is at least 2.
     */
    static final int SERIALIZATION_VERSION = 2;

    public static final String DEFAULT_TIMEZONE = "UTC";
    /**
     * These key names serve both toXContent output and fromMap input, and fromMap rejects any
     * other key.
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
     * This is never null after construction. It holds the builder's map itself, so later changes
     * to that map show through here.
     */
    private final Map<String, Object> properties;

    private JdbcConfiguration(Builder builder) {
        this.driver = builder.driver;
        this.url = builder.url;
        this.username = builder.username;
        this.password = builder.password;
        // A null, empty or whitespace-only time zone becomes "UTC" here, so the stored value is
        // never blank. For example, setTimezone(" ") yields "UTC".
        this.timezone = normalizeTimezone(builder.timezone);
        if (builder.properties == null) {
            this.properties = new HashMap<>();
        } else {
            this.properties = builder.properties;
        }
    }

    private static String normalizeTimezone(String tz) {
        return StringUtils.isBlank(tz) ? "UTC" : tz;
    }

    public String getDriver() {
        return this.driver;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getTimezone() {
        if (StringUtils.isEmpty(timezone)) {
            return DEFAULT_TIMEZONE;
        }
        return timezone;
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }

    @Override
    public int hashCode() {
        // hashCode uses the raw fields while equals goes through the getters. They agree because
        // the constructor has already normalized the time zone, and the other getters return their
        // fields unchanged.
        return Objects.hash(
                this.driver,
                this.url,
                this.username,
                this.password,
                this.timezone,
                this.properties
        );
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof JdbcConfiguration)) {
            return false;
        }

        JdbcConfiguration otherInstance = (JdbcConfiguration)other;
        // StringUtils.equals treats two nulls as equal, so two configurations that both lack a
        // username or password compare equal on that field.
        return StringUtils.equals(getDriver(), otherInstance.getDriver())
                && StringUtils.equals(getUrl(), otherInstance.getUrl())
                && StringUtils.equals(getUsername(), otherInstance.getUsername())
                && StringUtils.equals(getPassword(), otherInstance.getPassword())
                && StringUtils.equals(getTimezone(), otherInstance.getTimezone())
                && Objects.equals(this.properties, ((JdbcConfiguration)other).properties);
    }

    /**
     * Returns a copy whose password is the Encryption.encrypt result, and leaves this instance
     * unchanged. encode reaches this method.
     */
    public JdbcConfiguration encryptPassword(String secretKey) {
        return toBuilder()
                .setPassword(Encryption.encrypt(getPassword(), secretKey))
                .build();
    }

    /**
     * @return JdbcConfiguration instance with decrypted password attribute, if it's property was encrypted.
     * If it wasn't encrypted, returns current JdbcConfiguration instance.
     */
    public JdbcConfiguration decryptPassword(String secretKey) {
        // Only passwords that carry Encryption.ENCRYPTED_PREFIX are decrypted. A plain or null
        // password, or a second call on an already decrypted copy, returns this.
        if (this.password != null && this.password.startsWith(Encryption.ENCRYPTED_PREFIX)) {
            return toBuilder()
                    .setPassword(Encryption.decrypt(this.password, secretKey))
                    .build();
        } else {
            return this;
        }
    }

    /**
     * Fills a missing password from the existing configuration, if any.
     * The clear-password marker removes the password instead.
     */
    @Override
    public JdbcConfiguration mergeExistingPassword(Configuration existingConfig) {

        // Outcomes: the clear marker gives null, and null or an empty string inherits the
        // existing password. Any other value is kept.
        String newPassword = this.password;
        // Normalizing empty passwords
        if (StringUtils.isEmpty(this.password)) {
            newPassword = null;
        }
        // Situation for passwords declared to be empty
        if (StringUtils.equals(this.password, "__SIREN_CLEAR_PASSWORD__")) {
            newPassword = null;
            // Using password from existing config
        } else if (newPassword == null && existingConfig != null) {
            // The cast requires the existing configuration to be a JdbcConfiguration; any other
            // Configuration type fails with ClassCastException.
            newPassword = ((JdbcConfiguration) existingConfig).password;
        }

        // Returns this when the outcome equals the current password. For example, "secret" stays
        // "secret" and this is returned, while "" with an existing "abc" becomes "abc" in a new
        // copy.
        return StringUtils.equals(newPassword, this.password)
                ? this : this.toBuilder().setPassword(newPassword).build();

    }

    /**
     * @return whether password is encrypted
     */
    @Override
    public boolean isAvailable() {
        return Encryption.isEncrypted(getPassword());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        {
            builder.field(DRIVER_KEY, getDriver());
            builder.field(URL_KEY, getUrl());
            builder.field(USERNAME_KEY, getUsername());
            // The password is written unless the caller passes include_password=false in the
            // params.
            if (params.paramAsBoolean("include_password", true)) {
                builder.field(PASSWORD_KEY, getPassword());
            }
            builder.field(TIMEZONE_KEY, getTimezone());
            builder.field(PROPERTIES_KEY, getProperties());
        }
        builder.endObject();
        return builder;
    }

    @Override
    public ConfigurationType getConfigurationType() {
        return ConfigurationType.JDBC;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // This order is the wire format: five optional strings, then the version int, then the
        // property map. readFrom must read the fields in exactly this order.
        out.writeOptionalString(getDriver());
        out.writeOptionalString(getUrl());
        out.writeOptionalString(getUsername());
        out.writeOptionalString(getPassword());
        out.writeOptionalString(getTimezone());
        out.writeInt(JdbcConfiguration.SERIALIZATION_VERSION);
        out.writeMap(getProperties());
    }

    @Override
    public void validate(Consumer<String> errorConsumer) {
        // Each check reports its own message instead of throwing, so a single call can report a
        // missing driver, a missing URL and a bad time zone together.
        if (StringUtils.isEmpty(driver)) {
            errorConsumer.accept("[jdbc.driver] is missing.");
        }
        if (StringUtils.isEmpty(url)) {
            errorConsumer.accept("[jdbc.url] is missing.");
        }
        if (!StringUtils.isEmpty(timezone)) {
            try {
                // ZoneId.of throws for IDs it does not recognise, such as "Mars/Base". Region IDs
                // like "Europe/Paris" and offsets like "+02:00" pass.
                ZoneId.of(timezone);
            } catch (Exception e) {
                errorConsumer.accept("[jdbc.timezone] is invalid.");
            }
        }
        if (properties != null) {
            try {
                validateProperties(properties);
            } catch (Exception e) {
                errorConsumer.accept(e.getMessage());
            }
        }
    }

    @Override
    public String resolveAlias(String virtualIndexName) {
        return virtualIndexName;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a Builder, so the caller must call build(); the blank time zone rule is applied at
     * that point.
     */
    public static Builder readFrom(StreamInput in) throws IOException {
        String driver = in.readOptionalString();
        String url = in.readOptionalString();
        String username = in.readOptionalString();
        String password = in.readOptionalString();
        String timezone = in.readOptionalString();
        int version = 1;
        try {
            version = in.readInt();
        } catch(Exception e) {
            // Streams written with serialization version 1 carry no version int, so reading it fails
        }

        Map<String, Object> properties;
        // A version 1 stream ends after the strings, so its properties start empty.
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
                .setProperties(properties)
                ;
    }

    static void validateProperties(Object properties) {
        // Takes any Object because fromMap passes raw parsed values. A non-map value, such as a
        // string, is rejected before the cast.
        if (!(properties instanceof Map)) {
            throw new IllegalArgumentException(String.format("[jdbc.properties] must be a map."));
        }
        Map<String, Object> propertiesMap;
        try {
            propertiesMap = (Map<String, Object>) properties;
        } catch (Exception ex) {
            throw new IllegalArgumentException(String.format("[jdbc.properties] must be a map."));
        }
        // Keys must be strings and values must not be collections or maps. For example, {"ssl":
        // true} passes, while {"hosts": ["a", "b"]} fails with "[jdbc.properties.hosts] does not
        // contain an acceptable value.". The first bad entry ends the check.
        for (Map.Entry<?, ?> entry : propertiesMap.entrySet()) {
            if (!(entry.getKey() instanceof String)) {
                throw new IllegalArgumentException(String.format("[jdbc.properties] must contain only string keys."));
            }
            if (entry.getValue() instanceof Collection || entry.getValue() instanceof Map) {
                throw new IllegalArgumentException(
                    String.format("[jdbc.properties.%s] does not contain an acceptable value.", entry.getKey())
                );
            }
        }
    }
    public static Builder fromMap(Map<String, Object> source) {
        JdbcConfiguration.Builder builder = JdbcConfiguration.builder();

        // Null values are skipped, which leaves the builder's field unset. Other values go through
        // toString, so a numeric username 42 becomes "42".
        source.forEach((jdbcKey, jdbcValue) -> {
            if (jdbcValue == null) return;
            String jdbcValueString = jdbcValue.toString();

            switch (jdbcKey) {
                case JdbcConfiguration.DRIVER_KEY:
                    builder.setDriver(jdbcValueString);
                    break;
                case JdbcConfiguration.URL_KEY:
                    builder.setUrl(jdbcValueString);
                    break;
                case JdbcConfiguration.USERNAME_KEY:
                    builder.setUsername(jdbcValueString);
                    break;
                case JdbcConfiguration.PASSWORD_KEY:
                    builder.setPassword(jdbcValueString);
                    break;
                case JdbcConfiguration.TIMEZONE_KEY:
                    builder.setTimezone(jdbcValueString);
                    break;
                case JdbcConfiguration.PROPERTIES_KEY:
                    validateProperties(jdbcValue);
                    // Properties keep the original map object after validation rather than being
                    // turned into a string.
                    builder.setProperties((Map<String, Object>) jdbcValue);
                    break;
                default:
                    // An unknown key throws out of forEach, so no builder is returned at all.
                    throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", jdbcKey));

            }
        });

        return builder;
    }

    public static String replaceDriverPath(String string, Settings settings) {
        String driversPathSetting = ConnectorSettings.JDBC_DRIVERS_PATH.get(settings);
        // Replaces every occurrence of the literal <jdbc-drivers> with the configured drivers
        // path. For example, "<jdbc-drivers>/pg.jar" with the path "/opt/drivers" gives
        // "/opt/drivers/pg.jar".
        return StringUtils.replace(string, "<jdbc-drivers>", driversPathSetting);
    }

    @Override
    public Object authenticate(String secretKey) {
        // Authentication here is only password decryption, returning a decrypted copy or this.
        return decryptPassword(secretKey);
    }

    @Override
    public Object encode(String secretKey) { return encryptPassword(secretKey); }


    public static class Builder {

        private String driver;
        private String url;
        private String username;
        private String password;
        private String timezone;
        private Map<String, Object> properties;

        private Builder() {
        }

        private Builder(JdbcConfiguration jdbcConfiguration) {
            this.driver = jdbcConfiguration.getDriver();
            this.url = jdbcConfiguration.getUrl();
            this.username = jdbcConfiguration.getUsername();
            this.password = jdbcConfiguration.getPassword();
            // Copies the already normalized time zone and the same properties map object, so a
            // toBuilder result shares that map with its source.
            this.timezone = jdbcConfiguration.getTimezone();
            this.properties = jdbcConfiguration.getProperties();
        }

        public Builder setDriver(String driver) {
            this.driver = driver;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setTimezone(String timezone) {
            this.timezone = timezone;
            return this;
        }

        public Builder setProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        public JdbcConfiguration build() {
            return new JdbcConfiguration(this);
        }
    }

}
