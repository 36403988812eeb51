package io.siren.federate.core.action.job;

import org.elasticsearch.tasks.TaskCancelledException;

/**
 * Thrown where a job's work notices that the job was cancelled, so that the work stops.
 */
public class CancelledJobException extends TaskCancelledException {

    public CancelledJobException() {
        super("The job was cancelled");
    }
}
