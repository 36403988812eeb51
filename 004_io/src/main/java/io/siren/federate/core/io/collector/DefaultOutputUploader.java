/*
 * Concrete uploader that adds nothing to the queuing and bounded dispatch it inherits.
 */
package io.siren.federate.core.io.collector;

import io.siren.federate.core.task.TaskService;
import io.siren.federate.core.upload.DataUploadService;

/**
 * Default {@link AbstractOutputUploader}.
 */
public class DefaultOutputUploader extends AbstractOutputUploader {

  public DefaultOutputUploader(TaskService.TaskListener taskListener, DataUploadService uploadService) {
    super(taskListener, uploadService);
  }

}
