/*
 * Extends TaskContext with the shard task it serves, so code holding the context can reach that
 * task as well as the shared node services.
 */
package io.siren.federate.core.task;

import io.siren.federate.core.action.task.FederateShardTask;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.messaging.DataUploadService;

import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.search.SearchService;
import org.elasticsearch.threadpool.ThreadPool;

public class CancellableShardTaskContext extends TaskContext {
	
	private final FederateShardTask task;

	public CancellableShardTaskContext(
			ThreadPool threadPool,
			ClusterService clusterService,
			DataStagingService dataStagingService,
			DataUploadService dataUploadService,
			SearchService searchService, BufferAllocatorService bufferAllocatorService,
			FederateShardTask federateCancellableShardTask) {
		// The context's esTaskId is taken from the shard task's own id, so the two always match; a
		// null task fails here with a NullPointerException before any field is set.
		super(federateCancellableShardTask.getId(), threadPool, clusterService, dataStagingService, dataUploadService, searchService, bufferAllocatorService);
		
		task=federateCancellableShardTask;
	}
	
	public FederateShardTask getTask() {
		return task;
	}

}
