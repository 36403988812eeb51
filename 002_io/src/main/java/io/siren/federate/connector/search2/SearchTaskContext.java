/*
 * Carries the services a search job needs on top of the common task context: the virtual index
 * service that runs searches and the Elasticsearch task the job is attached to.
 * SearchJob.initialize reads both public fields directly and casts task to FederateTask.
 */
package io.siren.federate.connector.search2;

import io.siren.federate.connector.virtualindex2.VirtualIndexService;
import io.siren.federate.core.upload.DataUploadService;
import io.siren.federate.core.memory.BufferAllocatorService;
import io.siren.federate.core.task2.TaskContext;

import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;

public class SearchTaskContext extends TaskContext {

    public final VirtualIndexService virtualIndexService;
    public final Task task;

    public SearchTaskContext(Settings settings,
                             ThreadPool threadPool,
                             ClusterService clusterService,
                             DataUploadService dataUploadService,
                             IndexNameExpressionResolver indexNameExpressionResolver,
                             BufferAllocatorService bufferAllocatorService,
                             VirtualIndexService virtualIndexService,
                             Task task) {

        // null is passed for two of the base constructor's arguments, which this context does not
        // supply.
        super(settings, threadPool, clusterService, null, dataUploadService, indexNameExpressionResolver, null, bufferAllocatorService);
        this.virtualIndexService = virtualIndexService;
        this.task = task;
    }
}
