/*
 * Calcite leaf node in the Elasticsearch convention that holds a prepared SearchRequest and an
 * encoded id. When the plan is built, createRequestBuilder rewrites every join query in the
 * request into a JoinTermQueryBuilder on the first path of its join position. It stores the
 * rewritten query back into the request and wraps the request in a search request builder bound to
 * the plan builder's client. Cost is reported as zero, and the node exposes no project fields.
 */
package io.siren.federate.core.planner.search;

import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.JoinTermQueryBuilder;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchRel;
import io.siren.federate.core.planner.elasticsearch.PlanBuilder;
import io.siren.federate.core.planner.elasticsearch.ProjectField;
import io.siren.federate.core.planner.join.JoinQueryReplacer;
import io.siren.federate.core.planner.schema.ElasticsearchTable;
import io.siren.federate.core.planner.statistics.StatisticsQuery;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.elasticsearch.action.ActionRequestBuilder;
import org.elasticsearch.action.search.SearchAction;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;

public class SearchRel extends AbstractRelNode implements ElasticsearchRel {

    private final SearchRequest searchRequest;
    private final String encodedId;

    public SearchRel(RelOptCluster cluster, SearchRequest searchRequest,
                    String encodedId) {
        // Each node starts in the Elasticsearch convention, and no other trait is set.
        super(cluster, cluster.traitSetOf(ElasticsearchRel.CONVENTION));
        this.searchRequest = searchRequest;
        this.encodedId = encodedId;
    }

    @Override
    public ProjectField[] getProjectFields() {
        // With an empty array, getNetworkCost always returns 0 for this node.
        return new ProjectField[0];
    }

    @Override
    public void visit(ElasticsearchRel rel) {
    }

    @Override
    public ActionRequestBuilder createRequestBuilder(final PlanBuilder implementor) {

        JoinQueryReplacer joinQueryReplacer = new JoinQueryReplacer() {
            @Override
            public QueryBuilder replaceJoinQuery(JoinQueryBuilder joinQueryBuilder) {
                assert joinQueryBuilder.getJoinPosition().isValid();
                // Each join query becomes a term query on its position's first path, so every
                // position reaching here must hold at least one path.
                return new JoinTermQueryBuilder(joinQueryBuilder.getJoinPosition().getPaths()[0]);
            }
        };

        QueryBuilder queryBuilder = joinQueryReplacer.replace(searchRequest.source().query());
        // The request is modified in place, so a second call would run the replacer over the
        // already rewritten query.
        searchRequest.source().query(queryBuilder);

        org.elasticsearch.action.search.f searchRequestBuilder = new org.elasticsearch.action.search.f(
                implementor.getClient(), SearchAction.INSTANCE, searchRequest);
        searchRequestBuilder.b(encodedId);
        searchRequestBuilder.a(implementor.getFederateContext().getJobId());
        ((org.elasticsearch.action.search.e) searchRequestBuilder.request()).requestCache(false);
        return searchRequestBuilder;

    }

    @Override
    public RelOptCost estimateCost(RelOptPlanner planner, StatisticsQuery mq) {
        // Reported as zero cost regardless of the request or of statistics.
        return planner.getCostFactory().makeZeroCost();
    }

    @Override
    public double getNetworkCost(StatisticsQuery smq) {
        // Takes the highest per-field cardinality among supported fields; for example, fields with
        // 10 and 40 give 40, and no fields leaves 0.
        double cardinality = 0.0d;
        for (ProjectField field : getProjectFields()) {
            if (!ElasticsearchTable.isUnsupported(field.getName())) {
                cardinality = Math.max(cardinality, smq.getCardinality(this, field.getName()));
            }
        }
        return cardinality;
    }
}
