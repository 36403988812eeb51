/*
 * Query rewriter that replaces every hash semi-join, index join, pass-through, data-terms and
 * doc-ids sub-query with a fresh match-all query. Each replacement also sets the inherited
 * matchNone flag. ElasticsearchStatistic uses it to turn a request query into a filter it can run
 * on its own indices when gathering statistics, so the replaced parts no longer restrict the
 * documents.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.PassThroughQueryBuilder;
import io.siren.federate.core.planner.rewrite.QueryRewriter;

import java.util.Map;

import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Replaces join, pass-through, data terms and doc ids sub-queries in a {@link QueryBuilder} tree
 * with a {@link org.elasticsearch.index.query.MatchAllQueryBuilder}.
 */
public class MatchAllQueryRewriter extends QueryRewriter {

  /**
   * The same pattern holds for all five overrides: the original builder and the runtime mappings
   * are ignored, and the flag is set on this rewriter instance before a new match-all query is
   * returned.
   */
  @Override
  public QueryBuilder rewriteHashSemiJoin(HashSemiJoinQueryBuilder hashSemiJoinQueryBuilder,
                                          Map<String, Object> runtimeMappings) {
    this.matchNone = true;
    return new MatchAllQueryBuilder();
  }

  @Override
  public QueryBuilder rewriteIndexJoin(IndexJoinQueryBuilder indexJoinQueryBuilder, Map<String, Object> runtimeMappings) {
    this.matchNone = true;
    return new MatchAllQueryBuilder();
  }

  @Override
  public QueryBuilder rewritePassThrough(PassThroughQueryBuilder queryBuilder, Map<String, Object> runtimeMappings) {
    this.matchNone = true;
    return new MatchAllQueryBuilder();
  }

  @Override
  public QueryBuilder rewriteDataTerms(DataTermsQueryBuilder dataTermsQueryBuilder, Map<String, Object> runtimeMappings) {
    this.matchNone = true;
    return new MatchAllQueryBuilder();
  }

  @Override
  public QueryBuilder rewriteDocIds(DocIdsQueryBuilder docIdsQueryBuilder, Map<String, Object> runtimeMappings) {
    this.matchNone = true;
    return new MatchAllQueryBuilder();
  }

}
