/*
 * Serves the license delete action on the elected master node. The transport framework routes the
 * request there and runs masterOperation on the management pool. The license service then does the
 * removal and completes the listener. A global metadata write block stops the request before the
 * operation runs.
 */
package io.siren.federate.core.action.license.delete;

import io.siren.federate.core.license.LicenseService;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.support.master.TransportMasterNodeAction;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.cluster.block.ClusterBlockLevel;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportService;

/**
 * Runs on the master node and removes the license from the cluster state.
 */
public class LicenseDeleteHandler extends TransportMasterNodeAction<DeleteLicenseRequest, AcknowledgedResponse> {

    private final LicenseService licenseService;

    @Inject
    public LicenseDeleteHandler(TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                                ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                                LicenseService licenseService) {
        // Registers under LicenseDeleteAction.NAME so requests of that action reach this handler;
        // requests are read with DeleteLicenseRequest::new, replies with
        // AcknowledgedResponse::readFrom, and the work runs on the management executor.
        super(LicenseDeleteAction.NAME, transportService, clusterService, threadPool, actionFilters, DeleteLicenseRequest::new,
                indexNameExpressionResolver, AcknowledgedResponse::readFrom, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.licenseService = licenseService;
    }

    @Override
    protected void masterOperation(Task task, DeleteLicenseRequest request, ClusterState state, ActionListener<AcknowledgedResponse> listener) {
        // The cluster state passed in is not consulted here; the service applies the removal and
        // completes the listener with success or failure.
        licenseService.removeLicense(request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(DeleteLicenseRequest request, ClusterState state) {
        // A non-null result means the cluster has a global metadata write block, and the framework
        // does not run masterOperation while it is present.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
