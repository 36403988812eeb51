/*
 * Defines a task whose executor walks its input data ids and logs each id at info level, while the
 * prepare step does nothing and no data is read or written. The task supplies its own report type,
 * which answers -1 for every tuple count and size, and a task listener that adds nothing to the
 * base listener.
 */
package io.siren.federate.core.read;

import io.siren.federate.core.data.id.DataId;
import io.siren.federate.core.task.SimpleTask;
import io.siren.federate.core.task.TaskExecutor;
import io.siren.federate.core.task.TaskReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadTask extends SimpleTask {

  final static Logger LOG = LoggerFactory.getLogger(ReadTask.class);

  public ReadTask(final String jobId) {
    super(jobId);
  }

  @Override
  protected TaskExecutor createExecutor() {
    return new TaskExecutor<TaskReport>(getTaskReport(), getExecutor()) {

      @Override
      protected void prepare() {

      }

      @Override
      protected void execute() {
        // An empty input array leaves the loop body unrun, so nothing is logged.
        final DataId[] inputDataIds = getInputDataIds();
        for (final DataId inputDataId : inputDataIds) {
          LOG.info("Reading input data: {}", inputDataId.getId());
        }
      }
    };
  }

  @Override
  protected TaskListener createTaskStatus(final TaskReport taskReport) {
    return new TaskListener(taskReport) {

    };
  }

  @Override
  protected TaskReport createReport() {
    return new ReadTaskReport();
  }

  /**
   * Records no tuple figures of its own; each of the four getters returns the same constant.
   */
  public static class ReadTaskReport extends TaskReport {

    @Override
    public long getTuplesOutSize() {
      // -1 is returned in place of a measured value, so code that sums or compares these figures
      // has to treat it as a special case.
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
