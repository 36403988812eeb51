/*
 * Declares the asynchronous operations that one kind of datasource serves. Every method answers
 * through an ActionListener instead of returning a value. The caller passes in the datasource, and
 * for index operations also the virtual index, so an implementation gets its target on each call.
 * The two search methods, projectVirtualIndex and searchVirtualIndex, share a signature and accept
 * a CancellableTask that may be null.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.tasks.CancellableTask;

/**
 * The operations a kind of datasource serves. The query service picks the connector by the type
 * of the datasource configuration.
 */
public interface DatasourceConnector {

    /**
     * The parameter name marks this datasource as decrypted. getFieldCapabilities and
     * getDefaultQuery, by contrast, name theirs encrypted. The result reaches the listener as a
     * ConfigValidateResponse.
     */
    void validateDatasource(DataSource2 decryptedDatasource, ActionListener<ConfigValidateResponse> listener);

    /**
     * Covers the datasource as a whole. getResourceMetadata, below, answers a
     * ResourceMetadataRequest instead.
     */
    void getDatasourceMetadata(DatasourceMetadataRequest request, DataSource2 datasource, ActionListener<DatasourceMetadataResponse> listener);

    void getResourceMetadata(ResourceMetadataRequest request, DataSource2 datasource, ActionListener<ResourceMetadataResponse> listener);

    /**
     * Reads the whole result of the search, page by page.
     */
    void projectVirtualIndex(VirtualIndexSearchRequest request, DataSource2 targetDatasource, VirtualIndex index,
                             ActionListener<VirtualIndexSearchResponse> listener, @Nullable CancellableTask task);

    /**
     * Like the searches, the lock operations take both the datasource and the virtual index.
     * Create and release each have their own request and response types from the core search lock
     * actions.
     */
    void createSearchLock(CreateLockRequest request, DataSource2 targetDatasource, VirtualIndex index,
                          ActionListener<CreateLockResponse> listener);

    void releaseSearchLock(ReleaseLockRequest request, DataSource2 targetDatasource, VirtualIndex index,
                           ActionListener<ReleaseLockResponse> listener);

    /**
     * Runs the search as one request.
     */
    void searchVirtualIndex(VirtualIndexSearchRequest request, DataSource2 targetDatasource, VirtualIndex index,
                            ActionListener<VirtualIndexSearchResponse> listener, @Nullable CancellableTask task);

    /**
     * Answers the listener with an IndexFieldCapsResponse for the given virtual index.
     */
    void getFieldCapabilities(FieldCapabilitiesRequest2 request, DataSource2 encryptedDatasource, VirtualIndex index,
                              ActionListener<IndexFieldCapsResponse> listener);

    /**
     * The default query reaches the listener as a plain string, built for the given virtual index.
     */
    void getDefaultQuery(DataSource2 encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener);
}
