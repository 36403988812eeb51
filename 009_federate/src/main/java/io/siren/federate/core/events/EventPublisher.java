/*
 * Forwards data upload events, covering start, response, cancel and failure, to the event bus of
 * the job listener supplied at construction. The typed overloads limit what may be posted, and
 * each one posts straight to that bus. Subclasses supply no abstract members and inherit this
 * behaviour.
 */
package io.siren.federate.core.events;

import io.siren.federate.core.task.Job;
import io.siren.federate.core.task.TaskEvent;

public abstract class EventPublisher {

    private final Job.JobListener taskListener;

    public EventPublisher(final Job.JobListener taskListener) {
        this.taskListener = taskListener;
    }

    public Job.JobListener getTaskListener() {
        return taskListener;
    }

    public void publish(final TaskEvent.DataUploadEvent event) {
        this.taskListener.getEventBus().post(event);
    }

    public void publish(final TaskEvent.DataUploadResponseEvent event) {
        this.taskListener.getEventBus().post(event);
    }

    public void publish(final TaskEvent.DataUploadCancelEvent event) {
        this.taskListener.getEventBus().post(event);
    }

    public void publish(final TaskEvent.DataUploadFailureEvent event) {
        this.taskListener.getEventBus().post(event);
    }
}
