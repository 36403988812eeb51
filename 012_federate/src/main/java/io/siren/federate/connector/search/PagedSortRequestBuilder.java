/*
 * Fluent client-side builder for PagedSortRequest subclasses. Each setter forwards its value to
 * the wrapped request and returns the concrete builder from self(), so calls chain, as in
 * setFrom(20).setSize(10), before the request is executed as the given action.
 */
package io.siren.federate.connector.search;

import org.elasticsearch.action.ActionType;
import org.elasticsearch.action.support.master.MasterNodeOperationRequestBuilder;
import org.elasticsearch.client.internal.ElasticsearchClient;
import org.elasticsearch.search.sort.SortOrder;

public abstract class PagedSortRequestBuilder<Builder extends PagedSortRequestBuilder<Builder, Request, Response>, Request extends PagedSortRequest<Request>, Response extends DocumentsResponse>
        extends MasterNodeOperationRequestBuilder<Request, Response, Builder>
{

    public PagedSortRequestBuilder(ElasticsearchClient client, ActionType<Response> searchAction, Request request)
    {
        super(client, searchAction, request);
    }

    /**
     * Null reaches PagedSortRequest.setFrom or setSize, which turns it into 0 or 500.
     */
    public Builder setFrom(Integer from)
    {
        this.request.setFrom(from);
        return self();
    }

    public Builder setSize(Integer size)
    {
        this.request.setSize(size);
        return self();
    }

    public Builder setSortField(String sortField)
    {
        this.request.setSortField(sortField);
        return self();
    }

    /**
     * Only the enum form is offered here; the text form exists on the request itself.
     */
    public Builder setSortOrder(SortOrder sortOrder)
    {
        this.request.setSortOrder(sortOrder);
        return self();
    }

    public Builder setSortType(String sortType)
    {
        this.request.setSortType(sortType);
        return self();
    }

    public abstract Builder self();

}
