/*
 * Response holding one datasource by id, using the record base class for the id, a
 * password-inclusion flag and the optional Datasource. readRecord and writeRecord define the
 * record's wire form: created time, modified time, driver class name, then the configuration
 * written by DatasourceConfig. The public constructors always set the password flag to false; only
 * subclasses can pass true.
 */
package io.siren.federate.connector.get.action;

import io.siren.federate.connector.action.base.read.DatasourceRecordRequest;
import io.siren.federate.connector.datasource.ConfigurationFactory;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfig;

import java.io.IOException;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class GetDatasourceResponse
    extends DatasourceRecordRequest<Datasource, DatasourceConfig> {

  protected GetDatasourceResponse(
      boolean includePasswordParam, String id, @Nullable Datasource datasource) {
    super(includePasswordParam, id, datasource);
  }

  protected GetDatasourceResponse(boolean includePasswordParam, StreamInput in)
      throws IOException {
    super(includePasswordParam, in);
  }

  /**
   * Decodes with the password flag off; the flag must match the one used when writing, or the
   * stream is misread.
   */
  public GetDatasourceResponse(StreamInput in) throws IOException {
    this(false, in);
  }

  public GetDatasourceResponse(String id, @Nullable Datasource datasource) {
    this(false, id, datasource);
  }

  @Override
  protected final Datasource readRecord(String id, StreamInput in) throws IOException {
    // Reads fields in the order writeRecord writes them; the driver class name read third selects
    // the ConfigurationFactory that decodes the remaining bytes.
    return new Datasource(
        id,
        in.readZLong(),
        in.readZLong(),
        ConfigurationFactory.forType(in.readString()).read(in));
  }

  @Override
  protected final void writeRecord(Datasource datasource, StreamOutput out)
          throws IOException {
    // Requires the datasource to hold a DatasourceConfig component, because its driver class name
    // and its serialized form are written here.
    DatasourceConfig configuration = datasource.getComponent(DatasourceConfig.class);
    // The timestamps come from this response's own getters, not from the datasource argument, and
    // are written as zigzag-encoded longs.
    out.writeZLong(getCreated());
    out.writeZLong(getModified());
    out.writeString(configuration.getDriver().getDriverClassName());
    configuration.writeTo(out);
  }
}
