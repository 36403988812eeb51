/*
 * Logs at debug level, once a join task completes, its job id, type and the time its report says
 * it took.
 */
package io.siren.federate.core.task.join;

import io.siren.federate.core.task.TimedTask;
import io.siren.federate.core.task.TimeoutTaskReport;

class JoinTaskListener extends TimedTask.TimedTaskListener {

	final JoinTask outer;

	JoinTaskListener(final JoinTask outer, TimeoutTaskReport taskReport) {
		// Binds the task as the enclosing instance of the inner listener class.
		outer.super(taskReport);
		this.outer = outer;
	}

	@Override
	public void onComplete() {
		super.onComplete();

		JoinReport report = (JoinReport) this.getReport();

		outer.logger.debug("[{}][{}] Completed in {} ms",
				new Object[] { outer.getJobId(),
						outer.getType(),
						report.getTookInMillis() });
	}
}
