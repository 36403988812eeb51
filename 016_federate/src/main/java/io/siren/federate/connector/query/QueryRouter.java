/*
 * Routes connector requests to the JDBC, Elastic or Federate query handler according to the
 * datasource's configuration type. The validation and metadata entry points receive only a
 * datasource id: each first requires JDBC to be enabled on this node, then fetches the stored
 * datasource through the client, decrypts it and delegates, answering a missing datasource with a
 * negative response rather than a failure. The lock, search, mapping and resolution entry points
 * are given an already loaded datasource and delegate straight away without the JDBC check. As a
 * lifecycle component it loads the Calcite JDBC driver class on start and closes the Calcite
 * provider service on stop.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.configdocument.get.GetConfigDocumentRequest;
import io.siren.federate.connector.action.configdocument.get.GetConfigDocumentRequestBuilder;
import io.siren.federate.connector.action.configdocument.validate.ValidateConfigDocumentResponse;
import io.siren.federate.connector.action.datasource.internalget.GetDatasourceInternalAction;
import io.siren.federate.connector.action.datasource.internalget.GetDatasourceInternalResponse;
import io.siren.federate.connector.action.index.mappings.ConnectorFieldCapabilitiesRequest;
import io.siren.federate.connector.action.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.action.metadata.GetMetadataResponse;
import io.siren.federate.connector.action.metadata.MetadataResponse;
import io.siren.federate.connector.action.metadata.TableMetadataRequest;
import io.siren.federate.connector.action.search.ConnectorSearchRequest;
import io.siren.federate.connector.action.search.ConnectorSearchResponse;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.resolver.VirtualIndex;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.provider.CalciteProviderService;
import io.siren.federate.core.mapping.fieldcaps.FieldCapabilitiesResponse2;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockCreateResponse;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.LockReleaseResponse;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.tasks.CancellableTask;

public class QueryRouter extends AbstractLifecycleComponent {

    private static final Logger logger = LogManager.getLogger(QueryRouter.class);

    /**
     * Read once in the constructor from ConnectorSettings.JDBC_ENABLED, so this instance does not
     * see later setting changes; only the three id-based entry points consult it.
     */
    private final boolean jdbcEnabled;

    private final DatasourceService datasourceService;

    /**
     * Taken from ClientService at construction and used only by loadDatasource to run
     * GetDatasourceInternalAction.
     */
    private final Client client;

    /**
     * Closed in doStop; nothing else in this class uses it.
     */
    private final CalciteProviderService calciteProviderService;

    /**
     * This handler and the two below are what getQueryHandler returns for the JDBC, ELASTIC and
     * FEDERATE configuration types respectively.
     */
    private final JdbcQueryHandler jdbcQueryHandler;

    private final ElasticQueryHandler elasticQueryHandler;

    private final FederateQueryHandler federateQueryHandler;

    private final Settings settings;

    /**
     * Built by the Elasticsearch injector; every dependency is fixed at construction, so the
     * handlers and client do not change for the life of the router.
     */
    @Inject
    public QueryRouter(final Settings settings, final ClientService clientService,
            final DatasourceService datasourceService, final CalciteProviderService calciteProviderService,
            final JdbcQueryHandler jdbcQueryHandler,
            final ElasticQueryHandler elasticQueryHandler, final FederateQueryHandler federateQueryHandler) {
        this.settings = settings;
        this.jdbcEnabled = ConnectorSettings.JDBC_ENABLED.get(settings);
        this.client = clientService.getClient();
        this.datasourceService = datasourceService;
        this.calciteProviderService = calciteProviderService;
        this.jdbcQueryHandler = jdbcQueryHandler;
        this.elasticQueryHandler = elasticQueryHandler;
        this.federateQueryHandler = federateQueryHandler;
    }

    /**
     * Throws synchronously instead of calling a listener, so on a disabled node the id-based entry
     * points raise the exception to their own caller before any lookup is sent.
     */
    private void checkJdbcEnabled() {
        if (!this.jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
    }

    /**
     * Looks up the stored datasource by id and completes the listener with null when no document
     * is found, so every caller must handle a null datasource; lookup failures go to onFailure.
     */
    private void loadDatasource(final String id, final ActionListener<Datasource> listener) {
        final GetConfigDocumentRequestBuilder<GetDatasourceInternalResponse> builder = new GetConfigDocumentRequestBuilder<GetDatasourceInternalResponse>(
                client, GetDatasourceInternalAction.INSTANCE)
                .withId(id);

        builder.execute(
                ActionListener.wrap(getDatasourceResponse -> {
                    if (!getDatasourceResponse.isFound()) {
                        listener.onResponse(null);
                    } else {
                        // Decryption runs inside the handler wrapped by ActionListener.wrap, so an
                        // exception it throws is delivered to listener.onFailure instead of
                        // escaping.
                        listener.onResponse(datasourceService.decrypt(getDatasourceResponse.getDatasource()));
                    }
                }, listener::onFailure));
    }

    /**
     * The explicit null check gives a readable error, since a switch on a null enum would throw
     * NullPointerException; for example ELASTIC yields elasticQueryHandler. Errors here are
     * thrown, not sent to a listener.
     */
    @Nonnull
    private QueryHandler getQueryHandler(final ConfigurationType configurationType) {
        if (configurationType == null) {
            throw new ElasticsearchException("The configuration type is null.");
        }

        switch (configurationType) {
            case JDBC:
                return this.jdbcQueryHandler;
            case ELASTIC:
                return this.elasticQueryHandler;
            case FEDERATE:
                return this.federateQueryHandler;
            default:
                // Any enum constant other than the three above reaches this branch;
                // ElasticsearchException fills the {} placeholder with the type.
                throw new ElasticsearchException("Unsupported configuration type: {}.", configurationType);
        }
    }

    /**
     * Validates the stored datasource with the given id; the response listener is handed straight
     * to the chosen handler.
     */
    public void validateConfigDocument(final GetConfigDocumentRequest request,
            final ActionListener<ValidateConfigDocumentResponse> listener) {
        checkJdbcEnabled();

        final String id = request.getId();

        loadDatasource(
                id,
                ActionListener.wrap(
                        datasource -> {
                            // A missing datasource is reported as a successful response carrying
                            // the id and two false flags, not as a failure.
                            if (datasource == null) {
                                listener.onResponse(new ValidateConfigDocumentResponse(id, false, false));
                                return;
                            }

                            // This runs inside the wrapped handler, so a null or unsupported
                            // configuration type thrown by getQueryHandler reaches
                            // listener.onFailure.
                            getQueryHandler(datasource.getConfiguration().getConfigurationType())
                                    .validateConfigDocument(datasource, listener);
                        }, listener::onFailure));

    }

    /**
     * Same load-then-delegate flow as validateConfigDocument, for datasource-level metadata.
     */
    public void getDatasourceMetadata(final DatasourceMetadataRequest metadataRequest,
            final ActionListener<MetadataResponse> listener) {
        checkJdbcEnabled();

        loadDatasource(
                metadataRequest.getDatasourceId(),
                ActionListener.wrap(
                        datasource -> {
                            if (datasource == null) {
                                // Not found yields a MetadataResponse for the requested id with
                                // false and a null payload.
                                listener.onResponse(new MetadataResponse(metadataRequest.getDatasourceId(), false, null));
                                return;
                            }

                            getQueryHandler(datasource.getConfiguration().getConfigurationType())
                                    .getDatasourceMetadata(metadataRequest, datasource, listener);
                        }, listener::onFailure));
    }

    public void getTableMetadata(final TableMetadataRequest metadataRequest,
            final ActionListener<GetMetadataResponse> listener) {
        checkJdbcEnabled();

        loadDatasource(
                metadataRequest.getDatasourceId(),
                ActionListener.wrap(
                        datasource -> {
                            if (datasource == null) {
                                // The not-found reply echoes the requested catalog, schema and
                                // table, with null as the last argument.
                                listener.onResponse(new GetMetadataResponse(metadataRequest.getDatasourceId(), false,
                                        metadataRequest.getCatalog(), metadataRequest.getSchema(),
                                        metadataRequest.getTable(), null));
                                return;
                            }

                            getQueryHandler(datasource.getConfiguration().getConfigurationType())
                                    .getTableMetadata(metadataRequest, datasource, listener);
                        }, listener::onFailure));

    }

    /**
     * Unlike the id-based entry points, this neither checks the JDBC setting nor loads anything:
     * the caller must pass a loaded, non-null datasource, and a null or unsupported configuration
     * type throws here synchronously rather than reaching the listener. The methods below behave
     * the same way.
     */
    public void acquireSearchLock(final LockCreateRequest request, final Datasource targetDatasources, final VirtualIndex targetVirtualIndex,
            final ActionListener<LockCreateResponse> listener) {
        getQueryHandler(targetDatasources.getConfiguration().getConfigurationType())
                .acquireSearchLock(request, targetDatasources, targetVirtualIndex, listener);
    }

    public void releaseSearchLock(final LockReleaseRequest request, final Datasource targetDatasources, final VirtualIndex targetVirtualIndex,
            final ActionListener<LockReleaseResponse> listener) {
        getQueryHandler(targetDatasources.getConfiguration().getConfigurationType())
                .releaseSearchLock(request, targetDatasources, targetVirtualIndex, listener);
    }

    /**
     * The task is passed through unchanged and may be null.
     */
    public void executeSearch(final ConnectorSearchRequest request, final Datasource targetDatasources, final VirtualIndex targetVirtualIndex,
            final ActionListener<ConnectorSearchResponse> listener, @Nullable final CancellableTask task) {
        getQueryHandler(targetDatasources.getConfiguration().getConfigurationType())
                .executeSearch(request, targetDatasources, targetVirtualIndex, listener, task);
    }

    /**
     * Same routing as executeSearch but calls the handler's search method; the task may likewise
     * be null.
     */
    public void search(final ConnectorSearchRequest request, final Datasource targetDatasources, final VirtualIndex targetVirtualIndex,
            final ActionListener<ConnectorSearchResponse> listener, @Nullable final CancellableTask task) {
        getQueryHandler(targetDatasources.getConfiguration().getConfigurationType())
                .search(request, targetDatasources, targetVirtualIndex, listener, task);
    }

    public void getIndexMappings(final ConnectorFieldCapabilitiesRequest request, final Datasource targetDatasources, final VirtualIndex targetVirtualIndex,
            final ActionListener<FieldCapabilitiesResponse2> listener) {
        getQueryHandler(targetDatasources.getConfiguration().getConfigurationType())
                .getIndexMappings(request, targetDatasources, targetVirtualIndex, listener);
    }

    /**
     * The handler's String result reaches the listener directly.
     */
    public void resolveVirtualIndex(final Datasource targetDatasource, final VirtualIndex targetVirtualIndex,
            final ActionListener<String> listener) {
        getQueryHandler(targetDatasource.getConfiguration().getConfigurationType())
                .resolveVirtualIndex(targetDatasource, targetVirtualIndex, listener);
    }

    @Override
    protected void doStart() {
        logger.info("Starting connector query service");

        // ensure calcite driver is loaded
        try {
            // Class.forName runs the driver's static initialiser, which by JDBC convention
            // registers the driver with DriverManager.
            Class.forName("org.apache.calcite.jdbc.Driver");
        } catch (final ClassNotFoundException e) {
            // A missing driver is only logged, and start-up continues rather than failing.
            logger.error("Could not load Calcite JDBC driver.");
            e.printStackTrace();
        }
    }

    @Override
    protected void doStop() {
        logger.info("Stopping connector query service");
        // doClose below does nothing, so this is the only place the provider service is closed.
        this.calciteProviderService.close();
    }

    @Override
    protected void doClose() {

    }

}
