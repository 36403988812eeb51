/*
 * Serves the license get action on the master, or locally when asked. masterOperation looks up the
 * license metadata in the given cluster state and decodes its bytes as UTF-8. It then completes
 * the listener once the license service's asynchronous validation finishes. A failed validation
 * reaches the listener as a failure, and a global metadata read block prevents the read.
 */
package io.siren.federate.core.action.license.get;

import java.nio.charset.StandardCharsets;

import io.siren.federate.core.license.LicenseMetadata;
import io.siren.federate.core.license.LicenseService;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.ActionFilters;
import org.elasticsearch.action.support.master.TransportMasterNodeReadAction;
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
 * Reads the stored license content from the cluster state and asks the license service whether
 * it is valid. Without a stored license the response has no content and is not valid.
 */
public class LicenseGetHandler extends TransportMasterNodeReadAction<GetLicenseRequest, GetLicenseResponse> {

    private final LicenseService licenseService;

    @Inject
    public LicenseGetHandler(TransportService transportService, ClusterService clusterService, ThreadPool threadPool,
                             ActionFilters actionFilters, IndexNameExpressionResolver indexNameExpressionResolver,
                             LicenseService licenseService) {
        // Registers under LicenseGetAction.NAME; requests are read with GetLicenseRequest::new,
        // replies with GetLicenseResponse::new, and the work runs on the management executor.
        super(LicenseGetAction.NAME, transportService, clusterService, threadPool, actionFilters, GetLicenseRequest::new,
                indexNameExpressionResolver, GetLicenseResponse::new, threadPool.executor(ThreadPool.Names.MANAGEMENT));
        this.licenseService = licenseService;
    }

    @Override
    protected void masterOperation(Task task, GetLicenseRequest request, ClusterState state, ActionListener<GetLicenseResponse> listener) {
        // The metadata may be missing entirely or present without data; either way the reply has
        // null content and valid false, and the service is not called.
        LicenseMetadata metadata = state.metadata().custom(LicenseMetadata.TYPE_NAME);
        if (metadata == null || metadata.getLicenseData() == null) {
            listener.onResponse(new GetLicenseResponse(null, false));
            return;
        }
        // The text comes from the state passed to this call and is captured by the callback below,
        // while validity comes from the service's own check.
        String content = new String(metadata.getLicenseData(), StandardCharsets.UTF_8);
        licenseService.validateLicenseAsync().whenComplete((validation, e) -> {
            if (e != null) {
                // whenComplete hands over a Throwable, but onFailure accepts only an Exception, so
                // anything else, such as an Error, is wrapped in an ElasticsearchException.
                listener.onFailure(e instanceof Exception ex ? ex : new ElasticsearchException(e));
            } else {
                listener.onResponse(new GetLicenseResponse(content, validation.valid()));
            }
        });
    }

    @Override
    protected ClusterBlockException checkBlock(GetLicenseRequest request, ClusterState state) {
        // Reading is refused while the cluster has a global metadata read block.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }
}
