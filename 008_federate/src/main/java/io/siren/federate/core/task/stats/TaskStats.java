package io.siren.federate.core.task.stats;

import io.siren.federate.core.task.TaskMetrics;
import io.siren.federate.core.task.exec.TimingReport;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * The statistics that the tasks collect.
 */
public final class TaskStats {

    private TaskStats() {
    }

    /**
     * The statistics of one pipeline of a task: the data that its operators count in and out, and
     * the timings of its stages.
     */
    public static class PipelineStats extends TaskMetrics {

        private final TimingReport timingReport;

        public PipelineStats() {
            super();
            this.timingReport = new TimingReport();
        }

        public PipelineStats(StreamInput in) throws IOException {
            super(in);
            this.timingReport = new TimingReport(in);
        }

        public TimingReport getTimingReport() {
            return timingReport;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            timingReport.writeTo(out);
        }
    }
}
