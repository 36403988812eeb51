/*
 * Extends the join-package visitor so that it walks a whole search request: first its query, then
 * its aggregations. A join query is walked by descending into the search request it carries, so
 * nested joins and their aggregations are reached. has_parent and has_child queries reach their
 * inner query by serializing the builder into a stream that visits each named writeable written to
 * it.
 */
package io.siren.federate.core.planner.rewrite;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.support.NullStreamOutput;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.index.query.QueryBuilder;

public interface QueryTreeVisitor extends io.siren.federate.core.planner.join.QueryTreeVisitor {

    default void visitSearchRequest(SearchRequest searchRequest) {
        // Requires a non-null source; the query is visited before the aggregations.
        visitQuery(searchRequest.source().query());
        visitAggregatorFactories(searchRequest.source().aggregations());
    }

    @Override
    default void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
        // Recursing into the join's own request reaches joins and aggregations nested inside it.
        visitSearchRequest(joinQueryBuilder.getSearchRequest());
    }

    @Override
    default void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
        interceptNested(hasParentQueryBuilder);
    }

    @Override
    default void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
        interceptNested(hasChildQueryBuilder);
    }

    // serializes the query to reach its inner query through writeNamedWriteable
    private void interceptNested(QueryBuilder hasParentQueryOrChildQueryBuilder) {
        try {
            // Each writeNamedWriteable call made while the builder serializes itself is visited as
            // a query, which assumes that the named writeables written are query builders; all
            // other writes go to the NullStreamOutput base.
            hasParentQueryOrChildQueryBuilder.writeTo(new NullStreamOutput() {

                @Override
                public void writeNamedWriteable(NamedWriteable namedWriteable) {
                    QueryTreeVisitor.this.visitQuery((QueryBuilder) namedWriteable);
                }

            });

        } catch (IOException e) {
            // The checked I/O error is wrapped so that visit methods stay free of checked
            // exceptions.
            throw new ElasticsearchException(
                    "An I/O exception occurred while trying to intercept a call during the serialization.",
                    e);
        }
    }

}
