/*
 * Rewrites every join query and doc-ids query to match_all and sets the inherited matchAll flag
 * each time, leaving all other query types to BaseQueryRewriter. EsStatistic.countTotalHits uses
 * it so that hit counts are taken over the local filters of a query without the join conditions,
 * which cannot be evaluated as plain filters in a statistics search.
 */
package io.siren.federate.core.planner.types;

import io.siren.federate.core.index.query.AlternateIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;

import java.util.Map;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

import io.siren.federate.core.planner.rewrite.BaseQueryRewriter;

public class MatchAllQueryRewriter extends BaseQueryRewriter {

    @Override
    public QueryBuilder rewrite(final HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder,
            final Map<String, Object> runtimeMappings) {
        // The runtime mappings are ignored; the join is dropped whole, so no part of it narrows
        // the count.
        this.matchAll = true;
        return new MatchAllQueryBuilder();
    }

    @Override
    public QueryBuilder rewrite(final IndexJoinQueryBuilder indexJoinQueryBuilder,
            final Map<String, Object> runtimeMappings) {
        this.matchAll = true;
        return new MatchAllQueryBuilder();
    }

    @Override
    public QueryBuilder rewrite(final AlternateIndexJoinQueryBuilder alternateIndexJoinQueryBuilder,
            final Map<String, Object> runtimeMappings) {
        this.matchAll = true;
        return new MatchAllQueryBuilder();
    }

    @Override
    public QueryBuilder rewrite(final DocIdsQueryBuilder docIdsQueryBuilder,
            final Map<String, Object> runtimeMappings) {
        this.matchAll = true;
        return new MatchAllQueryBuilder();
    }

}
