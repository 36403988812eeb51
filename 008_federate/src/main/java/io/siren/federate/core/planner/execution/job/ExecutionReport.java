/*
 * Gathers the timings of a planner job under fixed keys: each public record method names one phase
 * and passes its start and end to the private record, which asks the inherited registry for a
 * Stopwatch under that key. The statistics of the join optimization are kept apart in a volatile
 * field. On rendering, the registry writes its stopwatches first, and the statistics follow as one
 * nested object only when they were set.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.planner.plan.report.ReportRegistry;
import io.siren.federate.core.planner.relational.optimizer.PlanStatistics;
import io.siren.federate.core.util.Stopwatch;

import java.io.IOException;

import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Timings of the phases of a planner job, each recorded once with its start and end in
 * milliseconds, and the statistics of the join optimization. This is a fragment: the caller opens
 * the enclosing object.
 */
public class ExecutionReport extends ReportRegistry<Stopwatch> {
    /**
     * Each key names one entry of the rendered report and is written by exactly one record method
     * below, for example JOIN_SELECTION_KEY by recordJoinOptimization and PLANNER_KEY by
     * recordTotal; STATISTICS_KEY is written only by toXContent.
     */
    public static final String PARSE_KEY = "parse";
    public static final String SCHEMA_INDEX_EXPANSION_KEY = "schema_index_expansion";
    public static final String SCHEMA_FIELD_METADATA_KEY = "schema_field_metadata";
    public static final String SCHEMA_INDEX_REGISTRY_KEY = "schema_index_registry";
    public static final String SCHEMA_CALCITE_SCHEMA_CREATION_KEY = "schema_calcite_schema_creation";
    public static final String SCHEMA_KEY = "schema";
    public static final String LOGICAL_TREE_CREATION_KEY = "logical_tree_creation";
    public static final String LOGICAL_TREE_OPTIMIZATION_KEY = "logical_tree_optimization";
    public static final String JOIN_SELECTION_KEY = "join_selection";
    public static final String PHYSICAL_PLAN_KEY = "physical_plan";
    public static final String QUERY_REWRITING_KEY = "query_rewriting";
    public static final String IMPLEMENTATION_KEY = "implementation";
    public static final String EXECUTION_KEY = "execution";
    public static final String PLANNER_KEY = "planner";
    public static final String STATISTICS_KEY = "statistics";

    /**
     * Volatile so that statistics set by one thread of the job's asynchronous chain are seen by
     * the thread that later renders the report; null until record(PlanStatistics) is called.
     */
    private volatile PlanStatistics statistics;

    /**
     * The Stopwatch is built inside the compute function from the given bounds, so it is created
     * only when the registry computes an entry for the key.
     */
    private void record(final String key, final long start, final long end) {
        getOrCompute(key, k -> new Stopwatch(k, start, end));
    }

    public void recordParse(long start, long end) {
        record(PARSE_KEY, start, end);
    }

    public void recordExpansion(long start, long end) {
        record(SCHEMA_INDEX_EXPANSION_KEY, start, end);
    }

    public void recordFieldCaps(long start, long end) {
        record(SCHEMA_FIELD_METADATA_KEY, start, end);
    }

    public void recordIndexRegistry(long start, long end) {
        record(SCHEMA_INDEX_REGISTRY_KEY, start, end);
    }

    public void recordSchemaCollection(long start, long end) {
        record(SCHEMA_CALCITE_SCHEMA_CREATION_KEY, start, end);
    }

    public void recordSchemaTotal(long start, long end) {
        record(SCHEMA_KEY, start, end);
    }

    public void recordConversion(long start, long end) {
        record(LOGICAL_TREE_CREATION_KEY, start, end);
    }

    public void recordOptimization(long start, long end) {
        record(LOGICAL_TREE_OPTIMIZATION_KEY, start, end);
    }

    public void recordJoinOptimization(long start, long end) {
        record(JOIN_SELECTION_KEY, start, end);
    }

    public void recordConvert(long start, long end) {
        record(PHYSICAL_PLAN_KEY, start, end);
    }

    public void recordRewrite(long start, long end) {
        record(QUERY_REWRITING_KEY, start, end);
    }

    public void recordTaskNode(long start, long end) {
        record(IMPLEMENTATION_KEY, start, end);
    }

    public void recordExecution(long start, long end) {
        record(EXECUTION_KEY, start, end);
    }

    public void recordTotal(long start, long end) {
        record(PLANNER_KEY, start, end);
    }

    /**
     * Keeps the statistics of the join optimization, written under "statistics".
     */
    public void record(PlanStatistics statistics) {
        // A later call replaces the earlier statistics, and passing null drops them from the
        // rendered report.
        this.statistics = statistics;
    }

    public PlanStatistics getStatistics() {
        return statistics;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // The inherited timings are written into the object the caller opened, ahead of the
        // statistics.
        super.toXContent(builder, params);
        // Without statistics no statistics object is written, so the fragment then holds only the
        // timings.
        if (statistics != null) {
            builder.startObject(STATISTICS_KEY);
            statistics.toXContent(builder, params);
            builder.endObject();
        }
        return builder;
    }
}
