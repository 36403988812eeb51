package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.MergedFieldCapsResponse;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.mapping.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.tables.GetTableRequest;
import io.siren.federate.connector.tables.GetTableResponse;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.tasks.CancellableTask;

/**
 * {@code Connector} provides an abstraction layer for retrieving data from
 * a backend source.
 */
public interface Connector {

    /**
     * Validates the datasource, verifying if the connection credentials are valid.
     *
     * @param decryptedDatasource The datasource credentials.
     * @param listener            The callback listener.
     */
    void validateDatasource(Datasource decryptedDatasource, ActionListener<ConfigValidateResponse> listener);

    /**
     * Retrieves the datasource metadata.
     *
     * @param request    The datasource metadata request.
     * @param datasource The datasource.
     * @param listener   The callback listener.
     */
    void getDatasourceMetadata(MetadataRequest request, Datasource datasource, ActionListener<MetadataResponse> listener);

    /**
     * Retrieves the resource metadata.
     *
     * @param request    The resource metadata request.
     * @param datasource The datasource.
     * @param listener   The callback listener.
     */
    void getResourceMetadata(GetTableRequest request, Datasource datasource, ActionListener<GetTableResponse> listener);

    /**
     * Used to request a lock creation between all the shards in the cluster for the virtual index.
     *
     * @param request          create search lock request
     * @param targetDatasource the remote cluster where the search will be executed
     * @param index            the target virtual index
     * @param listener         the listener called when the create search lock is executed
     */
    void createSearchLock(LockCreateRequest request, Datasource targetDatasource, VirtualIndex index,
                          ActionListener<CreateSearchLockResponse> listener);

    /**
     * Used to request a lock release between all the shards and nodes in the cluster for the virtual index.
     *
     * @param request          release search lock request
     * @param targetDatasource the remote cluster where the search will be executed
     * @param index            the target virtual index
     * @param listener         the listener called when the release search lock is executed
     */
    void releaseSearchLock(LockReleaseRequest request, Datasource targetDatasource, VirtualIndex index,
                           ActionListener<ReleaseSearchLockResponse> listener);

    /**
     * Used to request a search in between all the shards in the cluster for the virtual index.
     *
     * @param virtualIndexSearchRequest request containing all the search and search metadata
     * @param targetDatasource          the remote cluster where the search will be executed
     * @param index                     the target virtual index
     * @param listener                  the listener called when the search is executed
     * @param task                      the task associated with the search operation, can be null.
     *
     */
    void search(VirtualIndexSearchRequest virtualIndexSearchRequest,
                Datasource targetDatasource, VirtualIndex index, ActionListener<VirtualIndexSearchResponse> listener,
                CancellableTask task);


    /**
     * Projection operations.
     *
     * @param request           Virtual index query request.
     * @param targetDatasource  The target datasource.
     * @param index             The virtual index used to form the query.
     * @param listener          The callback listener.
     * @param task              The associated query task, to enable cancelling the running query.
     */
    void project(VirtualIndexSearchRequest request, Datasource targetDatasource, VirtualIndex index,
                ActionListener<VirtualIndexSearchResponse> listener, CancellableTask task);

    /**
     * Used to request the mapping associated to the virtual index.
     *
     * @param encryptedDatasource the datasource representation this mapping comes from
     * @param index               the target virtual index
     * @param listener            the listener to be called when the mappings is retrieved
     */
    void getIndexMapping(Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetMappingsResponse> listener);

    /**
     * Used to obtain the mappings for the supplied list of field/wildcard expressions.
     *
     * @param indicesOptions      options to control various fields behaviour
     * @param fields              field/wildcard expression
     * @param encryptedDatasource the datasource representation this mapping comes from
     * @param index               the target virtual index
     * @param listener            the listener to be called when the mappings is retrieved
     */
    void getFieldMappings2(IndicesOptions indicesOptions, String[] fields, Datasource encryptedDatasource,
                           VirtualIndex index, ActionListener<GetFieldMappingsResponse> listener);

    /**
     * Used to obtain virtual index default query in JSON format.
     *
     * @param encryptedDatasource the datasource representation this default query comes from
     * @param virtualIndex        the target virtual index
     * @param listener            the listener to be called when the default query is retrieved
     */
    void getDefaultQuery(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener);

    /**
     * Field capabilities request.
     *
     * @param request                    field capabilities request
     * @param encryptedDatasource         the datasource representation
     * @param index                      the target virtual index
     * @param listener                   the listener to be called when the field capabilities response is available
     */
    void getFieldCapabilities(FieldCapsRequest request, Datasource encryptedDatasource,
                              VirtualIndex index, ActionListener<MergedFieldCapsResponse> listener);

}
