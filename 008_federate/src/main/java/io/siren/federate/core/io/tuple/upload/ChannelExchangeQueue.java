package io.siren.federate.core.io.tuple.upload;

import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.task.Task2;

import org.elasticsearch.threadpool.ThreadPool;

/**
 * The upload queue of a task: it sends the outputs of the task to their target nodes through the
 * data upload service, and reports each upload to the result builder of the task.
 */
public class ChannelExchangeQueue extends AbstractUploadQueue {

    public ChannelExchangeQueue(Task2.ResultBuilder taskListener, DataUploadService uploadService, ThreadPool threadPool) {
        super(taskListener, uploadService, threadPool);
    }
}
