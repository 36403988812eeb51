package io.siren.federate.core.planner.statistics;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/**
 * The statistics a join's cost reads, for the metadata query of a planner call: the cardinality of
 * a field, taken from the statistics of the index tables of the plan, and the weights of reading a
 * row and of looking one up in an index (one read weighs 1, one lookup 500, as in JoinCostScan).
 */
public class StatisticsMetadataQuery {

    private static final double ROW_READ_COST = 1.0;
    private static final double INDEX_LOOKUP_COST = 500.0;

    private final StatisticsMetadata statistics = new StatisticsMetadata();

    /**
     * The statistics come from the plan's tables, so the planner's metadata query adds nothing.
     */
    public static StatisticsMetadataQuery instance(RelMetadataQuery metadataQuery) {
        return new StatisticsMetadataQuery();
    }

    public static double getRowReadCost() {
        return ROW_READ_COST;
    }

    public static double getIndexLookupCost() {
        return INDEX_LOOKUP_COST;
    }

    /**
     * The number of values of the field in the output of rel.
     */
    public Double getCardinality(RelNode rel, String field) {
        return statistics.getCardinality(rel, field);
    }
}
