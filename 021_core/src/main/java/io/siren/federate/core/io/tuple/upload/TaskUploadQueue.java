/*
 * Concrete UploadQueue that adds no behaviour of its own. Its constructors pass a task listener,
 * plus either a task initialization context or the upload services, straight to the base class.
 */
package io.siren.federate.core.io.tuple.upload;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.network.UploadService;
import io.siren.federate.core.task.FederateTask;
import io.siren.federate.core.task.TaskInitializationContext;

import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

public class TaskUploadQueue extends UploadQueue {

    public TaskUploadQueue(
            FederateTask.Listener taskListener,
            TaskInitializationContext taskInitializationContext) {

        super(taskListener, taskInitializationContext);
    }

    /**
     * With this constructor the base class uses the empty task ID as the parent task.
     */
    @VisibleForTesting
    public TaskUploadQueue(
            FederateTask.Listener taskListener,
            UploadService uploadService,
            ThreadPool threadPool,
            TransportService transportService) {

        super(taskListener, uploadService, threadPool, transportService);
    }
}
