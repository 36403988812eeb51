package io.siren.federate.connector.action.index.mappings;

import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builds and sends a field capabilities request on virtual indices to the connector.
 */
public class FieldCapabilitiesRequestBuilder {

    private final ElasticsearchClient client;
    private String[] fields = new String[0];
    private String[] indices = new String[0];

    public FieldCapabilitiesRequestBuilder(ElasticsearchClient client) {
        this.client = client;
    }

    public FieldCapabilitiesRequestBuilder setFields(String... fields) {
        this.fields = fields;
        return this;
    }

    public FieldCapabilitiesRequestBuilder setIndices(String... indices) {
        this.indices = indices;
        return this;
    }

    public void execute(ActionListener<IndexFieldCapsResponse> listener) {
        // The indices options are those a field capabilities request has by default.
        FieldCapabilitiesRequest2 request = new FieldCapabilitiesRequest2(indices, fields, new FieldCapabilitiesRequest().indicesOptions());
        client.execute(ConnectorFieldCapabilitiesAction.INSTANCE, request, listener);
    }
}
