/*
 * Defines a task whose worker only logs the id of each input data set it is given, reading no
 * tuples, and whose callback logs the elapsed time on completion. Its report is a NullReport whose
 * tuple counts and sizes are all -1.
 */
package io.siren.federate.core.h.collect;

import io.siren.federate.core.task.ExecutionStage;
import io.siren.federate.core.task.TaskReport;
import io.siren.federate.core.task.TaskService;
import io.siren.federate.core.io.data.DataId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadInputTask extends TaskService {

    static final Logger LOG = LoggerFactory.getLogger(ReadInputTask.class);

    public ReadInputTask(String jobId) {
        super(jobId);
    }

    @Override
    protected ExecutionStage createWorker() {
        return new ExecutionStage<TaskReport>(getTaskReport(), getExecutor()) {

            @Override
            protected void onStart() {
            }

            @Override
            protected void execute() {
                final DataId[] inputDataIds = getInputDataIds();
                // With no input ids the loop does nothing and the stage finishes without logging.
                for (DataId inputDataId : inputDataIds) {
                    LOG.info("Reading input data: {}", inputDataId.getId());
                }
            }
        };
    }

    @Override
    protected TaskListener createCallback(final TaskReport report) {
        return new TaskService.TaskListener(report) {

            @Override
            public void onComplete() {
                super.onComplete();

                final TaskReport report = this.getReport();

                // getTookMillis comes from the TaskReport base, since NullReport does not override
                // it.
                LOG.info("Task {}:{} was completed in {} ms", getJobId(), getType(), report.getTookMillis());
            }
        };
    }

    @Override
    protected TaskReport createReport() {
        return new NullReport();
    }

    /**
     * Every tuple count and size getter returns -1, so these figures can be told apart from a real
     * count of zero.
     */
    public static class NullReport extends TaskReport {

        @Override
        public long getTuplesOutSize() {
            return -1;
        }

        @Override
        public int getTuplesOutCount() {
            return -1;
        }

        @Override
        public long getTuplesInSize() {
            return -1;
        }

        @Override
        public int getTuplesInCount() {
            return -1;
        }

    }
}
