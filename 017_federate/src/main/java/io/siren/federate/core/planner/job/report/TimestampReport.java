package io.siren.federate.core.planner.job.report;

import io.siren.federate.core.planner.relational.optimizer.PlanStatistics;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Report for keeping timestamps associated to the stages of a planning job:
 * 'prepare', 'optimal join strategy', 'transpose to physical', 'transpose to runnable'
 * and 'execute'.
 *
 * The stages are listed in no particular order. Ordering must be imposed by the caller.
 */
public class TimestampReport extends ReportRegistry<StageTimer> {

    /**
     * The stage timers are written as fields of the object with this name, not at the top level.
     */
    public static final String TIMESTAMPS_KEY = "timestamps";
    public static final String STATISTICS_KEY = "statistics";
    public static final String STAGE_PREPARE_KEY = "stage_prepare";
    public static final String STAGE_OPTIMAL_JOIN_STRATEGY_KEY = "stage_optimal_join_strategy";
    public static final String STAGE_TRANSPOSE_TO_PHYSICAL_KEY = "stage_transpose_to_physical";
    public static final String STAGE_TRANSPOSE_TO_RUNNABLE_KEY = "stage_transpose_to_runnable";
    public static final String STAGE_EXECUTE_KEY = "stage_execute";

    /** Statistics report, written only when set */
    private PlanStatistics statistics;

    public TimestampReport() {
        super();
    }

    /**
     * Every call returns the same timer. Calling start() on it again restarts it and discards the
     * earlier end time.
     */
    public StageTimer prepare() {
        return getOrCreate(STAGE_PREPARE_KEY, StageTimer::new);
    }

    public StageTimer optimalJoinStrategy() {
        return getOrCreate(STAGE_OPTIMAL_JOIN_STRATEGY_KEY, StageTimer::new);
    }

    public StageTimer transposeToPhysical() {
        return getOrCreate(STAGE_TRANSPOSE_TO_PHYSICAL_KEY, StageTimer::new);
    }

    public StageTimer transposeToRunnable() {
        return getOrCreate(STAGE_TRANSPOSE_TO_RUNNABLE_KEY, StageTimer::new);
    }

    public StageTimer execute() {
        return getOrCreate(STAGE_EXECUTE_KEY, StageTimer::new);
    }

    /**
     * Passing null removes the statistics object from the output.
     */
    public void setStatistics(PlanStatistics statisticsReport) {
        statistics = statisticsReport;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The stage timers are nested under "timestamps", and the caller must already have an
        // object open. Statistics follow as a sibling object.
        builder.startObject(TIMESTAMPS_KEY);
        super.toXContent(builder, params);
        builder.endObject();
        if (statistics != null) {
            builder.startObject(STATISTICS_KEY);
            statistics.toXContent(builder, params);
            builder.endObject();
        }
        return builder;
    }
}
