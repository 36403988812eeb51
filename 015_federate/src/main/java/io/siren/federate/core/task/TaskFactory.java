/*
 * Creates tasks by reflection from their class and a job id.
 */
package io.siren.federate.core.task;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;

public class TaskFactory {
	
	private static final Logger LOGGER = LogManager.getLogger(TaskFactory.class);
	
	private TaskFactory() {}
	
	public static FederateTask createTask(Class<? extends FederateTask> taskClass, String jobId) {
		FederateTask instance=null;
		try {
			// getConstructor finds only public constructors, so every task class must declare a
			// public constructor taking just the job id String.
			Constructor<? extends FederateTask> constructor = taskClass.getConstructor(String.class);
			instance = constructor.newInstance(jobId);
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			LOGGER.error("Cannot instantiate task: "+taskClass, e);
			// Any reflective failure, including an exception thrown by the constructor itself, is
			// logged with its stack trace and surfaces as an ElasticsearchException that names the
			// class through the {} placeholder.
			throw new ElasticsearchException("Unable to create a task of class {}", taskClass);
		}
		return instance;
	}

}
