/*
 * Serves the license put action on the elected master node. The framework routes the request there
 * and runs masterOperation on the management pool. The request is then handed to the license
 * service, which completes the listener. The request's own validation accepts anything, so the
 * content reaches the service as it was sent.
 */
package io.siren.federate.core.action.license.put;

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
 * Runs on the master node: the license service decodes the content and stores it in the cluster
 * state.
 */
public class LicensePutHandler extends TransportMasterNodeAction<PutLicenseRequest, AcknowledgedResponse> {

    private final LicenseService licenseService;

    @Inject
    public LicensePutHandler(TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                             ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                             LicenseService licenseService) {
        // Registers under LicensePutAction.NAME; requests are read with PutLicenseRequest::new,
        // replies with AcknowledgedResponse::readFrom, and the work runs on the management
        // executor.
        super(LicensePutAction.NAME, transportService, clusterService, threadPool, actionFilters, PutLicenseRequest::new,
                indexNameExpressionResolver, AcknowledgedResponse::readFrom, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.licenseService = licenseService;
    }

    @Override
    protected void masterOperation(Task task, PutLicenseRequest request, ClusterState state, ActionListener<AcknowledgedResponse> listener) {
        // The whole request with its raw bytes is passed on; the cluster state argument is not
        // used here.
        licenseService.registerLicense(request, listener);
    }

    @Override
    protected ClusterBlockException checkBlock(PutLicenseRequest request, ClusterState state) {
        // Installing is refused while the cluster has a global metadata write block.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
