/*
 * Fluent builder for a master-node GetIndexRequest sent as GetIndexAction.INSTANCE. The request
 * starts with a null id, which setIndexId replaces.
 */
package io.siren.federate.connector.index.get;

import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class GetIndexRequestBuilder extends MasterNodeOperationRequestBuilder<GetIndexRequest, GetIndexResponse, GetIndexRequestBuilder> {

    public GetIndexRequestBuilder(ElasticsearchClient client) {
        // The (String) cast makes null resolve to the constructor that takes a String.
        super(client, GetIndexAction.INSTANCE, new GetIndexRequest((String) null));
    }

    public GetIndexRequestBuilder setIndexId(String id){
        ((GetIndexRequest)request).setId(id);
        return this;
    }
}
