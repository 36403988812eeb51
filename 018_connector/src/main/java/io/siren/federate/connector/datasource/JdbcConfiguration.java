/*
 * Holds the connection settings of a JDBC data source (driver, URL, credentials, timezone and
 * extra driver properties) as an immutable value built through the nested Builder. Values enter
 * from a parsed source map via fromMap or from the transport stream via readFrom, and leave
 * through toXContent and writeTo, whose field order readFrom mirrors. Before storage, merge fills
 * or clears the password against the existing record and encrypt replaces it with ciphertext.
 * decrypt reverses that only for passwords carrying the encrypted prefix. validate reports every
 * problem found to a consumer instead of stopping at the first.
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
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.util.SecretCrypto;

public class JdbcConfiguration
		implements DataSourceProperties {

	/**
	 * Written after the timezone by writeTo; readFrom reads the properties map only when the
	 * stream carries version 2 or higher.
	 */
	static final int VERSION = 2;
	/**
	 * Name of the toXContent parameter that controls whether the password is serialized; it
	 * defaults to true.
	 */
	public static final String INCLUDE_PASSWORD = "include_password";

	public static final String DEFAULT_TIMEZONE = "UTC";

	public static final String DRIVER = "driver";
	public static final String URL = "url";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TIMEZONE = "timezone";
	public static final String PROPERTIES = "properties";

	private final String driver;
	private final String url;
	private final String username;
	private final String password;
	private final String timezone;
	private final Map<String, Object> properties;

	private JdbcConfiguration(Builder builder) {
		this.driver = builder.driver;
		this.url = builder.url;
		this.username = builder.username;
		this.password = builder.password;
		// Blank timezones become UTC here, so the stored timezone is never null or empty after
		// construction.
		this.timezone = normalizeTimezone(builder.timezone);
		// A missing properties map becomes an empty one, so getProperties never returns null.
		if (builder.properties == null) {
			this.properties = new HashMap<>();
		} else {
			this.properties = builder.properties;
		}
	}

	private static String normalizeTimezone(String tz) {
		return StringUtils.isBlank(tz) ? DEFAULT_TIMEZONE : tz;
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
		return Objects.hash(this.driver, this.url, this.username, this.password, this.timezone, this.properties);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (other instanceof JdbcConfiguration == false) {
			return false;
		}
		JdbcConfiguration otherInstance = (JdbcConfiguration) other;
		// Passwords are compared as stored, so the same password in plain and encrypted form makes
		// two configurations unequal.
		return StringUtils.equals(this.getDriver(), otherInstance.getDriver()) &&
				StringUtils.equals(this.getUrl(), otherInstance.getUrl()) &&
				StringUtils.equals(this.getUsername(), otherInstance.getUsername()) &&
				StringUtils.equals(this.getPassword(), otherInstance.getPassword()) &&
				StringUtils.equals(this.getTimezone(), otherInstance.getTimezone())
				&& Objects.equals(this.properties, ((JdbcConfiguration) other).properties);
	}

	public JdbcConfiguration encrypt(String secretKey) {
		return toBuilder().setPassword(SecretCrypto.encrypt(this.getPassword(), secretKey)).build();
	}

	public JdbcConfiguration decrypt(String secretKey) {
		// Only passwords with the encrypted prefix are decrypted; a null or plain password returns
		// this instance unchanged.
		if (password == null || password.startsWith(SecretCrypto.ENCRYPTED_PREFIX) == false) {
			return this;
		}
		return toBuilder().setPassword(SecretCrypto.decrypt(this.password, secretKey)).build();
	}

	@Override
	public JdbcConfiguration merge(DataSourceProperties existingConfig) {
		// An empty submitted password is treated as absent and inherits the existing record's
		// password, while the clear marker forces null. For example, an empty password submitted
		// against a record holding a stored one yields the stored one, and the marker against the
		// same record yields no password. The existing properties must be a JdbcConfiguration, or
		// the cast fails.
		String newPassword = password;
		if (StringUtils.isEmpty(password)) {
			newPassword = null;
		}
		if (StringUtils.equals(password, "__SIREN_CLEAR_PASSWORD__")) {
			newPassword = null;
		} else if (newPassword == null && existingConfig != null) {
			newPassword = ((JdbcConfiguration) existingConfig).password;
		}

		// When the resolved password equals the submitted one, the instance is reused instead of
		// rebuilt.
		return StringUtils.equals(newPassword, password)
				? this
				: toBuilder().setPassword(newPassword).build();
	}

	@Override
	public boolean isEncrypted() {
		return SecretCrypto.isEncrypted(this.getPassword());
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		builder.startObject();
		builder.field(DRIVER, this.getDriver());
		builder.field(URL, this.getUrl());
		builder.field(USERNAME, this.getUsername());
		// Passing include_password=false leaves the password field out entirely.
		if (params.paramAsBoolean(INCLUDE_PASSWORD, true)) {
			builder.field(PASSWORD, this.getPassword());
		}
		builder.field(TIMEZONE, this.getTimezone());
		builder.field(PROPERTIES, this.getProperties());
		builder.endObject();
		return builder;
	}

	@Override
	public DataSourceType getType() {
		return DataSourceType.JDBC;
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeOptionalString(this.getDriver());
		out.writeOptionalString(this.getUrl());
		out.writeOptionalString(this.getUsername());
		out.writeOptionalString(this.getPassword());
		out.writeOptionalString(this.getTimezone());
		// The version sits between the optional strings and the map so readFrom can tell whether a
		// properties map follows.
		out.writeInt(VERSION);
		out.writeMap(this.getProperties());
	}

	@Override
	public void validate(Consumer<String> errorConsumer) {
		if (StringUtils.isEmpty(this.driver)) {
			errorConsumer.accept(String.format("[jdbc.%s] is missing.", JdbcConfiguration.DRIVER));
		}
		if (StringUtils.isEmpty(this.url)) {
			errorConsumer.accept(String.format("[jdbc.%s] is missing.", JdbcConfiguration.URL));
		}
		// Because the constructor defaults blank values to UTC, this check always runs; an unknown
		// zone id makes ZoneId.of throw.
		if (StringUtils.isEmpty(this.timezone) == false) {
			try {
				ZoneId.of(timezone);
			} catch (Exception e) {
				errorConsumer.accept(String.format("[jdbc.%s] is invalid.", JdbcConfiguration.TIMEZONE));
			}
		}
		// Property errors come from the exception message of validateProperties, so only the first
		// bad entry is reported.
		if (this.properties != null) {
			try {
				validateProperties(this.properties);
			} catch (Exception e) {
				errorConsumer.accept(e.getMessage());
			}
		}
	}

	public Builder toBuilder() {
		return new Builder(this);
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder readFrom(StreamInput in) throws IOException {
		String driver = in.readOptionalString();
		String url = in.readOptionalString();
		String username = in.readOptionalString();
		String password = in.readOptionalString();
		String timezone = in.readOptionalString();
		// Streams without a readable version int are treated as version 1 and get an empty
		// properties map.
		int version = 1;
		try {
			version = in.readInt();
		} catch (Exception ignored) {
			// No version on old records, assume version 1
		}
		Map<String, Object> properties;
		if (version >= 2) {
			properties = (Map<String, Object>) in.readMap();
		} else {
			properties = new HashMap<>();
		}
		// Returns an unbuilt Builder; callers must call build() to get the configuration.
		return builder()
				.setDriver(driver)
				.setUrl(url)
				.setUsername(username)
				.setPassword(password)
				.setTimezone(timezone)
				.setProperties(properties);
	}

	static void validateProperties(Object properties) {
		// Rejects anything that isn't a map, any non-string key, and any value that is a
		// collection or nested map. For example, a key hosts holding a list fails with
		// [jdbc.properties.hosts] does not contain an acceptable value.
		if (properties instanceof Map == false) {
			throw new IllegalArgumentException(String.format("[jdbc.%s] must be a map.", JdbcConfiguration.PROPERTIES));
		}
		Map<String, Object> propertiesMap;
		try {
			propertiesMap = (Map<String, Object>) properties;
		} catch (Exception ex) {
			throw new IllegalArgumentException(String.format("[jdbc.%s] must be a map.", JdbcConfiguration.PROPERTIES));
		}
		for (Map.Entry<?, ?> entry : propertiesMap.entrySet()) {
			if (entry.getKey() instanceof String == false) {
				throw new IllegalArgumentException(String.format("[jdbc.%s] must contain only string keys.", JdbcConfiguration.PROPERTIES));
			}
			if (entry.getValue() instanceof Collection || entry.getValue() instanceof Map) {
				throw new IllegalArgumentException(String.format("[jdbc.%s.%s] does not contain an acceptable value.", JdbcConfiguration.PROPERTIES, entry.getKey()));
			}
		}
	}

	public static Builder fromMap(Map<String, Object> source) {
		Builder builder = new Builder();
		source.forEach((jdbcKey, jdbcValue) -> {
			// Null values are skipped, leaving the builder field null; every other value is
			// converted with toString, so a numeric username becomes its string form.
			if (jdbcValue == null) {
				return;
			}
			String jdbcValueString = jdbcValue.toString();
			switch (jdbcKey) {
				case JdbcConfiguration.DRIVER:
					builder.setDriver(jdbcValueString);
					break;
				case JdbcConfiguration.URL:
					builder.setUrl(jdbcValueString);
					break;
				case JdbcConfiguration.USERNAME:
					builder.setUsername(jdbcValueString);
					break;
				case JdbcConfiguration.PASSWORD:
					builder.setPassword(jdbcValueString);
					break;
				case JdbcConfiguration.TIMEZONE:
					builder.setTimezone(jdbcValueString);
					break;
				case JdbcConfiguration.PROPERTIES:
					validateProperties(jdbcValue);
					builder.setProperties((Map<String, Object>) jdbcValue);
					break;
				// Any key other than the six constants rejects the whole map.
				default:
					throw new IllegalArgumentException(String.format("Unknown attribute: [%s].", jdbcKey));
			}
		});
		return builder;
	}

	public static String replaceDriversPath(String string, Settings settings) {
		String driversPathSetting = ConnectorSettings.JDBC_DRIVERS_PATH.get(settings);
		// Replaces every <jdbc-drivers> placeholder in the string with the configured drivers
		// path.
		return StringUtils.replace(string, "<jdbc-drivers>", driversPathSetting);
	}

	public static class Builder {

		private String driver;
		private String url;
		private String username;
		private String password;
		private String timezone;
		private Map<String, Object> properties;

		private Builder() {
		}

		/**
		 * Starts from the current values, including the already-defaulted timezone, and shares the
		 * same properties map object.
		 */
		private Builder(JdbcConfiguration jdbcConfiguration) {
			this.driver = jdbcConfiguration.getDriver();
			this.url = jdbcConfiguration.getUrl();
			this.username = jdbcConfiguration.getUsername();
			this.password = jdbcConfiguration.getPassword();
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
