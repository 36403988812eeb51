/*
 * Forwards data upload task events to the event bus of the FederateTask.TaskListener it holds for
 * its whole lifetime.
 */
package io.siren.federate.core.messaging;

import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskEvent;

/**
 * Base class that posts task events to the event bus of a task listener.
 */
public abstract class TaskEventBroker {
    private final FederateTask.TaskListener taskListener;


    public TaskEventBroker(FederateTask.TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public FederateTask.TaskListener getTaskListener() {
        return taskListener;
    }

    /**
     * All four overloads post to the same event bus in the same way; they differ only in the event
     * type the caller must supply.
     */
    public void postEvent(TaskEvent.DataUploadEvent event) {
        taskListener.getEventBus().post(event);
    }

    public void postEvent(TaskEvent.DataUploadResponseEvent event) {
        taskListener.getEventBus().post(event);
    }

    public void postEvent(TaskEvent.DataUploadCancelEvent event) {
        taskListener.getEventBus().post(event);
    }

    public void postEvent(TaskEvent.DataUploadFailureEvent event) {
        taskListener.getEventBus().post(event);
    }
}
