package io.siren.federate.core.action.planner;

import java.util.Map;

import org.elasticsearch.tasks.TaskId;

/**
 * The task of a close point in time request.
 */
public class ClosePitTask extends CancellableTask2 {

    public ClosePitTask(long id, String type, String action, String description, TaskId parentTaskId,
                        Map<String, String> headers) {
        super(id, type, action, description, parentTaskId, headers);
    }
}
