package io.siren.federate.connector.tables;

import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.core.Nullable;

/**
 * Builder for GetTableAction. It starts from an empty request, so setId and setResource are needed
 * before validation passes.
 */
public class GetTableRequestBuilder extends ActionRequestBuilder<GetTableRequest, GetTableResponse> {

    /**
     * Constructs a GetTableRequestBuilder.
     *
     * @param client The client for this action.
     */
    public GetTableRequestBuilder(final ElasticsearchClient client) {
        super(client, GetTableAction.INSTANCE, new GetTableRequest());
    }

    /**
     * Sets the connection id.
     *
     * @param id The connection id - mandatory.
     * @return This object, for easy chaining.
     */
    public GetTableRequestBuilder setId(final String id) {
        request.setId(id);
        return this;
    }

    /**
     * Sets the source catalog.
     *
     * <p>The null value is allowed.
     *
     * @param catalog The source catalog, or null.
     * @return This object, for easy chaining.
     */
    public GetTableRequestBuilder setCatalog(final @Nullable String catalog) {
        request.setCatalog(catalog);
        return this;
    }

    /**
     * Sets the source schema.
     *
     * <p>The null value is allowed.
     *
     * @param schema The source schema, or null.
     * @return This object, for easy chaining.
     */
    public GetTableRequestBuilder setSchema(final @Nullable String schema) {
        request.setSchema(schema);
        return this;
    }

    /**
     * Sets the resource.
     *
     * <p>The null value is allowed.
     *
     * @param table The source resource, or null.
     * @return This object, for easy chaining.
     */
    public GetTableRequestBuilder setResource(final @Nullable String table) {
        // Null is accepted here, but the request's validate() reports a missing resource.
        request.setResource(table);
        return this;
    }
}
