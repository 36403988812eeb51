/*
 * Defines the asynchronous operations that a backend for one kind of datasource provides: config
 * validation, datasource and table metadata, acquiring and releasing search locks, search, virtual
 * index resolution and field mappings. Each method returns void and delivers its result or failure
 * through the given ActionListener, so an implementation may finish on another thread. The lock,
 * search and mapping methods receive the datasource together with the virtual index they act on.
 */
package io.siren.federate.connector.query;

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
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.tasks.CancellableTask;

public interface QueryHandler {

    void validateConfigDocument(DataSource2 datasource, ActionListener<ConfigValidateResponse> listener);

    void getDatasourceMetadata(DatasourceMetadataRequest metadataRequest, DataSource2 datasource,
            ActionListener<DatasourceMetadataResponse> listener);

    void getTableMetadata(ResourceMetadataRequest metadataRequest, DataSource2 datasource,
            ActionListener<ResourceMetadataResponse> listener);

    void acquireSearchLock(CreateLockRequest request, DataSource2 datasource, VirtualIndex targetVirtualIndex, ActionListener<CreateLockResponse> lockResponseActionListener);

    void releaseSearchLock(ReleaseLockRequest lockReleaseRequest, DataSource2 datasource, VirtualIndex targetVirtualIndex, ActionListener<ReleaseLockResponse> lockResponseActionListener);

    /**
     * The CancellableTask lets an implementation check for cancellation while the search runs;
     * QueryRouter forwards a task that may be null, so implementations must accept null here and
     * in executeSearch.
     */
    void search(VirtualIndexSearchRequest request, DataSource2 datasource, VirtualIndex targetVirtualIndex, ActionListener<VirtualIndexSearchResponse> searchResponseActionListener, CancellableTask cancellableTask);

    void executeSearch(VirtualIndexSearchRequest request, DataSource2 datasource, VirtualIndex targetVirtualIndex, ActionListener<VirtualIndexSearchResponse> connectorSearchResponseActionListener, CancellableTask task);

    /**
     * Reports its outcome as a single String; unlike the other virtual-index methods it takes no
     * request object, only the datasource and the index.
     */
    void resolveVirtualIndex(DataSource2 datasource, VirtualIndex virtualIndex, ActionListener<String> connectorSearchResponseActionListener);

    void getIndexMappings(FieldCapabilitiesRequest2 request, DataSource2 datasource, VirtualIndex targetVirtualIndex, ActionListener<IndexFieldCapsResponse> listener);

}
