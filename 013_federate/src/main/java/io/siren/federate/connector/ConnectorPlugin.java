/*
 * Plugs the connector into an Elasticsearch node in two stages. The constructor reduces the node
 * settings to flags. createComponents then builds one set of services that share a single
 * resolver, auth client, data source store and provider, and returns them for injection into the
 * transport actions that getActions lists. The flags decide whether the virtual index filter is
 * created and whether scheduler, job and virtual index services are added. Actions, REST handlers,
 * metadata parsers and the json-ws processor are registered whatever the flags. getActionFilters
 * reads the filter that createComponents stores, so the two depend on call order.
 */
package io.siren.federate.connector;

import io.siren.federate.connector.action.configdocument.delete.TransportDeleteConfigDocumentAction;
import io.siren.federate.connector.action.ingestion.sample.SampleAction;
import io.siren.federate.connector.action.ingestion.sample.TransportSampleAction;
import io.siren.federate.connector.action.ingestion.search.IngestionSearchAction;
import io.siren.federate.connector.action.ingestion.search.TransportIngestionSearchAction;
import io.siren.federate.connector.action.job.runningjobs.GetRunningJobsAction;
import io.siren.federate.connector.action.job.runningjobs.TransportGetRunningJobsAction;
import io.siren.federate.connector.action.job.searchjoblog.SearchJobLogAction;
import io.siren.federate.connector.action.job.searchjoblog.TransportSearchJobLogAction;
import io.siren.federate.connector.tables.FieldMetadataAction;
import io.siren.federate.connector.action.search.lock.CreateSearchLockTransportAction;
import io.siren.federate.connector.action.search.lock.ReleaseSearchLockTransportAction;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.datasource2.RestDatasourceValidateAction;
import io.siren.federate.connector.ingestion.IngestionManager;
import io.siren.federate.connector.ingestion.IngestionQueryRunner;
import io.siren.federate.connector.job.rest.AbortJobRestHandler;
import io.siren.federate.connector.job.rest.GetJobRestHandler;
import io.siren.federate.connector.job.rest.GetRunningJobsRestHandler;
import io.siren.federate.connector.job.rest.SearchJobLogRestHandler;
import io.siren.federate.connector.metadata.DatasourceMetadataAction;
import io.siren.federate.connector.metadata.TransportDatasourceMetadataAction;
import io.siren.federate.connector.filter.VirtualIndexActionFilter;
import io.siren.federate.connector.job.JobService;
import io.siren.federate.connector.processor.JsonWebServiceProcessor;
import io.siren.federate.connector.processor.ProcessorServices;
import io.siren.federate.connector.provider.SettingsAwareProvider;
import io.siren.federate.connector.remote.JdbcConnector;
import io.siren.federate.connector.remote.QueryService;
import io.siren.federate.connector.remote.RemoteClusterConnector;
import io.siren.federate.connector.remote.RemoteClusterConnector2;
import io.siren.federate.connector.scheduler.FederateSchedulerService;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.ClusterMetadata;
import io.siren.federate.connector.virtualindex.VirtualIndexResolver;
import io.siren.federate.connector.virtualindex.VirtualIndexService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ParseField;

/**
 * Registers the connector's transport actions, REST handlers, settings, custom cluster metadata
 * and the json-ws ingest processor. Actions, REST handlers, settings, named content and the
 * processor are registered on every node, and so are the thread pools. The action filter and
 * started services depend on the flags computed in the constructor.
 */
public class ConnectorPlugin extends Plugin implements ActionPlugin, IngestPlugin {

    public final static String FILTER_DELETION_OVERRIDE_KEY = "_siren_override_connector_filter_deletion_";
    public final static String VIRTUAL_INDEX_FLAG_KEY = "Siren-Is-VirtualIndex";
    public final static String DATASOURCE_HEADER_KEY = "Siren-Datasource";
    public final static int DEFAULT_LIMIT = 10;

    /**
     * True only when the connector is enabled and client.type is absent or equal to node; it gates
     * the action filter and every conditionally added service.
     */
    private final boolean nodeClient;
    /**
     * Derived from client.type alone, independent of the enabled setting: any value other than
     * node, such as transport, makes it true.
     */
    private final boolean transportClient;
    /**
     * Read from the JDBC node attribute setting only when the connector is enabled; scheduler and
     * job services are added only while it is true.
     */
    private final boolean settingEnabled;
    /**
     * Not final because createComponents fills it after construction; it stays empty on nodes
     * where nodeClient is false.
     */
    private Optional<VirtualIndexActionFilter> actionFilter = Optional.empty();
    /**
     * Built on every node, even with the connector disabled, because the json-ws processor is
     * registered unconditionally and its factory receives this instance.
     */
    private final ProcessorServices webServiceContext;
    /**
     * True when the node settings give this node the master role; it decides whether the virtual
     * index service is created.
     */
    private final boolean masterNode;

    public ConnectorPlugin(final Settings settings) {
        // Computed before the enabled check, so it reflects client.type even when the connector is
        // off; client.type=transport gives transportClient true and nodeClient false.
        transportClient = !"node".equals(settings.get("client.type", "node"));
        // When the connector is disabled, nodeClient and settingEnabled both stay false. That
        // turns off the action filter and the started services below.
        if (ConnectorSettings.enabledSetting.get(settings)) {
            // Elasticsearch 8 has no transport client and sets no client.type on a node, so an
            // absent client.type counts as "node" here too.
            nodeClient = "node".equals(settings.get("client.type", "node"));
            // Jobs run only when both the connector and the JDBC node attribute, which jobs need,
            // are enabled.
            this.settingEnabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        } else {
            nodeClient = false;
            this.settingEnabled = false;
        }
        this.webServiceContext = new ProcessorServices(settings);
        // Taken from the configured node roles rather than from cluster state, so it is known
        // before the node joins a cluster.
        this.masterNode = DiscoveryNode.isMasterNode(settings);
    }

    /**
     * Sets actionFilter on node clients, and getActionFilters reads that field. When nodeClient is
     * true, getActionFilters must not run before this method. The returned services are the single
     * instances that the transport actions are injected with; the node starts those that are
     * lifecycle components.
     */
    @Override
    public Collection<Object> createComponents(final PluginServices services) {
        final Client client = services.client();
        final ClusterService clusterService = services.clusterService();
        final ThreadPool threadPool = services.threadPool();
        final Settings settings = services.environment().settings();
        // An ArrayList so the conditional services can be appended after the fixed set; addAll
        // copies out of the fixed-size Arrays.asList view.
        final List<Object> components = new ArrayList<>();

        // The resolver is built on every node, for the filter and for the remote connectors.
        final VirtualIndexResolver virtualIndexResolver = new VirtualIndexResolver(clusterService);

        // getActionFilters applies the same test, so a filter exists exactly when it will be asked
        // for.
        if (nodeClient) {
            // The filter shares this resolver instance with both remote cluster connectors, so all
            // of them resolve virtual indices the same way.
            actionFilter = Optional.of(new VirtualIndexActionFilter(virtualIndexResolver, client, threadPool));
        }

        // One AuthClient is passed to the store, the ingestion manager, the query service, the
        // ingestion runner and each conditional service.
        final AuthClient authClient = new AuthClient(settings, client);
        // Construction order follows dependencies: each constructor below takes instances created
        // above it, so a line cannot move above what it uses.
        final DataSourceStore dataSourceStore = new DataSourceStore(settings, authClient);
        final IngestionManager ingestionManager = new IngestionManager(settings, authClient);
        // Also receives the node environment. The JDBC connector, the query service and the
        // ingestion runner all use this one provider.
        final SettingsAwareProvider providerService = new SettingsAwareProvider(settings, services.environment(), clusterService);
        final JdbcConnector jdbcConnector = new JdbcConnector(providerService, threadPool);
        // Both remote cluster connectors take identical arguments, including the cluster settings,
        // and both are handed to the query service.
        final RemoteClusterConnector remoteClusterConnector = new RemoteClusterConnector(clusterService.getClusterSettings(),
                services.namedWriteableRegistry(), clusterService, client, virtualIndexResolver);
        final RemoteClusterConnector2 federateConnector = new RemoteClusterConnector2(clusterService.getClusterSettings(),
                services.namedWriteableRegistry(), clusterService, client, virtualIndexResolver);
        // Combines the store, the provider and all three connectors; the virtual index service
        // later receives this same instance.
        final QueryService queryService = new QueryService(settings, authClient, dataSourceStore, providerService, jdbcConnector,
                remoteClusterConnector, federateConnector);
        final IngestionQueryRunner ingestionQueryRunner = new IngestionQueryRunner(settings, authClient, clusterService,
                providerService, dataSourceStore, ingestionManager, threadPool);
        // These ten instances are returned whatever the values of nodeClient, settingEnabled and
        // masterNode.
        components.addAll(Arrays.asList(virtualIndexResolver, authClient, dataSourceStore, ingestionManager, providerService,
                jdbcConnector, remoteClusterConnector, federateConnector, queryService, ingestionQueryRunner));

        // Empty unless nodeClient is true. The scheduler and job services also need jobs enabled.
        // The virtual index service starts only on master-eligible nodes.
        if (nodeClient) {
            if (this.settingEnabled) {
                // A node client without the JDBC attribute still gets the filter and, if
                // master-eligible, the virtual index service, but no scheduler or job service.
                components.add(new FederateSchedulerService(settings, clusterService, threadPool, authClient, client));
                components.add(new JobService(settings, authClient, threadPool));
            }
            if (masterNode) {
                // Built last because it needs the query service and data source store created
                // above.
                components.add(new VirtualIndexService(settings, dataSourceStore, authClient, client, clusterService,
                        threadPool, queryService));
            }
        }

        return components;
    }

    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        List<NamedXContentRegistry.Entry> entries = new ArrayList<>();
        // Lets the node parse the connector's custom cluster metadata from XContent. The name
        // siren.connector.indices must match the two entries in getNamedWriteables, or metadata
        // stored under one name cannot be read under the other.
        entries
                .add(new NamedXContentRegistry.Entry(Metadata.Custom.class, new ParseField("siren.connector.indices"), parser -> {
                    return ClusterMetadata.fromXContent(parser);
                }));
        return entries;
    }

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // Registered on every node regardless of the constructor flags. Each handler binds an
        // action type singleton to the transport class that serves it. The node builds those
        // classes with dependencies drawn from the components returned by createComponents, and
        // registering the same action name twice makes node startup fail.
        return Arrays.asList(
                new ActionHandler<>(io.siren.federate.connector.action.search.lock.CreateSearchLockAction.INSTANCE, CreateSearchLockTransportAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.search.lock.ReleaseSearchLockAction.INSTANCE, ReleaseSearchLockTransportAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.datasource.search.DatasourceSearchAction.INSTANCE, io.siren.federate.connector.action.datasource.search.TransportDatasourceSearchAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.datasource.get.GetDatasourceAction.INSTANCE, io.siren.federate.connector.action.datasource.get.TransportGetDatasourceAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.datasource.internalget.DatasourceGetAction.INSTANCE, io.siren.federate.connector.action.datasource.internalget.TransportDatasourceGetAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.datasource.put.DatasourcePutAction.INSTANCE, io.siren.federate.connector.action.datasource.put.TransportDatasourcePutAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.configdocument.delete.DeleteConfigDocumentAction.INSTANCE, TransportDeleteConfigDocumentAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.datasource.validate.DatasourceValidateAction.INSTANCE, io.siren.federate.connector.action.datasource.validate.TransportValidateDatasourceAction.class),
                new ActionHandler<>(DatasourceMetadataAction.INSTANCE, TransportDatasourceMetadataAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.metadata.DatasourceResourceMetadataAction.INSTANCE, FieldMetadataAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.datasource.encrypt.EncryptDatasourceAction.INSTANCE, io.siren.federate.connector.action.datasource.encrypt.TransportEncryptDatasourceAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.ingestion.suggest.SuggestIngestionAction.INSTANCE, io.siren.federate.connector.suggest.TransportSuggestTransformAction.class),
                new ActionHandler<>(SampleAction.INSTANCE, TransportSampleAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.datasource.types.DatasourceTypesAction.INSTANCE, io.siren.federate.connector.action.datasource.types.TransportDatasourceTypesAction.class),

                new ActionHandler(io.siren.federate.connector.action.datasource.drivers.DriverAction.INSTANCE, io.siren.federate.connector.action.datasource.drivers.TransportDriverNodesAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.datasource.drivers.DriverChildAction.INSTANCE, io.siren.federate.connector.action.datasource.drivers.TransportDriverChildAction.class),

                new ActionHandler<>(IngestionSearchAction.INSTANCE, TransportIngestionSearchAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.ingestion.get.IngestionGetActions.INSTANCE, io.siren.federate.connector.action.ingestion.get.TransportGetIngestionAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.ingestion.internalget.InternalGetIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.internalget.TransportGetIngestionAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.ingestion.put.PutIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.put.TransportPutIngestionAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.ingestion.delete.IngestionDeleteActions.INSTANCE, io.siren.federate.connector.action.ingestion.delete.TransportDeleteIngestionAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.ingestion.validate.IngestionValidateActions.INSTANCE, io.siren.federate.connector.action.ingestion.validate.TransportValidateIngestionAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.ingestion.encrypt.IngestionEncryptActions.INSTANCE, io.siren.federate.connector.action.ingestion.encrypt.TransportEncryptIngestionAction.class),
                new ActionHandler(io.siren.federate.connector.action.ingestion.run.RunIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.run.TransportRunIngestionAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.job.get.GetJobActionType.INSTANCE, io.siren.federate.connector.action.job.get.GetJobAction.class),
                new ActionHandler<>(GetRunningJobsAction.INSTANCE, TransportGetRunningJobsAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.job.abort.AbortJobAction.INSTANCE, io.siren.federate.connector.action.job.abort.TransportAbortJobAction.class),
                new ActionHandler<>(SearchJobLogAction.INSTANCE, TransportSearchJobLogAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.scheduler.register.RegisterAction.INSTANCE,
                        io.siren.federate.connector.action.scheduler.register.TransportRegisterAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.scheduler.unregister.UnregisterAction.INSTANCE,
                        io.siren.federate.connector.action.scheduler.unregister.TransportUnregisterAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.index.search.IndexSearchAction.INSTANCE, io.siren.federate.connector.action.index.search.TransportSearchVirtualIndexAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.index.put.IndexPutAction.INSTANCE, io.siren.federate.connector.action.index.put.TransportPutVirtualIndexAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.index.get.IndexGetAction.INSTANCE, io.siren.federate.connector.action.index.get.TransportGetVirtualIndexAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.index.delete.IndexDeleteAction.INSTANCE, io.siren.federate.connector.action.index.delete.TransportDeleteVirtualIndexAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.index.defaultquery.IndexDefaultQueryAction.INSTANCE, io.siren.federate.connector.action.index.defaultquery.TransportDefaultQueryAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.index.mappings.ConnectorFieldCapabilitiesAction.INSTANCE, io.siren.federate.connector.action.index.mappings.TransportGetMappingsAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.search.ConnectorSearchAction.INSTANCE, io.siren.federate.connector.action.search.SearchTransportAction.class),

                new ActionHandler<>(io.siren.federate.connector.action.document.get.GetDocumentAction.INSTANCE, io.siren.federate.connector.get.TransportGetAction.class),
                new ActionHandler<>(io.siren.federate.connector.mget.MultiGetActionType.INSTANCE, io.siren.federate.connector.mget.TransportMultiGetAction.class),
                new ActionHandler<>(io.siren.federate.connector.mget.MultiGetShardActionType.INSTANCE, io.siren.federate.connector.mget.TransportMultiGetShardAction.class),
                new ActionHandler<>(io.siren.federate.connector.action.task.ConnectorSearchTaskAction.INSTANCE, io.siren.federate.connector.action.task.ConnectorSearchTransportAction.class)
        );
    }

    @Override
    public List<RestHandler> getRestHandlers(final Settings settings, final NamedWriteableRegistry namedWriteableRegistry,
                                             final RestController restController,
                                             final ClusterSettings clusterSettings, final IndexScopedSettings indexScopedSettings,
                                             final SettingsFilter settingsFilter, final IndexNameExpressionResolver indexNameExpressionResolver,
                                             final Supplier<DiscoveryNodes> nodesInCluster, final Predicate<NodeFeature> clusterSupportsFeature) {
        // Registered unconditionally, like the actions. Each handler receives the REST controller,
        // and the virtual index handlers from the index package also receive the node settings.
        return Arrays.asList(
                new io.siren.federate.connector.datasource2.RestDatasourceSearchAction(restController),
                new io.siren.federate.connector.datasource2.RestDatasourceGetAction(restController),
                new io.siren.federate.connector.datasource2.RestDatasourcePutAction(restController),
                new io.siren.federate.connector.datasource2.RestDatasourceDeleteAction(restController),
                new RestDatasourceValidateAction(restController),
                new io.siren.federate.connector.datasource2.RestDatasourceMetadataAction(restController),
                new io.siren.federate.connector.datasource2.RestDatasourceResourceMetadataAction(restController),
                new io.siren.federate.connector.rest.DatasourceSampleHandler(restController),
                new io.siren.federate.connector.rest.DatasourceTransformsHandler(restController),
                new io.siren.federate.connector.datasource2.RestDatasourceEncryptAction(restController),
                new io.siren.federate.connector.rest.DatasourceTypesHandler(restController),

                new io.siren.federate.connector.ingestion.rest.DatasourceSuggestTransformsRestHandler(restController),
                new io.siren.federate.connector.ingestion.rest.DatasourceSampleRestHandler(restController),
                new io.siren.federate.connector.rest.DatasourceDriversHandler(restController),
                new io.siren.federate.connector.ingestion.rest.SearchIngestionRestHandler(restController),
                new io.siren.federate.connector.ingestion.rest.IngestionGetRestHandler(restController),

                new io.siren.federate.connector.ingestion.rest.IngestionPutRestHandler(restController),
                new io.siren.federate.connector.ingestion.rest.IngestionDeleteRestHandler(restController),
                new io.siren.federate.connector.ingestion.rest.IngestionValidateRestHandler(restController),
                new io.siren.federate.connector.ingestion.rest.IngestionEncryptRestHandler(restController),
                new io.siren.federate.connector.ingestion.rest.RunIngestionRestHandler(restController),

                new io.siren.federate.connector.index.RestIndexSearchAction(settings, restController),
                new io.siren.federate.connector.index.RestIndexPutAction(settings, restController),
                new io.siren.federate.connector.index.RestIndexGetAction(settings, restController),
                new io.siren.federate.connector.index.RestIndexDeleteAction(settings, restController),
                new io.siren.federate.connector.index.RestIndexDefaultQueryAction(settings, restController),

                new GetJobRestHandler(restController),
                new GetRunningJobsRestHandler(restController),
                new AbortJobRestHandler(restController),
                new SearchJobLogRestHandler(restController)
        );
    }

    @Override
    public List<Setting<?>> getSettings() {
        // Every setting the constructor reads has to be in this list, because Elasticsearch
        // rejects node configuration that contains unregistered settings.
        return ConnectorSettings.getSettings();
    }

    /**
     * Pools exist on every node, as the actions that look them up are registered on every node.
     * They are sized by the siren.connector.pool.* and siren.connector.jobs.pool.* settings.
     */
    public List<ExecutorBuilder<?>> getExecutorBuilders(final Settings settings) {
        // The node calls this before createComponents, so the pools already exist when the
        // services receive the thread pool.
        return ExecutorSettings.executorBuilders(settings);
    }

    @Override
    public List<ActionFilter> getActionFilters() {
        final List<ActionFilter> filters = new ArrayList<>();

        // When nodeClient is false the list stays empty and requests reach their actions without
        // the virtual index filter.
        if (nodeClient) {
            // Optional.get throws NoSuchElementException if createComponents has not yet stored
            // the filter.
            filters.add(Objects.requireNonNull(actionFilter.get()));
        }

        return filters;
    }

    @Override
    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();
        // Reads the full custom metadata when it is sent between nodes in cluster state.
        entries.add(new NamedWriteableRegistry.Entry(Metadata.Custom.class, "siren.connector.indices", ClusterMetadata::new));
        // Reads the incremental diffs of that metadata published with cluster state updates; both
        // entries and the XContent parser use one name.
        entries.add(new NamedWriteableRegistry.Entry(NamedDiff.class, "siren.connector.indices", ClusterMetadata::readDiffFrom));
        return entries;
    }

    @Override
    public Map<String, Processor.Factory> getProcessors(final Processor.Parameters parameters) {
        // Pipelines refer to the processor by the type json-ws. A single factory, holding the
        // ProcessorServices built in the constructor, serves every node whether or not the
        // connector is enabled.
        return Collections.singletonMap("json-ws", new JsonWebServiceProcessor.Factory(webServiceContext));
    }
}
