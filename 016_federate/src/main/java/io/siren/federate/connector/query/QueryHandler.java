package io.siren.federate.connector.query;

import io.siren.federate.connector.action.configdocument.validate.ValidateConfigDocumentResponse;
import io.siren.federate.connector.action.index.mappings.ConnectorFieldCapabilitiesRequest;
import io.siren.federate.connector.action.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.action.metadata.GetMetadataResponse;
import io.siren.federate.connector.action.metadata.MetadataResponse;
import io.siren.federate.connector.action.metadata.TableMetadataRequest;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.resolver.VirtualIndex;
import io.siren.federate.core.mapping.fieldcaps.FieldCapabilitiesResponse2;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockCreateResponse;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.LockReleaseResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.tasks.CancellableTask;

/**
 * Backend-specific operations. QueryRouter picks one implementation per datasource from its
 * configuration type (JDBC, ELASTIC or FEDERATE). Every method returns void, so its result arrives
 * only through the given listener.
 */
public interface QueryHandler {

    void validateConfigDocument(Datasource datasource, ActionListener<ValidateConfigDocumentResponse> listener);

    void getDatasourceMetadata(DatasourceMetadataRequest metadataRequest, Datasource datasource,
            ActionListener<MetadataResponse> listener);

    void getTableMetadata(TableMetadataRequest metadataRequest, Datasource datasource,
            ActionListener<GetMetadataResponse> listener);

    /**
     * The lock operations take the datasource and target virtual index, so each backend can scope
     * the lock to that index.
     */
    void acquireSearchLock(LockCreateRequest request, Datasource datasource, VirtualIndex targetVirtualIndex, ActionListener<LockCreateResponse> lockResponseActionListener);

    void releaseSearchLock(LockReleaseRequest lockReleaseRequest, Datasource datasource, VirtualIndex targetVirtualIndex, ActionListener<LockReleaseResponse> lockResponseActionListener);

    void search(ConnectorSearchRequest request, Datasource datasource, VirtualIndex targetVirtualIndex, ActionListener<ConnectorSearchResponse> searchResponseActionListener, CancellableTask cancellableTask);

    void executeSearch(ConnectorSearchRequest request, Datasource datasource, VirtualIndex targetVirtualIndex, ActionListener<ConnectorSearchResponse> connectorSearchResponseActionListener, CancellableTask task);

    /**
     * The resolved virtual index is delivered to the listener as a single String.
     */
    void resolveVirtualIndex(Datasource datasource, VirtualIndex virtualIndex, ActionListener<String> connectorSearchResponseActionListener);

    void getIndexMappings(ConnectorFieldCapabilitiesRequest request, Datasource datasource, VirtualIndex targetVirtualIndex, ActionListener<FieldCapabilitiesResponse2> listener);

}
