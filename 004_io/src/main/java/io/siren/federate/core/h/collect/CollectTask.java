/*
 * Runs a reporting task whose worker hands each incoming tuple to a TupleCollector by opening the
 * collector on it, and whose completion callback logs the elapsed time and the tuple in and out
 * counts from the task's CollectReport. The report is built by createReport and read back through
 * getCollectReport, which casts it, so both must keep agreeing on the CollectReport type.
 */
package io.siren.federate.core.h.collect;

import io.siren.federate.core.task.ReportingTask;
import io.siren.federate.core.task.SearchTaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskService;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.collector.TupleCollector;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectTask extends ReportingTask {

    static final Logger LOG = LoggerFactory.getLogger(CollectTask.class);

    public CollectTask(String jobId) {
        super(jobId);
    }

    /**
     * Calls super.getTaskReport rather than getTaskReport, because getTaskReport is overridden
     * below to call this method and would otherwise recurse without end.
     */
    public CollectReport getCollectReport() {
        return (CollectReport) super.getTaskReport();
    }

    @Override
    protected TaskReport createReport() {
        return new CollectReport();
    }

    @Override
    protected ReportingTask.Worker createWorker() {
        return new Worker(getCollectReport(), getExecutor()) {
            @Override
            protected void onStart() {
            }

            @Override
            public void collect(final Tuple tuple, final TupleCollector tupleCollector) {
                try {
                    tupleCollector.open(tuple);
                } catch (final IOException e) {
                    // An IOException from opening the collector is rethrown unchecked, tagged with
                    // the job id and task type.
                    throw new SearchTaskException(getJobId(), getType(), "Error while collecting tuples", e);
                }
            }
        };
    }

    @Override
    protected TaskService.TaskListener createCallback(final TaskReport taskReport) {
        return new TaskService.TaskListener(taskReport) {

            @Override
            public void onComplete() {
                super.onComplete();

                final TaskReport report = this.getReport();

                LOG.info("Task {}:{} - completed in {} ms", getJobId(), getType(), report.getTookMillis());

                // The cast holds because createReport always builds a CollectReport for this task.
                final CollectReport c = (CollectReport) report;
                LOG.info("Task {}:{} - tuples in={}, out={}",
                        getJobId(), getType(), c.getTuplesInCount(), c.getTuplesOutCount());
            }
        };
    }

    @Override
    public TaskReport getTaskReport() {
        return getCollectReport();
    }

    public static class CollectReport extends Report {

        public CollectReport() {
            super();
        }

        public CollectReport(StreamInput in) throws IOException {
            super(in);
        }
    }
}
