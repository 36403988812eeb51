/*
 * Timings for five named steps of a stage, plus optional plan statistics. Each stopwatch is
 * created on first request and reused for its key. toXContent nests them under "timestamps" and,
 * when statistics were set, writes a "statistics" object after them.
 */
package io.siren.federate.core.planner.plan.report;

import io.siren.federate.core.planner.relational.optimizer.PlanStatistics;
import io.siren.federate.core.util.Stopwatch;

import java.io.IOException;

import org.elasticsearch.xcontent.XContentBuilder;

public class StageTimestampReport extends ReportRegistry<Stopwatch> {
    public static final String TIMESTAMPS_KEY = "timestamps";
    public static final String STATISTICS_KEY = "statistics";

    public static final String STAGE_PREPARE_KEY = "stage_prepare";
    public static final String STAGE_OPTIMAL_JOIN_STRATEGY_KEY = "stage_optimal_join_strategy";
    public static final String STAGE_TRANSPOSE_TO_PHYSICAL_KEY = "stage_transpose_to_physical";
    public static final String STAGE_TRANSPOSE_TO_RUNNABLE_KEY = "stage_transpose_to_runnable";
    public static final String STAGE_EXECUTE_KEY = "stage_execute";

    /**
     * Null until setStatisticsReport is called; while null, the "statistics" object is left out of
     * the output.
     */
    private PlanStatistics statisticsReport;

    public Stopwatch stagePrepare() {
        return getOrCompute(STAGE_PREPARE_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch optimalJoinStrategy() {
        return getOrCompute(STAGE_OPTIMAL_JOIN_STRATEGY_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch transposeToPhysical() {
        return getOrCompute(STAGE_TRANSPOSE_TO_PHYSICAL_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch transposeToRunnable() {
        return getOrCompute(STAGE_TRANSPOSE_TO_RUNNABLE_KEY, k -> new Stopwatch(k));
    }

    public Stopwatch stageExecute() {
        return getOrCompute(STAGE_EXECUTE_KEY, k -> new Stopwatch(k));
    }

    /**
     * A later call replaces earlier statistics, and passing null drops them from the output.
     */
    public void setStatisticsReport(final PlanStatistics statisticsReport) {
        this.statisticsReport = statisticsReport;
    }

    /**
     * Writes a fragment: both keys are emitted as fields, so the caller must have an object open.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject(TIMESTAMPS_KEY);
        super.toXContent(builder, params);
        builder.endObject();
        if (statisticsReport != null) {
            builder.startObject(STATISTICS_KEY);
            statisticsReport.toXContent(builder, params);
            builder.endObject();
        }
        return builder;
    }

}
