/*
 * Routes connector operations to the connector that matches a datasource's configuration type:
 * JDBC, ELASTIC or FEDERATE. The three id-based operations (validation, resource metadata and
 * datasource metadata) first check the node flag. They then load the datasource by id through a
 * config-document get action, decrypt it, and answer a response with false flags when the id is
 * unknown. The lock, search, mapping and default-query operations receive an already loaded
 * datasource and delegate straight away, without the node check. On start the service loads the
 * Calcite JDBC driver class, and on stop it closes the settings-aware provider.
 */
package io.siren.federate.connector.remote;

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

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetAction;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.datasource.internalget.DatasourceGetAction;
import io.siren.federate.connector.action.datasource.internalget.DatasourceGetResponse;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.provider.SettingsAwareProvider;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

public class QueryService extends AbstractLifecycleComponent {

    private static final Logger logger = LogManager.getLogger(QueryService.class);

    /**
     * Read once from jdbcNodeAttributeSetting at construction and never changed afterwards; it
     * gates only the three id-based operations through ensureEnabled.
     */
    private final boolean enabled;
    private final DataSourceStore datasourceService;
    private final Client client;
    private final SettingsAwareProvider calciteProviderService;
    private final JdbcConnector jdbcQueryHandler;

    private final RemoteClusterConnector elasticsearchQueryHandler;

    private final RemoteClusterConnector2 federateQueryHandler;
    private final Settings settings;

    @Inject
    public QueryService(Settings settings,
                        AuthClient clientService,
                        DataSourceStore datasourceService,
                        SettingsAwareProvider calciteProviderService,
                        JdbcConnector jdbcQueryHandler,
                        RemoteClusterConnector elasticsearchQueryHandler,
                        RemoteClusterConnector2 federateQueryHandler) {

        this.settings = settings;
        this.enabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        // Used only by fetchDatasource to run the datasource get action.
        this.client = clientService.getClient();
        this.datasourceService = datasourceService;
        this.calciteProviderService = calciteProviderService;
        this.jdbcQueryHandler = jdbcQueryHandler;
        this.elasticsearchQueryHandler = elasticsearchQueryHandler;
        this.federateQueryHandler = federateQueryHandler;
    }

    /**
     * Throws synchronously instead of failing the listener, so a caller on a disabled node gets
     * the exception from the call itself, and no listener method is invoked.
     */
    private void ensureEnabled() {
        if (!this.enabled)
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
    }

    // Answers with the decrypted datasource, or with null when no datasource has the id
    private void fetchDatasource(String id, ActionListener<DataSource2> listener) {
        // The get action is built per call with the id, and its response carries either a found
        // flag of false or the stored, possibly encrypted, datasource.
        ConfigDocumentGetAction<DatasourceGetResponse> builder = new ConfigDocumentGetAction<>(client, DatasourceGetAction.INSTANCE).setId(id);

        // ActionListener.wrap sends an exception thrown inside the response handler to onFailure.
        // A failure in decryptIfEnabled therefore reaches the caller's listener and does not
        // escape.
        builder.execute(ActionListener.wrap(getDatasourceResponse -> {
            // Absence is reported as a null response rather than a failure, so every caller of
            // fetchDatasource must check for null before using the datasource.
            if (false == getDatasourceResponse.isFound()) {
                listener.onResponse(null);
            } else {
                DataSource2 encryptedDatasource = getDatasourceResponse.getDatasource();
                // Decryption happens here, once per fetch, so the connectors called by the
                // id-based methods receive the decrypted form.
                DataSource2 decryptedDatasource = datasourceService.decryptIfEnabled(encryptedDatasource);
                listener.onResponse(decryptedDatasource);
            }
        }, listener::onFailure));
    }

    /**
     * Never returns null: a null type or a type outside the three switch cases ends in an
     * ElasticsearchException.
     */
    @Nonnull
    private DatasourceConnector handlerFor(final ConfigurationType configurationType) {
        if (configurationType == null)
            throw new ElasticsearchException("The configuration type is null.");

        // For example, a datasource of type ELASTIC gets elasticsearchQueryHandler. A constant
        // with no case falls out of the switch to the throw below, where the type fills the {} in
        // the message.
        switch (configurationType) {
            case JDBC:
                return jdbcQueryHandler;
            case ELASTIC:
                return elasticsearchQueryHandler;
            case FEDERATE:
                return federateQueryHandler;
        }
        throw new ElasticsearchException("Unsupported configuration type: {}.", configurationType);
    }

    public void validateConfigDocument(ConfigDocumentGetRequest request,
                                       ActionListener<ConfigValidateResponse> listener) {
        ensureEnabled();

        final String id = request.getId();
        // Failures from the fetch and any exception thrown inside this callback, including
        // handlerFor's, go to listener.onFailure through ActionListener.wrap.
        fetchDatasource(id, ActionListener.wrap(decryptedDatasource -> {
            if (decryptedDatasource == null) {
                // An unknown id gives a normal response with both flags false, not a failure.
                listener.onResponse(new ConfigValidateResponse(id, false, false));
                return;
            }

            handlerFor(decryptedDatasource.getType())
                .validateDatasource(decryptedDatasource, listener);

        }, listener::onFailure));

    }

    public void getMetadata(ResourceMetadataRequest metadataRequest,
                            ActionListener<ResourceMetadataResponse> listener) {
        ensureEnabled();

        fetchDatasource(metadataRequest.getId(), ActionListener.wrap(decryptedDatasource -> {
            if (decryptedDatasource == null) {
                // The not-found answer echoes the requested id, catalog, schema and resource, with
                // a false flag and a null final argument.
                listener.onResponse(new ResourceMetadataResponse(metadataRequest.getId(), false, metadataRequest.getCatalog(),
                               metadataRequest.getSchema(), metadataRequest.getResource(), null));
                return;
            }
            handlerFor(decryptedDatasource.getType())
                .getResourceMetadata(metadataRequest, decryptedDatasource, listener);
        }, listener::onFailure));
    }

    public void getDatasourceMetadata(DatasourceMetadataRequest metadataRequest,
                                      ActionListener<DatasourceMetadataResponse> listener) {
        ensureEnabled();

        fetchDatasource(metadataRequest.getId(), ActionListener.wrap(decryptedDatasource -> {
            if (decryptedDatasource == null) {
                // As in the methods above, an unknown id becomes a normal response with a false
                // flag and null content.
                listener.onResponse(new DatasourceMetadataResponse(metadataRequest.getId(), false, null));
                return;
            }
            handlerFor(decryptedDatasource.getType())
                .getDatasourceMetadata(metadataRequest, decryptedDatasource, listener);
        }, listener::onFailure));
    }

    /**
     * No ensureEnabled check and no fetch here: the caller supplies the datasource, and a
     * handlerFor exception is thrown to the caller instead of reaching the listener.
     */
    public void acquireLock(CreateLockRequest req, DataSource2 targetDatasource,
                            VirtualIndex index, ActionListener<CreateLockResponse> listener) {
        handlerFor(targetDatasource.getType()).createSearchLock(req, targetDatasource, index, listener);

    }

    public void releaseLock(ReleaseLockRequest req, DataSource2 targetDatasource,
                            VirtualIndex index, ActionListener<ReleaseLockResponse> listener) {
        handlerFor(targetDatasource.getType()).releaseSearchLock(req, targetDatasource, index, listener);
    }

    /**
     * Delegates to searchVirtualIndex, whereas search below calls projectVirtualIndex; the task
     * may be null and is passed on unchanged.
     */
    public void searchInternal(VirtualIndexSearchRequest request,
                               DataSource2 targetDatasource,
                               VirtualIndex index,
                               ActionListener<VirtualIndexSearchResponse> listener,
                               @Nullable CancellableTask task) {
        handlerFor(targetDatasource.getType()).searchVirtualIndex(request, targetDatasource, index, listener, task);
    }

    public void search(VirtualIndexSearchRequest request,
                       DataSource2 targetDatasource,
                       VirtualIndex index,
                       ActionListener<VirtualIndexSearchResponse> listener,
                       @Nullable CancellableTask task) {
        handlerFor(targetDatasource.getType()).projectVirtualIndex(request, targetDatasource, index, listener, task);
    }

    /**
     * The datasource is handed to the connector exactly as received; this method does no
     * decryption, unlike the id-based methods.
     */
    public void getMappings(FieldCapabilitiesRequest2 request,
                            DataSource2 encryptedDatasource,
                            VirtualIndex index,
                            ActionListener<IndexFieldCapsResponse> listener) {
        handlerFor(encryptedDatasource.getType()).getFieldCapabilities(request, encryptedDatasource, index,  listener);
    }

    /**
     * The connector's default query for the virtual index arrives as a String through the
     * listener.
     */
    public void resolveVirtualIndex(DataSource2 encryptedDatasource,
                                    VirtualIndex virtualIndex,
                                    ActionListener<String> listener) {
        handlerFor(encryptedDatasource.getType()).getDefaultQuery(encryptedDatasource, virtualIndex, listener);
    }

    @Override
    protected void doStart() {
        logger.info("Starting connector query service");

        // Loading the class runs its static initialisation, which is how JDBC drivers make
        // themselves available by name. A missing class is only logged, so the service still
        // starts.
        try {
            Class.forName("org.apache.calcite.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            logger.error("Could not load Calcite JDBC driver.");
            e.printStackTrace();
        }
    }

    @Override
    protected void doStop() {
        logger.info("Stopping connector query service");
        // Closing the provider here means anything it opened is released when the component stops,
        // not when it is closed.
        this.calciteProviderService.close();
    }

    @Override
    protected void doClose() {

    }
}
