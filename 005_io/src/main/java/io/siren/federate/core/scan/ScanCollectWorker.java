/*
 * Passes each incoming tuple to the tuple collector as is, with no preparation step and no
 * filtering.
 */
package io.siren.federate.core.scan;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.TupleCollector;
import io.siren.federate.core.task2.TaskException;
import io.siren.federate.core.task2.TupleCollectingTask;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

class ScanCollectWorker extends TupleCollectingTask.TupleCollectingRunner {

    final ScanCollectTask scanCollectTask;

    ScanCollectWorker(ScanCollectTask scanCollectTask,
                      TupleCollectingTask.TupleTaskReport report,
                      ExecutorService workerExecutor) {
        // Qualified superclass constructor call, making the task the enclosing instance of the
        // inner TupleCollectingRunner.
        scanCollectTask.super(report, workerExecutor);
        this.scanCollectTask = scanCollectTask;
    }

    @Override
    protected void prepare() {
    }

    @Override
    public void collectTuple(Tuple tuple, TupleCollector tupleCollector) {
        try {
            // collectTuple declares no checked exception, so an IOException from the upload is
            // rethrown as a TaskException carrying the job id and type.
            tupleCollector.uploadTo(tuple);
        } catch (IOException e) {
            throw new TaskException(scanCollectTask.getJobId(), scanCollectTask.getType(), "Error while collecting tuples", e);
        }

    }
}
