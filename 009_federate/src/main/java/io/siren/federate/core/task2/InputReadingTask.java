/*
 * A job whose task reads nothing and only logs, at info level, the id of each input data id. Its
 * listener logs the job's duration when it finishes, and its report returns -1 for every tuple
 * counter.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.schema.data.DataId;
import io.siren.federate.core.task.BasicTask;
import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputReadingTask extends Job {
    static final Logger logger = LoggerFactory.getLogger(InputReadingTask.class);

    public InputReadingTask(String jobId) {
        super(jobId);
    }

    @Override
    protected BasicTask<TaskReport> createTask() {
        return new BasicTask<TaskReport>(getReport()) {
            @Override
            protected void doExecute() {
                // An empty input array logs nothing, and the task still completes.
                DataId[] inputDataIds = getInputDataIds();
                for (DataId inputDataId : inputDataIds) {
                    logger.info("Reading input data: {}", inputDataId.getId());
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
                // Logs the duration from the report passed to the listener, which is built by
                // createTaskReport as an EmptyTaskReport.
                logger.info("Task {}:{} was completed in {} ms", getJobId(), getJobName(), report.getDurationMillis());
            }
        };
    }

    @Override
    protected TaskReport createTaskReport() {
        return new EmptyTaskReport();
    }

    /**
     * Every counter returns -1, since this job counts no tuples.
     */
    public static class EmptyTaskReport extends TaskReport {
        @Override
        public long getTuplesOutSize() {
            return -1;
        }

        @Override
        public long getTuplesOut() {
            return -1;
        }

        @Override
        public long getTuplesInSize() {
            return -1;
        }

        @Override
        public long getTuplesIn() {
            return -1;
        }
    }
}
