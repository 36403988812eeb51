/*
 * Times the stage execution phases (prepare, optimal join strategy, the two transposes and
 * execute) and can carry optimizer statistics. Timers are created lazily by their getters.
 * toXContent wraps the timers in a timestamps object and, only when statistics were set, adds a
 * statistics object after it.
 */
package io.siren.federate.core.planner.aqp.report;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.planner.aqp.optimizer.OptimizerStats;
import io.siren.federate.core.support.TimeReport;

import java.io.IOException;

import org.elasticsearch.xcontent.ToXContentFragment;
import org.elasticsearch.xcontent.XContentBuilder;

public class TimestampReport extends ReportRegistry<TimeReport> {

    public static final String TIMESTAMPS = "timestamps";
    public static final String STATISTICS = "statistics";
    public static final String STAGE_PREPARE = "stage_prepare";
    public static final String STAGE_OPTIMAL_JOIN_STRATEGY = "stage_optimal_join_strategy";
    public static final String STAGE_TRANSPOSE_TO_PHYSICAL = "stage_transpose_to_physical";
    public static final String STAGE_TRANSPOSE_TO_RUNNABLE = "stage_transpose_to_runnable";
    public static final String STAGE_EXECUTE = "stage_execute";

    /**
     * Stays null until setStatisticsReport is called; while it is null, no statistics section is
     * written.
     */
    private OptimizerStats statisticsReport;

    public TimeReport getStagePrepare() {
        return getOrCreate(STAGE_PREPARE, TimeReport::new);
    }

    public TimeReport getOptimalJoinStrategy() {
        return getOrCreate(STAGE_OPTIMAL_JOIN_STRATEGY, TimeReport::new);
    }

    public TimeReport getTransposeToPhysical() {
        return getOrCreate(STAGE_TRANSPOSE_TO_PHYSICAL, TimeReport::new);
    }

    public TimeReport getTransposeToRunnable() {
        return getOrCreate(STAGE_TRANSPOSE_TO_RUNNABLE, TimeReport::new);
    }

    public TimeReport getStageExecute() {
        return getOrCreate(STAGE_EXECUTE, TimeReport::new);
    }

    public void setStatisticsReport(OptimizerStats  statisticsReport){
        this.statisticsReport = statisticsReport;
    }

    @VisibleForTesting
    public ToXContentFragment getStatisticsReport() {
        return this.statisticsReport;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Unlike the base class, this opens and closes its own timestamps object, but the caller
        // must still have an enclosing object open.
        builder.startObject(TIMESTAMPS);

        super.toXContent(builder, params);

        builder.endObject();

        // Runs that set no statistics serialize without a statistics key.
        if (statisticsReport != null) {
            builder.startObject(STATISTICS);
            statisticsReport.toXContent(builder, params);
            builder.endObject();
        }
        return builder;
    }
}
