/*
 * Builds a put-datasource request step by step and sends it to the elected master through
 * PutDatasourceAction.INSTANCE, because the builder extends MasterNodeOperationRequestBuilder. The
 * constructor creates one empty PutDatasourceRequest. Each setter writes one value into that same
 * request and returns the builder so calls can be chained. Calling a setter twice keeps only the
 * later value.
 */
package io.siren.federate.connector.datasource.put;

import java.util.Set;

import io.siren.federate.connector.service.SearchField;

import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;

public class PutDatasourceRequestBuilder extends MasterNodeOperationRequestBuilder<PutDatasourceRequest, PutDatasourceResponse, PutDatasourceRequestBuilder> {

    public PutDatasourceRequestBuilder(ElasticsearchClient client) {
        // Fields that no setter touches stay as the new PutDatasourceRequest built them.
        super(client, PutDatasourceAction.INSTANCE, new PutDatasourceRequest());
    }
    public PutDatasourceRequestBuilder setId(String id){
        request.setId(id);
        return this;
    }
    public PutDatasourceRequestBuilder setDatasourceId(String datasourceId){
        request.setDatasourceId(datasourceId);
        return this;
    }
    public PutDatasourceRequestBuilder setCatalog(String catalog){
        request.setCatalog(catalog);
        return this;
    }
    public PutDatasourceRequestBuilder setSchema(String schema){
        request.setSchema(schema);
        return this;
    }
    public PutDatasourceRequestBuilder setResourceId(String resourceId){
        request.setResourceId(resourceId);
        return this;
    }
    public PutDatasourceRequestBuilder setKeyFieldName(String keyFieldName){
        request.setKeyFieldName(keyFieldName);
        return this;
    }
    public PutDatasourceRequestBuilder setSearchFields(Set<SearchField> searchFields){
        request.setSearchFields(searchFields);
        return this;
    }
    /**
     * Cache TTL and size are passed as raw longs with no range check here, so zero or negative
     * values reach the request unchanged.
     */
    public PutDatasourceRequestBuilder setCacheTtl(long value){
        request.setCacheTtl(value);
        return this;
    }
    public PutDatasourceRequestBuilder setCacheSize(long value){
        request.setCacheSize(value);
        return this;
    }

}
