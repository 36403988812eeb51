/*
 * Rewrites queries for statistics requests so that each join query the base QueryRewriter passes
 * to rewriteJoin becomes match_all, with the inherited matchAll flag set.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.elasticsearch.QueryRewriter;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class JoinQueryRewriter extends QueryRewriter {
    public JoinQueryRewriter() {
        super(null, null);
    }

    @Override
    public QueryBuilder rewriteJoin(final JoinQueryBuilder joinQueryBuilder) {
        matchAll = true;
        return new MatchAllQueryBuilder();
    }
}
