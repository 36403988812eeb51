/*
 * Builds a task by reflection, calling the public constructor that takes only a job id, so each
 * Task2 subclass passed here needs one. Any reflective failure, including an exception thrown
 * inside that constructor, is logged with its cause and rethrown as an ElasticsearchException
 * naming the class.
 */
package io.siren.federate.core.task;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;

/**
 * Custom federate task factory
 *
 */
public class TaskFactory {

    private static final Logger LOGGER = LogManager.getLogger(TaskFactory.class);

    private TaskFactory(){

    }

    public static Task2 create(final Class<? extends Task2> taskClass, String jobId){
        try {
            return taskClass.getConstructor(new Class[]{String.class}).newInstance(jobId);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            LOGGER.error("Cannot instantiate task: " + taskClass, e);
            throw new ElasticsearchException("Unable to create a task of class {}", taskClass);
        }
    }


}
