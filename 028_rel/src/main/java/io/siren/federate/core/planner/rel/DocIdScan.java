/*
 * Leaf relation standing for the document ids produced by one search request, identified by a
 * UUID. It has no inputs and a fixed row type of shard, segment and document id columns, and it
 * always reports a tiny cost to the planner.
 */
package io.siren.federate.core.planner.rel;

import java.util.UUID;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;

public class DocIdScan extends AbstractRelNode {
    private final UUID searchRequestId;

    private DocIdScan(RelOptCluster cluster, UUID searchRequestId) {
        super(cluster, cluster.traitSetOf(JoinConvention.convention));
        final RelDataTypeFactory.FieldInfoBuilder builder = cluster.getTypeFactory()
                .builder();
        // not sure about the types
        builder.add("_shard_id", SqlTypeName.INTEGER);
        builder.add("_segment_id", SqlTypeName.SMALLINT);
        builder.add("_doc_id", SqlTypeName.INTEGER);
        // The row type is assigned directly here, so AbstractRelNode never has to derive it for
        // this node.
        rowType = builder.build();
        this.searchRequestId = searchRequestId;
    }

    public UUID getSearchRequestId() {
        return searchRequestId;
    }

    @Override
    public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
        return planner.getCostFactory()
                .makeTinyCost();
    }

    @Override
    public RelWriter explainTerms(RelWriter pw) {
        // Only the request id is written to the plan explanation, so two scans differ in explain
        // output only by their UUID.
        return pw.item("search-request-id", searchRequestId);
    }

    /** Creates a doc-id-scan relation (no RelTraitSet version) */
    public static DocIdScan create(RelOptCluster cluster, UUID searchRequestId) {
        return new DocIdScan(cluster, searchRequestId);
    }

}
