/*
 * Carries one datasource record in a get reply and defines its wire format. writeDocument emits
 * the type name followed by the configuration's own fields, and readDocument reads that name back
 * to pick the DatasourceType that decodes the rest, adding the id and version it is given.
 */
package io.siren.federate.connector.get;

import io.siren.federate.connector.actions.get.AbstractGetConfigResponse;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfiguration;
import io.siren.federate.connector.datasource.DatasourceType;

import java.io.IOException;

import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class GetDatasourceResponse extends AbstractGetConfigResponse<Datasource, DatasourceConfiguration> {
	
	protected GetDatasourceResponse(final boolean withPassword) {
		super(withPassword);
	}
	
	protected GetDatasourceResponse(final boolean withPassword, final String id, @Nullable final Datasource record) {
		super(withPassword, id, record);
	}
	
	public GetDatasourceResponse() {
		// The public constructors always pass false for withPassword; only subclasses, through the
		// protected ones, can choose true.
		this(false);
	}
	
	public GetDatasourceResponse(final String id, @Nullable final Datasource record) {
		this(false, id, record);
	}
	
	@Override
	protected final Datasource readDocument(final String id, final Long version, final StreamInput in) throws IOException {
		// The type name has to be read first, because it selects which configuration reader
		// consumes the remaining bytes.
		return new Datasource(id, DatasourceType.forName(in.readString()).readConfiguration(in), version);
	}
	
	@Override
	protected final void writeDocument(final Datasource source, final StreamOutput out) throws IOException {
		final DatasourceConfiguration conf = source.as(DatasourceConfiguration.class);
		out.writeString(conf.getType().getName());
		conf.writeTo(out);
	}
	
}
