package io.siren.federate.core.planner.statistics;

import io.siren.federate.core.planner.elasticsearch.ElasticsearchStatistic;
import io.siren.federate.core.planner.elasticsearch.IndexTable;
import io.siren.federate.core.planner.join2.SirenTableFunctionScan;
import io.siren.federate.core.planner.physical.TableSearchScan;

import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Join;
import org.elasticsearch.action.search.SearchRequest;

/**
 * The statistics of the nodes of a plan that the cost model reads. They come from the statistics
 * of the index tables that the scans of the plan search: a node that is not a scan takes them from
 * the input that holds the field.
 */
public class StatisticsMetadata {

    /**
     * The number of values of a field: the documents that have the field times its average number
     * of values a document.
     */
    public Double getCardinality(RelNode rel, String field) {
        return getTotalHits(rel, field, Set.of(), false) * getAverageValueCount(rel, field);
    }

    /**
     * The number of documents of the scan that have the field, among the given values when there
     * are some. The join queries nested in the scan are replaced by match_all queries in the
     * statistics searches, so their hits are estimated whether estimateNestedJoinHits is set or not.
     */
    public double getTotalHits(RelNode rel, String field, Set<Object> filterValues, boolean estimateNestedJoinHits) {
        final RelNode scan = findScan(rel, field);
        return statistic(scan).countHits(searchRequest(scan), field, filterValues, context(scan));
    }

    /**
     * The average number of values of the field a document of the scan.
     */
    public double getAverageValueCount(RelNode rel, String field) {
        final RelNode scan = findScan(rel, field);
        return statistic(scan).averageValues(searchRequest(scan), field, context(scan));
    }

    private static RelNode findScan(RelNode rel, String field) {
        if (rel instanceof HepRelVertex vertex) {
            return findScan(vertex.getCurrentRel(), field);
        }
        if (rel instanceof RelSubset subset) {
            return findScan(subset.getOriginal(), field);
        }
        if (rel instanceof TableSearchScan || rel instanceof SirenTableFunctionScan) {
            return rel;
        }
        if (rel instanceof Join join) {
            final boolean onLeft = join.getLeft().getRowType().getFieldNames().contains(field);
            return findScan(onLeft ? join.getLeft() : join.getRight(), field);
        }
        if (rel.getInputs().size() == 1) {
            return findScan(rel.getInput(0), field);
        }
        throw new IllegalArgumentException("No statistics for the field [" + field + "] of " + rel.getClass().getSimpleName());
    }

    private static ElasticsearchStatistic statistic(RelNode scan) {
        final IndexTable table = scan instanceof TableSearchScan tableScan ? tableScan.getIndexTable()
                : ((SirenTableFunctionScan) scan).getTableDefinition();
        return table.getStatistics();
    }

    private static SearchRequest searchRequest(RelNode scan) {
        return scan instanceof TableSearchScan tableScan ? tableScan.getSearchRequest()
                : ((SirenTableFunctionScan) scan).getSearchRequest();
    }

    private static Context context(RelNode scan) {
        return scan.getCluster().getPlanner().getContext();
    }
}
