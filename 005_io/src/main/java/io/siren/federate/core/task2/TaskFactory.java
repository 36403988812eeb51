/*
 * Creates a Task2 subclass by reflection through its public constructor that takes a single
 * String, the job id. Any reflective failure, including a constructor that throws, is logged and
 * returned as null, so callers have to check for null.
 */
package io.siren.federate.core.task2;

import io.siren.federate.core.task.Task2;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TaskFactory.class);
    
    public static Task2 createTask(Class<? extends Task2> taskClass, String jobId) {
        try {
            return taskClass.getConstructor(String.class).newInstance(jobId);
            
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            LOG.error("Cannot instantiate task: " + taskClass, e);
            return null;
        }
    }
}
