/*
 * A tuple collection job whose per-tuple step hands each tuple unchanged to the collector, turning
 * IOException into a TaskException that names the job. Its report is a CollectReport, which adds
 * nothing to TupleCollectionReport. getReport and getCollectReport both return that report, and
 * the listener logs duration and tuple in and out counts when the job finishes.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.schema.tuple.Tuple;
import io.siren.federate.core.schema.tuple.collector.Collector;
import io.siren.federate.core.task.TaskException;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TupleCollectionJob;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TupleCollectingTask extends TupleCollectionJob {
    static final Logger logger = LoggerFactory.getLogger(TupleCollectingTask.class);

    public TupleCollectingTask(String jobId) { super(jobId); }

    public CollectReport getCollectReport() {
        // The cast relies on the base job holding the report made by createTaskReport, which is
        // always a CollectReport.
        return (CollectReport) super.getReport();
    }

    @Override
    protected TaskReport createTaskReport() {
        return new CollectReport();
    }

    @Override
    protected TupleCollectionTask createTask() {
        return new TupleCollectionTask(getCollectReport()) {
            @Override
            public void processTuple(Tuple tuple, Collector tupleCollector) {
                try {
                    tupleCollector.collect(tuple);
                } catch (IOException e) {
                    // Wrapping in an unchecked TaskException lets the I/O error leave
                    // processTuple, which declares no checked exceptions.
                    throw new TaskException(getJobId(), getJobName(), "Error while collecting tuples", e);
                }
            }
        };
    }
    @Override
    protected JobListener createListener(TaskReport taskReport) {
        return new JobListener(taskReport) {
            @Override
            public void finish() {
                super.finish();
                TaskReport report = getReport();
                logger.info("Task {}:{} - completed in {} ms",
                        getJobId(), getJobName(), report.getDurationMillis());

                // The cast holds when the listener is given the CollectReport this job creates.
                CollectReport c = (CollectReport) report;
                logger.info("Task {}:{} - tuples in={}, out={}",
                        getJobId(), getJobName(), c.getTuplesIn(), c.getTuplesOut());
            }
        };
    }

    @Override
    public TaskReport getReport() {
        return getCollectReport();
    }

    public static class CollectReport extends TupleCollectionJob.TupleCollectionReport {

    }
}
