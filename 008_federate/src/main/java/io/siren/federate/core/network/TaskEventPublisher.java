/*
 * Forwards data-upload events to the event bus held by its ResultBuilder. Every publish method
 * posts to that same bus, so subscribers tell outcomes apart only by the event's type.
 */
package io.siren.federate.core.network;

import io.siren.federate.core.task.TaskEvent;
import io.siren.federate.core.task.Task2.ResultBuilder;

public abstract class TaskEventPublisher {
    private final ResultBuilder taskListener;

    public TaskEventPublisher(ResultBuilder taskListener) {
        this.taskListener = taskListener;
    }

    public ResultBuilder getTaskListener() {
        return taskListener;
    }

    public void publishCompleted(TaskEvent.DataUploadEvent event) {
        taskListener.getEventBus().post(event);
    }

    public void publishProgress(TaskEvent.DataUploadResponseEvent event) {
        taskListener.getEventBus().post(event);
    }

    public void publishCancelled(TaskEvent.DataUploadCancelEvent event) {
        taskListener.getEventBus().post(event);
    }

    public void publishFailed(TaskEvent.DataUploadFailureEvent event) {
        taskListener.getEventBus().post(event);
    }
}
