package io.siren.federate.connector.ingestion.search;

import io.siren.federate.connector.search.SearchRequestBuilderBase;

import org.elasticsearch.action.Action;
import org.elasticsearch.client.internal.ElasticsearchClient;

/**
 * Builder class for {@link SearchIngestionRequest}.
 */
public class SearchIngestionRequestBuilder extends
        SearchRequestBuilderBase<SearchIngestionRequestBuilder, SearchIngestionRequest, SearchIngestionResponse> {

    /**
     * The builder starts from an empty request with no status set.
     */
    public SearchIngestionRequestBuilder(ElasticsearchClient client,
                                         Action<SearchIngestionRequest, SearchIngestionResponse, SearchIngestionRequestBuilder> action) {
        super(client, action, new SearchIngestionRequest());
    }

    @Override
    public SearchIngestionRequestBuilder self() {
        return this;
    }
    /**
     * Initializes a flag to get the status.
     *
     * @param status if false the request result will not contains the job status
     * @return request builder
     */
    public SearchIngestionRequestBuilder setStatus(Boolean status){
        // null is accepted and is read by the request as false.
        request.setStatus(status);
        return this;
    }

}
