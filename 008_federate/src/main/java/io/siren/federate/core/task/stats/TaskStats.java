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
        private final TimingReport.NamedTimeRecorder collectTimer = new TimingReport.NamedTimeRecorder("collect");
        private final TimingReport.NamedTimeRecorder tapTimer = new TimingReport.NamedTimeRecorder("tap");
        private long collectStart;
        private long tapStart;
        private long collectedHits;

        public PipelineStats() {
            super();
            this.timingReport = new TimingReport();
            this.timingReport.addRecorder(collectTimer);
            this.timingReport.addRecorder(tapTimer);
        }

        public PipelineStats(StreamInput in) throws IOException {
            super(in);
            this.timingReport = new TimingReport(in);
            this.collectedHits = in.readVLong();
        }

        public TimingReport getTimingReport() {
            return timingReport;
        }

        /**
         * Times the collection of the matching documents of a segment; the times of all segments
         * add up under "collect".
         */
        public void startCollect() {
            collectStart = System.currentTimeMillis();
        }

        public void stopCollect() {
            collectTimer.addTime(System.currentTimeMillis() - collectStart);
        }

        /**
         * Times the run of the tap of a segment; the times of all segments add up under "tap".
         */
        public void startTap() {
            tapStart = System.currentTimeMillis();
        }

        public void stopTap() {
            tapTimer.addTime(System.currentTimeMillis() - tapStart);
        }

        /**
         * Adds the number of documents collected in a segment.
         */
        public void setCollectedHits(long hits) {
            collectedHits += hits;
        }

        public long getCollectedHits() {
            return collectedHits;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            super.writeTo(out);
            timingReport.writeTo(out);
            out.writeVLong(collectedHits);
        }
    }
}
