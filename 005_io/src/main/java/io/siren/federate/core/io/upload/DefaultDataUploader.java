/*
 * Concrete uploader that adds nothing to AbstractDataUploader, so it uses the inherited queueing,
 * concurrency limit and purge-on-failure behaviour unchanged.
 */
package io.siren.federate.core.io.upload;

import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task2.FederateTask;

import org.elasticsearch.threadpool.ThreadPool;

public class DefaultDataUploader extends AbstractDataUploader {

    public DefaultDataUploader(FederateTask.TaskListener taskListener, DataUploadService uploadService, ThreadPool threadPool) {
        super(taskListener, uploadService, threadPool);
    }

}
