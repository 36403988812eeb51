/*
 * Pairs a datasource id with its Configuration as a configuration document. It writes that
 * document as an object keyed by the configuration's type id, wrapping the configuration's own
 * fields. Equality and hashing use the id and the configuration together, and both methods are
 * final, so subclasses keep that contract.
 */
package io.siren.federate.connector.datasource;

import io.siren.federate.connector.config.AbstractConfigDocument;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

public class Datasource extends AbstractConfigDocument<Datasource,Configuration> {

  public Datasource(String id,Configuration configuration) {
    super(id,configuration);
  }
  
  @Override
  protected Datasource create(String id, Configuration properties) {
    return new Datasource(id, properties);
  }

  @Override
  protected Datasource self() {
    return this;
  }
  
  /**
   * Casts the stored configuration to the requested class; a mismatch throws ClassCastException,
   * so the caller must already know the type.
   */
  public <T extends Configuration> T getConfiguration(Class<T> configurationClass) {
    return configurationClass.cast(getProperties());
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    Configuration configuration = getProperties();
    // The type id becomes the single wrapper key, giving {id: {configuration fields}}, so a reader
    // can tell the type from the top-level key.
    builder.field(configuration.getType().getId());
    configuration.toXContent(builder, params);
    builder.endObject();
    return builder;
  }
  
  @Override
  public final boolean equals(Object other) {
      if (!(other instanceof Datasource)) {
          return false;
      }
      Datasource o = ((Datasource)other);
      return Objects.equals(getId(), o.getId()) && Objects.equals(getProperties(), o.getProperties());
  }

  @Override
  public final int hashCode() {
      return Objects.hash(getId(), getProperties());
  }
}
