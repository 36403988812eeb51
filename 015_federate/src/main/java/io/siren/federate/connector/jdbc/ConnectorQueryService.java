/*
 * Routes connector requests for a datasource to one of three Connector handlers, picked by the
 * datasource's configuration type: JDBC, ELASTIC or FEDERATE. The id-based entry points (config
 * validation, table resolution and metadata) first check the node's JDBC flag. They then fetch the
 * datasource through the cluster client, decrypt it, and send a not-found response when it is
 * missing. The other entry points receive a Datasource from the caller and dispatch at once.
 * Starting loads the Calcite JDBC driver class, and stopping closes the shared Calcite provider.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.MergedFieldCapsResponse;
import io.siren.federate.connector.action.config.get.ActionRequestBuilder2;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.datasource.get.DatasourceAction;
import io.siren.federate.connector.action.datasource.get.DatasourceGetResponse;
import io.siren.federate.connector.action.mapping.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.tables.GetTableRequest;
import io.siren.federate.connector.tables.GetTableResponse;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;
import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceConfig;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.provider.CalciteProvider;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.tasks.CancellableTask;

/**
 * A lifecycle component that dispatches connector queries to the handler of each
 * datasource's configuration type, and closes the Calcite provider when stopped.
 */
public class ConnectorQueryService extends AbstractLifecycleComponent {
    private final static Logger logger = LogManager.getLogger(ConnectorQueryService.class);

    /**
     * Read once from ConnectorSettings.JDBC_ENABLED in the constructor and final, so this instance
     * keeps the value it saw at construction.
     */
    private final boolean jdbcEnabled;
    private final DatasourceService datasourceService;
    private final Client client;
    private final CalciteProvider calciteProvider;
    /**
     * The three handlers that handlerFor returns, one for each ConfigurationType case; every
     * dispatching method below picks its target through that switch.
     */
    private final JdbcConnector jdbcQueryHandler;
    private final RemoteClusterSearchAdapter elasticsearchQueryHandler;
    private final PlannedSearchConnector federateQueryHandler;
    private final Settings settings;

    @Inject
    public ConnectorQueryService(Settings settings,
                                 AuthenticatedClient clientService,
                                 DatasourceService datasourceService,
                                 CalciteProvider calciteProviderService,
                                 JdbcConnector jdbcQueryHandler,
                                 RemoteClusterSearchAdapter elasticsearchQueryHandler,
                                 PlannedSearchConnector federateQueryHandler) {
        this.settings = settings;
        jdbcEnabled = ConnectorSettings.JDBC_ENABLED.get(settings);
        this.client = clientService.getClient();
        this.datasourceService = datasourceService;
        this.calciteProvider = calciteProviderService;
        this.jdbcQueryHandler = jdbcQueryHandler;
        this.elasticsearchQueryHandler = elasticsearchQueryHandler;
        this.federateQueryHandler = federateQueryHandler;
    }

    /**
     * Called only by getConfig, resolveTable and getMetadata, and before loadDatasource runs. It
     * throws synchronously, so those callers see the exception directly rather than through
     * listener.onFailure.
     */
    private void ensureEnabled() {
        if (!jdbcEnabled){
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
    }

    /**
     * Fetches the stored datasource with DatasourceAction and gives the listener the decrypted
     * copy, or null when the document is not found. Callers must therefore read null as "missing"
     * rather than as an error. Transport failures are passed to onFailure unchanged.
     */
    private void loadDatasource(String id, ActionListener<Datasource> listener) {
        new ActionRequestBuilder2<DatasourceGetResponse>(client, DatasourceAction.INSTANCE)
                .setId(id).execute(ActionListener.wrap(getDatasourceResponse -> {
                    if (!getDatasourceResponse.isFound()) {
                        listener.onResponse(null);
                    } else {
                        listener.onResponse(datasourceService.decrypt(getDatasourceResponse.getDatasource()));
                    }
        }, listener::onFailure));
    }

    @Nonnull
    private Connector handlerFor(ConfigurationType configurationType) {
        // A config without a type fails here with a readable message instead of the
        // NullPointerException that a switch on a null enum would raise.
        if (configurationType == null) {
            throw new ElasticsearchException("The configuration type is null.");
        }
        switch(configurationType) {
            case JDBC: return jdbcQueryHandler;
            case ELASTIC: return elasticsearchQueryHandler;
            case FEDERATE: return federateQueryHandler;
            // Any configuration type other than the three cases above ends here.
            default: throw new ElasticsearchException("Unsupported configuration type: {}.", configurationType);
        }
    }

    /**
     * Answers with a not-found status if the datasource does not exist, otherwise lets the
     * datasource's handler validate it.
     */
    public void getConfig(ConfigDocumentGetRequest request, ActionListener<ConfigValidateResponse> listener) {
        ensureEnabled();
        String id = request.getId();
        // handlerFor may throw inside this callback; ActionListener.wrap catches exceptions from
        // the response handler and passes them to listener.onFailure, so the caller still gets
        // exactly one answer.
        loadDatasource(id, ActionListener.wrap(decryptedDatasource -> {
            if (decryptedDatasource == null) {
                // A missing datasource is answered as a normal response rather than a failure,
                // with both boolean arguments false.
                listener.onResponse(new ConfigValidateResponse(id, false, false));
                return;
            } else {
                handlerFor(decryptedDatasource.getConfig().getConfigurationType())
                            .validateDatasource(decryptedDatasource, listener);
            }
        }, listener::onFailure));
    }

    public void resolveTable(GetTableRequest request, ActionListener<GetTableResponse> listener) {
        ensureEnabled();
        // Same three steps as getConfig: check the flag, load and decrypt, then either answer not
        // found or dispatch to the handler for the type.
        loadDatasource(request.getId(), ActionListener.wrap(decryptedDatasource -> {
            if (decryptedDatasource == null) {
                // Echoes the requested id, catalog, schema and resource, so the caller can tell
                // which lookup came back empty; the second argument is false and the last is null.
                listener.onResponse(new GetTableResponse(request.getId(), false, request.getCatalog(),
                        request.getSchema(), request.getResource(), null));
            } else {
                handlerFor(decryptedDatasource.getConfig().getConfigurationType())
                    .getResourceMetadata(request, decryptedDatasource, listener);
            }
        }, listener::onFailure));
    }

    /**
     * Retrieves the metadata of the underlying datasource through its handler.
     */
    public void getMetadata(MetadataRequest request, ActionListener<MetadataResponse> listener) {
        ensureEnabled();
        loadDatasource(request.getId(), ActionListener.wrap(decryptedDatasource -> {
            if (decryptedDatasource == null) {
                // Not found becomes a regular response carrying the id, false and null, not a
                // failure.
                listener.onResponse(new MetadataResponse(request.getId(), false, null));
            } else {
                handlerFor(decryptedDatasource.getConfig().getConfigurationType())
                        .getDatasourceMetadata(request, decryptedDatasource, listener);
            }
        }, listener::onFailure));
    }

    /**
     * Unlike the id-based methods, this neither checks the JDBC flag nor loads anything; the
     * caller supplies the datasource. A null or unknown type makes handlerFor throw synchronously
     * to the caller instead of reaching the listener.
     */
    public void createSearchLock(LockCreateRequest request,
                                 Datasource targetDatasource,
                                 VirtualIndex index,
                                 ActionListener<CreateSearchLockResponse> listener) {
        handlerFor(targetDatasource.getConfig().getConfigurationType())
                .createSearchLock(request, targetDatasource, index, listener);
    }

    public void releaseSearchLock(LockReleaseRequest request,
                                  Datasource targetDatasource,
                                  VirtualIndex index,
                                  ActionListener<ReleaseSearchLockResponse> listener) {
        // Uses the same type lookup as createSearchLock, so a release for a datasource of the same
        // type reaches the handler of the same type.
        handlerFor(targetDatasource.getConfig().getConfigurationType())
                .releaseSearchLock(request, targetDatasource, index, listener);
    }

    /**
     * Runs a search on the underlying datasource.
     */
    public void execute(VirtualIndexSearchRequest request,
                        Datasource targetDatasource,
                        VirtualIndex index,
                        ActionListener<VirtualIndexSearchResponse> listener,
                        @Nullable CancellableTask task) {
        // The task may be null and is handed on unchanged to the handler's search.
        handlerFor(targetDatasource.getConfig().getConfigurationType())
                .search(request, targetDatasource, index, listener, task);
    }

    public void executeTask(VirtualIndexSearchRequest request,
                            Datasource targetDatasource,
                            VirtualIndex index,
                            ActionListener<VirtualIndexSearchResponse> listener,
                            @Nullable CancellableTask task) {
        // Same dispatch as execute, but it calls the handler's project method instead of search.
        handlerFor(targetDatasource.getConfig().getConfigurationType())
                .project(request, targetDatasource, index, listener, task);
    }

    /**
     * Retrieves the index mappings of a virtual index through its datasource's handler.
     */
    public void getMappings(Datasource encryptedDatasource,
                            VirtualIndex index,
                            ActionListener<GetMappingsResponse> listener) {
        // The datasource goes to the handler exactly as given, without the decryption that
        // loadDatasource applies on the id-based paths.
        handlerFor(encryptedDatasource.getConfig().getConfigurationType())
                .getIndexMapping(encryptedDatasource, index, listener);
    }

    /**
     * Retrieves field mappings of a virtual index through its datasource's handler.
     */
    public void getFieldMappings(IndicesOptions indicesOptions,
                                 String[] fields,
                                 Datasource encryptedDatasource,
                                 VirtualIndex index,
                                 ActionListener<GetFieldMappingsResponse> listener) {
        // The indices options and field names are forwarded unchanged to the handler's
        // getFieldMappings2.
        handlerFor(encryptedDatasource.getConfig().getConfigurationType())
                .getFieldMappings2(indicesOptions, fields, encryptedDatasource, index, listener);
    }

    /**
     * Retrieves field capabilities of a virtual index through its datasource's handler.
     */
    public void getFieldCapabilities(FieldCapsRequest request,
                                     Datasource encryptedDatasource,
                                     VirtualIndex index,
                                     ActionListener<MergedFieldCapsResponse> listener) {
        handlerFor(encryptedDatasource.getConfig().getConfigurationType())
                .getFieldCapabilities(request, encryptedDatasource, index, listener);
    }

    public void resolveVirtualIndex(Datasource encryptedDatasource,
                                    VirtualIndex virtualIndex,
                                    ActionListener<String> listener) {
        // The listener receives the handler's default query for the virtual index as a String.
        handlerFor(encryptedDatasource.getConfig().getConfigurationType())
                .getDefaultQuery(encryptedDatasource, virtualIndex, listener);
    }

    @Override
    protected void doStart() {
        logger.info("Starting connector query service");
        try {
            // Loading the driver class by name runs its static initialiser, which for a JDBC 4
            // driver registers it with DriverManager.
            Class.forName("org.apache.calcite.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            // A missing driver is only logged; doStart does not rethrow, so the component still
            // starts.
            logger.error("Could not load Calcite JDBC driver.");
            e.printStackTrace();
        }
    }

    @Override
    protected void doStop() {
        logger.info("Stopping connector query service");
        // The Calcite provider is released on stop; doClose below does nothing.
        calciteProvider.close();
    }

    @Override
    protected void doClose() {
    }
}
