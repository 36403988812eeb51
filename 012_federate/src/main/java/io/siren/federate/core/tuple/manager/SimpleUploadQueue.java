/*
 * Concrete throttled upload queue adding no behaviour; it allows one upload at a time unless
 * setMaxConcurrentUploads raises the limit.
 */
package io.siren.federate.core.tuple.manager;

import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.task.Task.TaskListener;

public class SimpleUploadQueue extends ThrottledUploadQueue {
    public SimpleUploadQueue(TaskListener taskListener, DataUploadService uploadService) {
        super(taskListener, uploadService);
    }
}
