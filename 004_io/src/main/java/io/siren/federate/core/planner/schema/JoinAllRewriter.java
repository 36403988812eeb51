/*
 * Replaces any join query with match_all and sets the inherited joinSeen flag. The rest of the
 * query is left to the base rewriter's handling.
 */
package io.siren.federate.core.planner.schema;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.planner.rel.QueryRewriter;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

public class JoinAllRewriter extends QueryRewriter {

  public JoinAllRewriter() {
    // Passes null for both base-class arguments.
    super(null, null);
  }

  @Override
  public QueryBuilder rewriteJoin(JoinQueryBuilder joinQueryBuilder) {
    joinSeen = true;
    return new MatchAllQueryBuilder();
  }

}
