package io.siren.federate.core.planner.visitor;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.support.NullStreamOutput;

import java.io.IOException;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.common.io.stream.NamedWriteable;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * A visitor that can walk through the nodes of a search.
 *
 */
public interface QueryTreeVisitor extends io.siren.federate.core.planner.join.QueryTreeVisitor {

    /**
     * Visits the query tree of a {@link SearchRequest}. By default, visits
     * the nodes of the query and the aggregations.
     *
     * @param searchRequest the request to visit
     */
    default void visitSearchRequest(SearchRequest searchRequest) {
        // The query is visited before the aggregations.
        visitQuery(searchRequest.source().query());
        visitAggregatorFactories(searchRequest.source().aggregations());
    }

    @Override
    default void visitJoinQuery(JoinQueryBuilder joinQueryBuilder) {
        // Only the join's inner query is visited; the join node itself adds nothing more to the
        // walk.
        visitQuery(joinQueryBuilder.getSearchRequest().source().query());
    }

    @Override
    default void visitHasParentQuery(QueryBuilder hasParentQueryBuilder) {
        writeAndVisit(hasParentQueryBuilder);
    }

    @Override
    default void visitHasChildQuery(QueryBuilder hasChildQueryBuilder) {
        writeAndVisit(hasChildQueryBuilder);
    }

    /**
     * Uses a NullStreamOutput to visit the "has_parent" and "has_child" queries.
     *
     * @param hasParentQueryOrChildQueryBuilder the query to visit
     */
    private void writeAndVisit(QueryBuilder hasParentQueryOrChildQueryBuilder) {
        try {
            // Serializing the query is how its nested query is reached: every named writeable it
            // writes is passed to visitQuery rather than stored.
            hasParentQueryOrChildQueryBuilder.writeTo(new NullStreamOutput() {

                @Override
                public void writeNamedWriteable(final NamedWriteable namedWriteable) {
                    // This cast requires every named writeable written by has_parent or has_child
                    // to be a QueryBuilder.
                    visitQuery((QueryBuilder) namedWriteable);
                }
            });
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so the visitor methods can stay free
            // of throws clauses.
            throw new ElasticsearchException("An I/O exception occurred while trying to intercept a call during the serialization.", e);
        }
    }

}
