/*
 * Defines a task whose runner reads no data: it only logs the identifier of each input data id,
 * and its report answers -1 for tuple counts, tuple output size and data size.
 */
package io.siren.federate.core.scan;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.task2.TaskReport;
import io.siren.federate.core.task2.TaskRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanInputTask extends FederateTask {

    final static Logger log = LoggerFactory.getLogger(ScanInputTask.class);


    public ScanInputTask(String jobId) {
        super(jobId);
    }

    @Override
    protected TaskRunner newRunner() {
        return new TaskRunner<TaskReport>(getTaskReport(), getWorkerExecutor()) {

            @Override
            protected void prepare() {
            }

            @Override
            protected void doWork() {

                // ScanInputTask.this reaches the enclosing task from inside the anonymous runner;
                // an empty array logs nothing.
                DataId[] inputDataIds = ScanInputTask.this.getInputDataIds();

                for (DataId inputDataId : inputDataIds) {
                    ScanInputTask.log.info("Reading input data: {}", inputDataId.getIdentifier());

                }
            }
        };
    }

    @Override
    protected FederateTask.ReportListener newReportListener(TaskReport taskReport) {
        return new ScanInputReportListener(this, taskReport);
    }

    @Override
    protected TaskReport newTaskReport() {
        return new ScanInputReport();
    }


    /**
     * The four getters return a fixed -1 rather than anything measured, since this task's runner
     * produces and counts no tuples.
     */
    public static class ScanInputReport extends TaskReport {

        @Override
        public long getTuplesOutSize() {
            return -1;
        }

        @Override
        public int getTuplesOutCount() {
            return -1;
        }

        @Override
        public long getDataSize() {
            return -1;
        }

        @Override
        public int getTuplesInCount() {
            return -1;
        }
    }
}
