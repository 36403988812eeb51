package io.siren.federate.core.action.planner;

import java.util.Map;

import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.tasks.TaskId;

/**
 * The task of a planner request. Cancelling it stops the job that runs the request: the task
 * nodes of the job check it before they start.
 */
public class CancellableTask2 extends CancellableTask {

    public CancellableTask2(long id, String type, String action, String description, TaskId parentTaskId,
                            Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }
}
