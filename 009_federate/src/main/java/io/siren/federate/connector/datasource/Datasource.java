/*
 * Holds one stored datasource: its id, an optional version and a JDBC configuration. It renders
 * these as an object whose only field is the configuration under the jdbc key. Encrypting the
 * password changes the held configuration in place. Decrypting instead returns a new Datasource
 * built on a decrypted copy, which leaves this instance untouched when the password was encrypted.
 */
package io.siren.federate.connector.datasource;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

import io.siren.federate.connector.support.SecretCipher;

/**
 * A data source definition.
 */
public class Datasource implements ToXContentObject {

  /** <code>jdbc</code> key name */
  public static final String JDBC_KEY = "jdbc";

  private final String id;
  /**
   * Null means no version is known, for example for a definition that was never stored.
   */
  private final Long version;
  private final JdbcConfiguration jdbcConfiguration;

  public Datasource(String id, JdbcConfiguration jdbcConfiguration, @Nullable Long version) {
    this.id = id;
    this.version = version;
    // A null configuration fails here at once, so later calls can use it without null checks.
    this.jdbcConfiguration = Objects.requireNonNull(jdbcConfiguration);
  }

  /**
   * The map is the content under the jdbc key; unknown keys make JdbcConfiguration throw, so
   * construction fails.
   */
  public Datasource(String id, Map<String, Object> jdbcProperties, @Nullable Long version) {
    this(id, new JdbcConfiguration(jdbcProperties), version);
  }

  public Datasource(String id, JdbcConfiguration jdbcConfiguration) {
    this(id, jdbcConfiguration, null);
  }

  public String getId() {
    return id;
  }

  public Long getVersion() {
    return version;
  }

  public JdbcConfiguration getJdbcConfiguration() {
    return jdbcConfiguration;
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    // Id and version are not written; on read they come from the document's metadata instead of
    // its body.
    builder.startObject();
    builder.field(JDBC_KEY);
    jdbcConfiguration.toXContent(builder, params);
    builder.endObject();
    return builder;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, version, jdbcConfiguration.hashCode());
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof Datasource)) {
      return false;
    }
    Datasource otherInstance = (Datasource) other;

    return Objects.equals(getId(), otherInstance.getId())
            && Objects.equals(getVersion(), otherInstance.getVersion())
            && Objects.equals(getJdbcConfiguration(), otherInstance.getJdbcConfiguration());
  }

  /**
   * Encrypts only when this key cannot already decrypt the password, so a password that decrypts
   * with this key is left as is and a second call does not encrypt twice. Mutates this instance's
   * configuration and returns this for chaining.
   */
  public Datasource encryptPassword(String secretKey) {
    if (!canDecrypt(secretKey)) {
      final JdbcConfiguration jdbc = this.getJdbcConfiguration();
      jdbc.setPassword(SecretCipher.encrypt(jdbc.getPassword(), secretKey));
    }
    return this;
  }

  public boolean isPasswordEncrypted() {
    return this.getJdbcConfiguration().isPasswordEncrypted();
  }

  /**
   * True only when the password is marked as encrypted and decrypting it with the key throws
   * nothing; any exception is turned into false and the decrypted copy is discarded.
   */
  public boolean canDecrypt(String secretKey) {
    if (this.getJdbcConfiguration().isPasswordEncrypted()) {
      try {
        JdbcConfiguration.decrypt(this.getJdbcConfiguration(), secretKey);
      } catch (final Exception ex) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Keeps the id and version of the given datasource; the given instance and its configuration are
   * not modified.
   */
  public static Datasource decrypt(Datasource datasource, String secretKey) {
    final JdbcConfiguration jdbcConfiguration = JdbcConfiguration.decrypt(datasource.getJdbcConfiguration(), secretKey);
    return new Datasource(datasource.getId(), jdbcConfiguration, datasource.getVersion());
  }
}
