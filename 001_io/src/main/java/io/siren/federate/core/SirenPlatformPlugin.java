/*
 * Hooks a federated search and join engine into Elasticsearch as a plugin. It registers services,
 * transport actions, query and runtime-field parsers, REST handlers, stream and XContent readers,
 * settings, thread pools and transport interceptors. It also merges in what four embedded
 * sub-plugins (session tracker, connector, dataspaces, consolidator) contribute to the same hooks.
 * The constructor decides whether the node is a node client and builds the sub-plugins.
 * additionalSettings then fixes the federateDisabled flag that many hooks check, and
 * createComponents builds the node services and stores several of them in fields. Later hooks
 * (runtime fields, index modules, transport interceptors) read those fields.
 */
package io.siren.federate.core;

import com.google.common.eventbus.EventBus;

import io.siren.federate.connector.ConnectorPlugin;
import io.siren.federate.consolidator.SirenConsolidatorPlugin;
import io.siren.federate.core.action.ActionTimeouts;
import io.siren.federate.core.action.ClusterStateInterceptor;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkActionType;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkResultAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkResultActionType;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataIdReader;
import io.siren.federate.core.action.admin.cluster.stats.ClusterStatsActionType;
import io.siren.federate.core.action.admin.cluster.stats.TransportNodesStatsAction;
import io.siren.federate.core.action.connector.ConnectorAction;
import io.siren.federate.core.action.connector.ConnectorActionType;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.DataCreateAction;
import io.siren.federate.core.action.data.delete.DataDeleteAction;
import io.siren.federate.core.action.data.delete.DataDeleteActionType;
import io.siren.federate.core.action.data.metadata.DataMetadataAction;
import io.siren.federate.core.action.data.metadata.MetadataAction;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.DataTransferAction2;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintActionType;
import io.siren.federate.core.action.job.JobActionType;
import io.siren.federate.core.action.job.JobCancelAction;
import io.siren.federate.core.action.job.JobCleanAction;
import io.siren.federate.core.action.job.JobSubmitActionType;
import io.siren.federate.core.action.job.TransportCleanJobAction;
import io.siren.federate.core.action.job.TransportInitJobAction;
import io.siren.federate.core.action.license.delete.LicenseDeleteAction;
import io.siren.federate.core.action.license.delete.LicenseDeleteActionType;
import io.siren.federate.core.action.license.get.LicenseGetAction;
import io.siren.federate.core.action.license.get.LicenseGetActionType;
import io.siren.federate.core.action.license.put.LicensePutAction;
import io.siren.federate.core.action.license.put.LicensePutActionType;
import io.siren.federate.core.action.planner.PlannerActionType;
import io.siren.federate.core.action.planner.PlannerExplainAction;
import io.siren.federate.core.action.planner.PlannerExplainActionType;
import io.siren.federate.core.action.planner.PlannerSearchAction;
import io.siren.federate.core.action.planner.PlannerStatsAction;
import io.siren.federate.core.action.planner.PlannerStatsActionType;
import io.siren.federate.core.action.planner.cache.PlannerCacheActionBase;
import io.siren.federate.core.action.planner.cache.PlannerCacheActionType;
import io.siren.federate.core.action.planner.cache.PlannerCacheClearAction;
import io.siren.federate.core.action.planner.cache.PlannerCacheStatsAction;
import io.siren.federate.core.action.planner.ref.PitClosePlannerAction;
import io.siren.federate.core.action.planner.ref.PlannerRefActionType;
import io.siren.federate.core.action.prefilter.PrefilterAction;
import io.siren.federate.core.action.prefilter.PrefilterActionType;
import io.siren.federate.core.action.search.cache.SearchCacheAction;
import io.siren.federate.core.action.search.cache.SearchCacheActionType;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheNodesAction;
import io.siren.federate.core.action.search.cache.pit.PitCacheAction;
import io.siren.federate.core.action.search.cache.pit.PitCacheInterceptor;
import io.siren.federate.core.action.search.cache.pit.PitCacheReleaseActionType;
import io.siren.federate.core.action.search.cache.pit.PitCacheReleaseInterceptor;
import io.siren.federate.core.action.search.cache.pit.ReadPitCacheNodesAction;
import io.siren.federate.core.action.search.lock.SearchLockAction;
import io.siren.federate.core.action.search.lock.SearchLockAction2;
import io.siren.federate.core.action.search.lock.SearchLockActionType;
import io.siren.federate.core.action.search.lock.SearchLockInterceptor;
import io.siren.federate.core.action.search.lock.TransportReleaseSearchLockAction;
import io.siren.federate.core.action.task.execute.TaskExecuteAction;
import io.siren.federate.core.action.task.execute.TaskExecuteActionType;
import io.siren.federate.core.action.task.execute.TaskExecuteResultAction;
import io.siren.federate.core.action.task.execute.TaskExecuteResultActionType;
import io.siren.federate.core.action.task.join.TaskJoinAction;
import io.siren.federate.core.action.task.join.TaskJoinActionType;
import io.siren.federate.core.action.task.search.TaskSearchAction;
import io.siren.federate.core.action.task.search.TaskSearchActionType;
import io.siren.federate.core.index.IndexEventInterceptor;
import io.siren.federate.core.index.IndexEventListener;
import io.siren.federate.core.index.IndexLifecycleListener;
import io.siren.federate.core.index.IndexSettings;
import io.siren.federate.core.index.mapper.runtime.FederateObjectRuntimeField;
import io.siren.federate.core.index.mapper.runtime.FixedPointRuntimeField;
import io.siren.federate.core.index.mapper.runtime.FloatingPointRuntimeField;
import io.siren.federate.core.index.mapper.runtime.IpRuntimeField;
import io.siren.federate.core.index.mapper.runtime.KeywordRuntimeField;
import io.siren.federate.core.index.query.CachedQueryBuilder;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.MultiConditionalSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.PitCacheQueryBuilder;
import io.siren.federate.core.index.query.SirenSearchExtBuilder;
import io.siren.federate.core.io.data.BroadcastJoinCacheKeyReader;
import io.siren.federate.core.io.data.CacheKeyBase;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.data.DataIdCacheKeyReader;
import io.siren.federate.core.io.data.MultiConditionalJoinCacheKeyReader;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.MemoryBufferMonitor;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.io.vector.SirenVectorType;
import io.siren.federate.core.io.vector.SirenVectorTypeRegistration;
import io.siren.federate.core.license.FederateConfigService;
import io.siren.federate.core.license.SirenLicense;
import io.siren.federate.core.network.DataTransferService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCacheService;
import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;
import io.siren.federate.core.planner.config.PlannerSettingsProvider;
import io.siren.federate.core.planner.physical.DistributedJoinDataIdReader;
import io.siren.federate.core.planner.physical.TableSearchScanDataIdReader;
import io.siren.federate.core.planner.plan.logical.LogicalCacheKeyReader;
import io.siren.federate.core.planner.plan.logical.LogicalPlanSignature;
import io.siren.federate.core.planner.plan.logical.join.LogicalJoinSignatureReader;
import io.siren.federate.core.planner.plan.logical.scan.LogicalTableFunctionScanSignatureReader;
import io.siren.federate.core.planner.plan.rel.TaskRelPhysicalDataSignature;
import io.siren.federate.core.planner.plan.rel.TaskRelPhysicalDataSignature.JoinTaskRelPhysicalDataSignatureReader;
import io.siren.federate.core.planner.plan.rel.TaskRelPhysicalDataSignature.SearchTaskRelPhysicalDataSignatureReader;
import io.siren.federate.core.planner.plan.rel.id.JoinTaskRelPhysicalDataIdReader;
import io.siren.federate.core.planner.plan.rel.id.SearchTaskRelPhysicalDataIdReader;
import io.siren.federate.core.planner.statistics.SirenRandomScoreFunction;
import io.siren.federate.core.rest.admin.RestAdminBenchmarkHandler;
import io.siren.federate.core.rest.admin.RestAdminInfoHandler;
import io.siren.federate.core.rest.admin.RestAdminSettingsHandler;
import io.siren.federate.core.rest.admin.RestAdminStatsHandler;
import io.siren.federate.core.rest.admin.RestAdminVersionHandler;
import io.siren.federate.core.rest.cache.RestCacheClearHandler;
import io.siren.federate.core.rest.cache.RestCacheStatsHandler;
import io.siren.federate.core.rest.connector.RestConnectorHandler;
import io.siren.federate.core.rest.license.RestDeleteLicenseHandler;
import io.siren.federate.core.rest.license.RestGetLicenseHandler;
import io.siren.federate.core.rest.license.RestPutLicenseHandler;
import io.siren.federate.core.rest.planner.search.FederateRestHandlerBase;
import io.siren.federate.core.rest.planner.search.multi.RestMultiSearchHandler;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.config.TaskSettings;
import io.siren.federate.core.task.exec.TaskExecSettings;
import io.siren.federate.core.thread.executor.ExecutorBuilderProvider;
import io.siren.federate.dataspaces.DataspacesPlugin;
import io.siren.federate.session.SessionTrackerPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.arrow.vector.types.pojo.ExtensionTypeRegistry;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.Writeable;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.mapper.RuntimeField;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.repositories.RepositoriesService;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestHeaderDefinition;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentParser;

/**
 * Implements the action, ingest, mapper, network and search extension points in one class. Each
 * hook returns this class's own entries first, then appends the entries of the sub-plugins it
 * delegates to. Instance state filled in createComponents carries services to hooks that run after
 * it.
 */
public class SirenPlatformPlugin extends Plugin
        implements ActionPlugin, IngestPlugin, MapperPlugin, NetworkPlugin, SearchPlugin {

    /**
     * True unless the client type setting holds exactly "transport". When that setting is absent,
     * the equality check against null fails, so the flag is true. It gates every node-side
     * service, both index listeners and every transport interceptor.
     */
    private final boolean nodeClient;
    /**
     * Suffix appended to "node.attr." to form the setting key, so the enabled flag is published as
     * a node attribute.
     */
    public static final String FEDERATE_ENABLED_ATTRIBUTE = "federate.enabled";
    /**
     * Node-scoped boolean under the key "node.attr.federate.enabled", defaulting to true.
     * additionalSettings reads it to set federateDisabled.
     */
    public static final Setting<Boolean> FEDERATE_ENABLED_SETTING =
            Setting.boolSetting("node.attr." + FEDERATE_ENABLED_ATTRIBUTE, true, Setting.Property.NodeScope);

    /**
     * Node settings given at construction. additionalSettings reads them, and they are passed on
     * to the services built in createComponents and to the sub-plugins.
     */
    private final Settings settings;

    /**
     * Sub-plugins built once in the constructor from the same settings. Each hook appends their
     * contributions after this class's own, in a fixed order per hook.
     */
    private final SessionTrackerPlugin sessionTrackerPlugin;
    private final ConnectorPlugin connectorPlugin;
    private final DataspacesPlugin dataspacesPlugin;
    private final SirenConsolidatorPlugin consolidatorPlugin;

    /**
     * Assigned only in createComponents, when the plugin is enabled and nodeClient is true.
     * onIndexModule and getTransportInterceptors pass it on, and until it is assigned it is null.
     */
    private IndexEventListener indexEventListener;
    /**
     * Assigned in createComponents under the same conditions as the listeners. The session tracker
     * suppliers read the current config from it each time they are called.
     */
    private FederateConfigService federateConfigService;
    /**
     * Same lifetime as indexEventListener. onIndexModule adds it to every index module.
     */
    private IndexLifecycleListener indexLifecycleListener;
    /**
     * Stored by createComponents whether or not nodeClient is true, because
     * getTransportInterceptors hands it to ClusterStateInterceptor.
     */
    private ClusterService clusterService;
    /**
     * Built in createComponents on node clients. The runtime field parsers take its data store
     * each time a field is parsed.
     */
    private DataStagingService dataStagingService;
    /**
     * The registry Elasticsearch passes to createComponents. The runtime field parsers give it to
     * every field they create.
     */
    private NamedWriteableRegistry namedWriteableRegistry;

    /**
     * Starts false and is assigned only in additionalSettings. The gated hooks return empty
     * results when it is true, so they reflect the setting only once additionalSettings has run.
     */
    private boolean federateDisabled;

    /**
     * Builds the sub-plugins right away. The session tracker's overridden methods return suppliers
     * rather than values, because federateConfigService is not created until createComponents.
     */
    @Inject
    public SirenPlatformPlugin(Settings settings) {
        nodeClient = !"transport".equals(settings.get(Client.CLIENT_TYPE_SETTING_S.getKey()));
        this.settings = settings;
        // Anonymous subclass that narrows session tracking to the planner search actions and takes
        // pool size and timeout from the live config.
        this.sessionTrackerPlugin = new SessionTrackerPlugin(settings) {
            @Override
            public Predicate<String> getSessionActionFilter() {
                // Uses exact string equality, so only the single-search and multi-search planner
                // actions pass. Any other name, including one with an extra suffix, is outside the
                // filter.
                return s -> "indices:data/read/federate/planner/search".equals(s)
                        || "indices:data/read/federate/planner/msearch".equals(s);
            }

            @Override
            public Supplier<Integer> getSizeSessionPool() {
                // The lambda reads federateConfigService on every call, so a config change is seen
                // on the next call. It needs createComponents to have assigned the service before
                // the first call.
                return () -> federateConfigService.getConfig().getFederateMaxConcurrentSessions();
            }

            @Override
            public Supplier<Integer> getSessionTimeout() {
                // Same lazy read as the pool-size supplier, here for the session timeout value.
                return () -> federateConfigService.getConfig().getFederateSessionTimeout();
            }
        };
        // The remaining sub-plugins receive the node settings unchanged and keep their default
        // behaviour.
        this.connectorPlugin = new ConnectorPlugin(settings);
        this.dataspacesPlugin = new DataspacesPlugin(settings);
        this.consolidatorPlugin = new SirenConsolidatorPlugin(settings);
    }

    /**
     * Records whether the plugin is off for the gated hooks. If the node settings do not name the
     * key, it also returns an extra setting that writes the resolved value explicitly.
     */
    @Override
    public Settings additionalSettings() {
        // When the key is unset, get yields the default true. For example, a config line
        // "node.attr.federate.enabled: false" gives false here and sets federateDisabled to true.
        final boolean federateEnabled = FEDERATE_ENABLED_SETTING.get(settings);
        this.federateDisabled = !federateEnabled;
        // Checking the raw string rather than the parsed value separates an explicit setting from
        // the default. Only the default case needs the key added.
        if (settings.get(FEDERATE_ENABLED_SETTING.getKey()) == null) {
            final Settings.Builder additionalSettings = Settings.builder();
            // Writes the resolved value, true when unset, so the node attribute is present even
            // when the operator never configured it.
            additionalSettings.put(FEDERATE_ENABLED_SETTING.getKey(), federateEnabled);
            return additionalSettings.build();
        }

        // An explicit value already sits in the node settings, so no extra settings are returned.
        return Settings.EMPTY;
    }

    /**
     * Adds two Arrow extension types to Arrow's process-wide ExtensionTypeRegistry, so Arrow can
     * map their registered names back to these types when building vectors.
     */
    private void registerExtensionTypes() {
        ExtensionTypeRegistry.register(new SirenVectorType());
        ExtensionTypeRegistry.register(new SirenVectorTypeRegistration());
    }

    /**
     * Builds the plugin's components and returns them for Elasticsearch to hold. When disabled it
     * returns an empty list without touching any field, so no sub-plugin components are created
     * either. Services are built in dependency order, because later constructors take earlier
     * instances as arguments.
     */
    @Override
    public Collection<Object> createComponents(
            Client client,
            ClusterService clusterService,
            ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService,
            ScriptService scriptService,
            NamedXContentRegistry xContentRegistry,
            Environment environment,
            NodeEnvironment nodeEnvironment,
            NamedWriteableRegistry namedWriteableRegistry,
            IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<RepositoriesService> repositoriesServiceSupplier) {
        final List<Object> components = new ArrayList<>();
        if (federateDisabled) {
            return components;
        }

        // Kept for getRuntimeFields, whose parsers pass it to each runtime field they build.
        this.namedWriteableRegistry = namedWriteableRegistry;

        // Runs on every enabled node, including transport clients, and before any service below is
        // constructed.
        registerExtensionTypes();

        // Stored whether or not nodeClient is true, because getTransportInterceptors reads it.
        this.clusterService = clusterService;

        // Node-side services follow. A transport client skips them and gets only the sub-plugin
        // components appended further down.
        if (nodeClient) {
            // Created first so the session tracker suppliers have a config source once sessions
            // start.
            federateConfigService = new FederateConfigService(clusterService, client);
            components.add(federateConfigService);

            // One allocator instance, handed to both the staging and the transfer service below,
            // so they draw from the same allocator.
            BufferAllocatorService bufferAllocatorService = new BufferAllocatorService(settings, clusterService);
            components.add(bufferAllocatorService);

            // Needs the allocator built just above. Its data store is the one the runtime field
            // parsers later read.
            dataStagingService = new DataStagingService(clusterService, bufferAllocatorService, client);
            components.add(dataStagingService);

            // Creates a fresh event bus here and gives it only to the transfer service, together
            // with the staging service and the shared allocator.
            DataTransferService dataTransferService =
                    new DataTransferService(
                            new EventBus("Siren Platform EventBus"),
                            dataStagingService,
                            bufferAllocatorService);
            components.add(dataTransferService);

            // Needs only the client and the cluster service, so it has no ordering constraint
            // among the services.
            DataUploadService dataUploadService = new DataUploadService(client, clusterService);
            components.add(dataUploadService);

            // Built before the planner because PlannerService takes this stats cache as a
            // constructor argument.
            OptimizerStatsCacheService optimizerStatsCacheService =
                    new OptimizerStatsCacheService(clusterService, settings, namedWriteableRegistry);
            components.add(optimizerStatsCacheService);

            // Also a planner dependency. It uses the thread pool and the index name resolver
            // besides the client and settings.
            FieldCapabilitiesCacheService fieldCapabilitiesCacheService =
                    new FieldCapabilitiesCacheService(
                            client, clusterService, settings, threadPool, indexNameExpressionResolver);
            components.add(fieldCapabilitiesCacheService);

            // Built after both caches, since it needs them plus the registries, the cluster
            // service and the client.
            PlannerService plannerService =
                    new PlannerService(
                            threadPool,
                            namedWriteableRegistry,
                            xContentRegistry,
                            clusterService,
                            indexNameExpressionResolver,
                            optimizerStatsCacheService,
                            client,
                            fieldCapabilitiesCacheService);
            components.add(plannerService);

            // Kept in a field because onIndexModule adds it to each index and
            // getTransportInterceptors wraps it in IndexEventInterceptor.
            indexEventListener = new IndexEventListener(settings);
            components.add(indexEventListener);

            // Kept in a field so onIndexModule can add it to every index module created on this
            // node.
            indexLifecycleListener = new IndexLifecycleListener(clusterService);
            components.add(indexLifecycleListener);

            // replaces the queue of the task worker thread pool
            org.elasticsearch.threadpool.ThreadPoolQueueReplacer.a(
                    threadPool,
                    "federate.task.worker",
                    org.elasticsearch.common.util.concurrent.b::new);
        }

        // Sub-plugin components are added on every enabled node, node client or not, in the order
        // session tracker, connector, consolidator. Each receives the same arguments this method
        // got.
        components.addAll(
                // sessionTrackerPlugin
                sessionTrackerPlugin.createComponents(
                        client,
                        clusterService,
                        threadPool,
                        resourceWatcherService,
                        scriptService,
                        xContentRegistry,
                        environment,
                        nodeEnvironment,
                        namedWriteableRegistry,
                        indexNameExpressionResolver,
                        repositoriesServiceSupplier));
        components.addAll(
                // connectorPlugin
                connectorPlugin.createComponents(
                        client,
                        clusterService,
                        threadPool,
                        resourceWatcherService,
                        scriptService,
                        xContentRegistry,
                        environment,
                        nodeEnvironment,
                        namedWriteableRegistry,
                        indexNameExpressionResolver,
                        repositoriesServiceSupplier));

        components.addAll(
                // siren consolidator
                consolidatorPlugin.createComponents(
                        client,
                        clusterService,
                        threadPool,
                        resourceWatcherService,
                        scriptService,
                        xContentRegistry,
                        environment,
                        nodeEnvironment,
                        namedWriteableRegistry,
                        indexNameExpressionResolver,
                        repositoriesServiceSupplier));
        // Order of the list: this class's services first, then those of the three sub-plugins.
        return components;
    }

    /**
     * Maps five runtime field type names to parsers, each building a field over the staging data
     * store. The lambdas call dataStagingService.getDataStore() when a mapping uses the type, not
     * when this map is built, so the service has to exist by then.
     */
    @Override
    public Map<String, RuntimeField.Parser> getRuntimeFields() {
        if (federateDisabled) {
            return Collections.emptyMap();
        }

        // Map.of returns an immutable map and throws IllegalArgumentException on a duplicate key,
        // so every type name must be distinct. Each entry passes the field name from the mapping
        // along with the shared data store and registry.
        return Map.of(
                "_siren_fixed_point",
                        new RuntimeField.Parser(
                                name ->
                                        new FixedPointRuntimeField(
                                                dataStagingService.getDataStore(),
                                                namedWriteableRegistry,
                                                name)),
                "_siren_floating_point",
                        new RuntimeField.Parser(
                                name ->
                                        new FloatingPointRuntimeField(
                                                dataStagingService.getDataStore(),
                                                namedWriteableRegistry,
                                                name)),
                "_siren_ip",
                        new RuntimeField.Parser(
                                name ->
                                        new IpRuntimeField(
                                                dataStagingService.getDataStore(),
                                                namedWriteableRegistry,
                                                name)),
                "_siren_keyword",
                        new RuntimeField.Parser(
                                name ->
                                        new KeywordRuntimeField(
                                                dataStagingService.getDataStore(),
                                                namedWriteableRegistry,
                                                name)),
                "federate_object",
                        new RuntimeField.Parser(
                                name ->
                                        new FederateObjectRuntimeField(
                                                dataStagingService.getDataStore(),
                                                namedWriteableRegistry,
                                                name))
        );
    }

    /**
     * Pairs each action type with the transport class that serves it, then appends the session
     * tracker and connector actions. Elasticsearch registers handlers by action name, so a second
     * handler for a name already used fails node startup.
     */
    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        final List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> actions =
                new ArrayList<>();
        if (federateDisabled) {
            return actions;
        }

        // Each pair is action type first, handler class second. Elasticsearch creates the class
        // through injection, so its constructor must be injectable.
        actions.addAll(
                Arrays.asList(
                        new ActionHandler<>(CreateDataAction.TYPE, DataCreateAction.class),
                        new ActionHandler<>(DataTransferAction.TYPE, DataTransferAction2.class),
                        new ActionHandler<>(DataDeleteActionType.TYPE, DataDeleteAction.class),
                        new ActionHandler<>(MetadataAction.TYPE, DataMetadataAction.class),
                        new ActionHandler<>(JobActionType.TYPE, TransportInitJobAction.class),
                        new ActionHandler<>(JobCleanAction.TYPE, TransportCleanJobAction.class),
                        new ActionHandler<>(JobSubmitActionType.TYPE, JobCancelAction.class),
                        new ActionHandler<>(TaskSearchActionType.TYPE, TaskSearchAction.class),
                        new ActionHandler<>(TaskJoinActionType.TYPE, TaskJoinAction.class),
                        new ActionHandler<>(TaskExecuteActionType.TYPE, TaskExecuteAction.class),
                        new ActionHandler<>(TaskExecuteResultActionType.TYPE, TaskExecuteResultAction.class),
                        new ActionHandler<>(PlannerExplainActionType.TYPE, PlannerExplainAction.class),
                        new ActionHandler<>(PlannerActionType.TYPE, PlannerSearchAction.class),
                        new ActionHandler<>(PlannerCacheActionType.TYPE, PlannerCacheStatsAction.class),
                        new ActionHandler<>(
                                PlannerCacheActionBase.TYPE, PlannerCacheClearAction.class),
                        new ActionHandler<>(PrefilterActionType.TYPE, PrefilterAction.class),
                        new ActionHandler<>(SearchCacheActionType.TYPE, SearchCacheAction.class),
                        new ActionHandler<>(PlannerStatsActionType.TYPE, PlannerStatsAction.class),
                        new ActionHandler<>(SearchLockActionType.TYPE, SearchLockAction2.class),
                        new ActionHandler<>(SearchLockAction.TYPE, TransportReleaseSearchLockAction.class),
                        new ActionHandler<>(FingerprintActionType.TYPE, FingerprintAction.class),
                        new ActionHandler<>(ClusterStatsActionType.TYPE, TransportNodesStatsAction.class),
                        new ActionHandler<>(BenchmarkActionType.TYPE, BenchmarkAction.class),
                        new ActionHandler<>(BenchmarkResultActionType.TYPE, BenchmarkResultAction.class),
                        new ActionHandler<>(LicensePutActionType.TYPE, LicensePutAction.class),
                        new ActionHandler<>(LicenseGetActionType.TYPE, LicenseGetAction.class),
                        new ActionHandler<>(LicenseDeleteActionType.TYPE, LicenseDeleteAction.class),
                        new ActionHandler<>(ConnectorActionType.TYPE, ConnectorAction.class),
                        new ActionHandler<>(PlannerRefActionType.TYPE, PitClosePlannerAction.class),
                        new ActionHandler<>(PitCacheAction.TYPE, CreatePitCacheNodesAction.class),
                        new ActionHandler<>(PitCacheReleaseActionType.TYPE, ReadPitCacheNodesAction.class)));

        // Appended after this class's own actions, followed by the connector actions.
        actions.addAll(
                // session tracker plugin
                sessionTrackerPlugin.getActions());

        actions.addAll(
                // connector plugin
                connectorPlugin.getActions());

        return actions;
    }

    /**
     * Registers each query builder under its name with a stream reader and an XContent parser,
     * then appends the dataspaces queries. A name must match what the builder writes, or the
     * receiving node cannot find the reader.
     */
    @Override
    public List<QuerySpec<?>> getQueries() {
        List<QuerySpec<?>> queries = new ArrayList<>();

        if (federateDisabled) {
            return queries;
        }

        queries.addAll(
                Arrays.asList(
                        new QuerySpec<>(
                                "cached_query",
                                in -> {
                                    // Wraps the constructor so that any Throwable it raises,
                                    // checked or not, leaves the reader unchanged through rethrow
                                    // instead of being wrapped.
                                    try {
                                        return new CachedQueryBuilder(in);
                                    } catch (Throwable e) {
                                        // rethrow never returns. The throw keyword only tells the
                                        // compiler that the lambda ends here.
                                        throw rethrow(e);
                                    }
                                },
                                CachedQueryBuilder::fromXContent),
                        new QuerySpec<>(
                                "pit_cache_query", PitCacheQueryBuilder::new, PitCacheQueryBuilder::fromXContent),
                        new QuerySpec<>(
                                "multi_conditional_semi_join",
                                MultiConditionalSemiJoinQueryBuilder::new,
                                MultiConditionalSemiJoinQueryBuilder::fromXContent),
                        new QuerySpec<>(
                                "hash_semi_join",
                                HashSemiJoinQueryBuilder::new,
                                HashSemiJoinQueryBuilder::fromXContent),
                        new QuerySpec<>("join", JoinQueryBuilder::new, JoinQueryBuilder::fromXContent),
                        new QuerySpec<>(
                                "doc_ids", DocIdsQueryBuilder::new, DocIdsQueryBuilder::fromXContent),
                        new QuerySpec<>(
                                "data_terms", DataTermsQueryBuilder::new, DataTermsQueryBuilder::fromXContent),
                        new QuerySpec<>(
                                "index_join", IndexJoinQueryBuilder::new, IndexJoinQueryBuilder::fromXContent)));

        // Dataspaces queries are appended after the built-in ones, so a name clash is found when
        // Elasticsearch builds its registries.
        queries.addAll(
                // dataspaces plugin
                dataspacesPlugin.getQueries());

        return queries;
    }

    /**
     * Not gated by federateDisabled, so this score function is registered even when the plugin is
     * disabled.
     */
    @Override
    public List<ScoreFunctionSpec<?>> getScoreFunctions() {
        return List.of(
                new ScoreFunctionSpec<>(
                        "siren_random_score",
                        SirenRandomScoreFunction::new,
                        SirenRandomScoreFunction::fromXContent));
    }

    @Override
    public List<SearchExtSpec<?>> getSearchExts() {
        // Keyed by the string form of NAME, the same constant used for this builder's named
        // writeable entry in getNamedWriteables.
        return List.of(
                new SearchExtSpec<>(
                        SirenSearchExtBuilder.NAME.toString(),
                        SirenSearchExtBuilder::new,
                        (XContentParser parser) -> SirenSearchExtBuilder.fromXContent(parser)));
    }

    /**
     * Not gated, so these headers are declared even when disabled. It collects session tracker and
     * then dataspaces headers.
     */
    @Override
    public Collection<RestHeaderDefinition> getRestHeaders() {
        List<RestHeaderDefinition> restHeaders = new ArrayList<>();

        restHeaders.addAll(
                // session tracker plugin
                sessionTrackerPlugin.getRestHeaders());
        restHeaders.addAll(
                // dataspaces plugin
                dataspacesPlugin.getRestHeaders());

        return restHeaders;
    }

    /**
     * Returns the plugin's own handlers followed by the session tracker and connector handlers, or
     * an empty list when disabled. Only RestAdminSettingsHandler receives the node settings, and
     * the info and version handlers take no controller.
     */
    @Override
    public List<RestHandler> getRestHandlers(
            Settings settings,
            RestController restController,
            ClusterSettings clusterSettings,
            IndexScopedSettings indexScopedSettings,
            SettingsFilter settingsFilter,
            IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<DiscoveryNodes> nodesInCluster) {
        List<RestHandler> handlers = new ArrayList<>();
        if (federateDisabled) {
            return handlers;
        }

        handlers.addAll(
                Arrays.asList(
                        new FederateRestHandlerBase(restController),
                        new RestMultiSearchHandler(restController),
                        new RestCacheStatsHandler(restController),
                        new RestCacheClearHandler(restController),
                        new RestConnectorHandler(restController),
                        new RestAdminStatsHandler(restController),
                        new RestAdminBenchmarkHandler(restController),
                        new RestAdminSettingsHandler(settings, restController),
                        new RestAdminInfoHandler(),
                        new RestAdminVersionHandler(),
                        new RestPutLicenseHandler(restController),
                        new RestGetLicenseHandler(restController),
                        new RestDeleteLicenseHandler(restController)));

        handlers.addAll(
                // session tracker plugin
                sessionTrackerPlugin.getRestHandlers(
                        settings,
                        restController,
                        clusterSettings,
                        indexScopedSettings,
                        settingsFilter,
                        indexNameExpressionResolver,
                        nodesInCluster));

        handlers.addAll(
                // connector plugin
                connectorPlugin.getRestHandlers(
                        settings,
                        restController,
                        clusterSettings,
                        indexScopedSettings,
                        settingsFilter,
                        indexNameExpressionResolver,
                        nodesInCluster));

        return handlers;
    }

    /**
     * Only the connector contributes Guice modules, and only while the plugin is enabled.
     */
    @Override
    public Collection<org.elasticsearch.common.inject.Module> createGuiceModules() {
        Collection<org.elasticsearch.common.inject.Module> modules = new ArrayList<>();
        if (federateDisabled) {
            return modules;
        }

        modules.addAll(
                // connector plugin
                connectorPlugin.createGuiceModules());

        return modules;
    }

    /**
     * Only connector service classes are returned. Elasticsearch starts and stops these lifecycle
     * components together with the node.
     */
    @Override
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        Collection<Class<? extends LifecycleComponent>> services = new ArrayList<>();

        if (federateDisabled) {
            return services;
        }

        services.addAll(
                // connector plugin
                connectorPlugin.getGuiceServiceClasses());

        return services;
    }

    /**
     * Adds both listeners to every index module on an enabled node client. The nodeClient check
     * mirrors createComponents, where the listeners are built.
     */
    @Override
    public void onIndexModule(IndexModule indexModule) {
        if (federateDisabled) {
            return;
        }

        if (nodeClient) {
            indexModule.addIndexEventListener(indexEventListener);
            indexModule.addIndexEventListener(indexLifecycleListener);
        }
    }

    /**
     * Lists every setting key the plugin accepts. It is not gated, so a disabled node still
     * accepts these keys in its configuration. Elasticsearch rejects unknown setting keys, so
     * dropping one here stops nodes whose config uses it from starting. The local list shadows the
     * settings field.
     */
    public List<Setting<?>> getSettings() {
        List<Setting<?>> settings = new ArrayList<>();

        // Planner concurrency, size and timeout limits come first, followed by index stats, cache
        // sizing, task executor, memory and action timeout settings.
        settings.add(PlannerSettings.MAX_CONCURRENT_TASKS);
        settings.add(PlannerSettings.TASK_TIMEOUT);
        settings.add(PlannerSettings.MAX_JOIN_SIZE);
        settings.add(PlannerSettings.JOIN_TIMEOUT);
        settings.add(PlannerSettings.MAX_SEARCH_SIZE);
        settings.add(PlannerSettings.SEARCH_TIMEOUT);
        settings.add(PlannerSettings.MAX_CACHE_SIZE);
        settings.add(PlannerSettings.CACHE_EXPIRE);
        settings.add(IndexSettings.STATS_ENABLED);
        settings.add(IndexSettings.STATS_INTERVAL);
        settings.add(IndexSettings.STATS_SIZE);
        settings.add(OptimizerStatsCacheService.CACHE_SIZE);
        settings.add(OptimizerStatsCacheService.CACHE_EXPIRE);
        settings.add(FieldCapabilitiesCacheService.CACHE_SIZE);
        settings.add(FieldCapabilitiesCacheService.CACHE_EXPIRE);
        settings.add(OptimizerStatsCacheService.REFRESH_INTERVAL);
        settings.add(OptimizerStatsCacheService.REFRESH_ENABLED);
        settings.add(OptimizerStatsCacheService.STATS_TIMEOUT);
        settings.add(OptimizerStatsCacheService.STATS_SAMPLE_SIZE);
        settings.add(PlannerSettingsProvider.PLANNER_MODE);
        settings.add(TaskExecSettings.POOL_SIZE);
        settings.add(TaskSettings.TASK_TIMEOUT);
        settings.add(TaskExecSettings.QUEUE_SIZE);
        settings.add(TaskExecSettings.KEEP_ALIVE);
        // Memory limits for the root and per-job buffer managers, then the interval of the memory
        // monitor.
        settings.add(RootBufferManager.ROOT_LIMIT);
        settings.add(JobBufferManager.JOB_LIMIT);
        settings.add(MemoryBufferMonitor.MONITOR_INTERVAL);
        settings.add(ActionTimeouts.DEFAULT_TIMEOUT);

        // Sub-plugin settings are appended in the order connector, dataspaces, consolidator.
        settings.addAll(
                // connector plugin
                connectorPlugin.getSettings());

        settings.addAll(
                // dataspaces plugin
                dataspacesPlugin.getSettings());

        settings.addAll(
                // consolidator plugin
                consolidatorPlugin.getSettings());

        // The unmodifiable wrapper stops callers from changing the list.
        return Collections.unmodifiableList(settings);
    }

    /**
     * Registers stream readers keyed by category class and name. A writer's name must equal the
     * string given here for the receiving node to find the reader, and a repeated category and
     * name pair makes registry construction fail. Not gated by federateDisabled.
     */
    @Override
    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        final List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();

        // The license is cluster metadata, so it needs both a full-value reader and a diff reader
        // under the same name.
        addCustomEntries(
                entries,
                "siren_license",
                SirenLicense::new,
                SirenLicense::readDiffFrom);

        // logical plan
        entries.add(
                new NamedWriteableRegistry.Entry(
                        LogicalPlanSignature.class,
                        "logical_join_signature",
                        LogicalJoinSignatureReader::new));

        // Second reader in the LogicalPlanSignature category; the string name alone selects
        // between the two signature readers.
        entries.add(
                new NamedWriteableRegistry.Entry(
                        LogicalPlanSignature.class,
                        "logical_table_function_scan_signature",
                        LogicalTableFunctionScanSignatureReader::new));

        // physical plan signature
        entries.add(
                new NamedWriteableRegistry.Entry(
                        TaskRelPhysicalDataSignature.class,
                        "search_task_rel_physical_data_signature",
                        SearchTaskRelPhysicalDataSignatureReader::new));

        // Join counterpart of the search physical signature, sharing the
        // TaskRelPhysicalDataSignature category.
        entries.add(
                new NamedWriteableRegistry.Entry(
                        TaskRelPhysicalDataSignature.class,
                        "join_task_rel_physical_data_signature",
                        JoinTaskRelPhysicalDataSignatureReader::new));

        // physical plan
        entries.add(
                new NamedWriteableRegistry.Entry(
                        DataId.class,
                        "distributed_join_data_id",
                        DistributedJoinDataIdReader.DistributedJoinDataId::new));

        // Five implementations share the DataId category, so each name here has to be unique
        // within it.
        entries.add(
                new NamedWriteableRegistry.Entry(
                        DataId.class,
                        "join_task_rel_physical_data_id",
                        JoinTaskRelPhysicalDataIdReader::new));

        entries.add(
                new NamedWriteableRegistry.Entry(
                        DataId.class,
                        "search_task_rel_physical_data_id",
                        SearchTaskRelPhysicalDataIdReader::new));

        entries.add(
                new NamedWriteableRegistry.Entry(
                        DataId.class,
                        "table_search_scan_data_id",
                        TableSearchScanDataIdReader.TableSearchScanDataId::new));

        // Reader from the benchmark package, registered in the same DataId category as the
        // planner's ids.
        entries.add(
                new NamedWriteableRegistry.Entry(
                        DataId.class,
                        "text_data_id",
                        TextDataIdReader::new));

        // search ext
        entries.add(
                new NamedWriteableRegistry.Entry(
                        SirenSearchExtBuilder.class, SirenSearchExtBuilder.NAME.toString(), SirenSearchExtBuilder::new));

        // cache keys
        entries.add(
                new NamedWriteableRegistry.Entry(
                        CacheKeyBase.class,
                        "data_id_cache_key",
                        DataIdCacheKeyReader::new));
        // Four cache key readers share the CacheKeyBase category, which lets a cache key travel as
        // any of these types.
        entries.add(
                new NamedWriteableRegistry.Entry(
                        CacheKeyBase.class,
                        "broadcast_join_cache_key",
                        BroadcastJoinCacheKeyReader::new));
        entries.add(
                new NamedWriteableRegistry.Entry(
                        CacheKeyBase.class,
                        "multiconditional_join_cache_key",
                        MultiConditionalJoinCacheKeyReader::new));
        entries.add(
                new NamedWriteableRegistry.Entry(
                        CacheKeyBase.class,
                        "logical_cache_key",
                        LogicalCacheKeyReader::new));

        // Connector then dataspaces entries are appended, and they share the registry's uniqueness
        // rule with the entries above.
        entries.addAll(
                // connector plugin
                connectorPlugin.getNamedWriteables());

        entries.addAll(
                // dataspaces plugin
                dataspacesPlugin.getNamedWriteables());

        return entries;
    }

    /**
     * Registers one metadata custom twice under the same name: the full value under
     * Metadata.Custom and its diff under NamedDiff. Cluster state can then be sent either whole or
     * as a diff.
     */
    private static <T extends Metadata.Custom> void addCustomEntries(
            List<NamedWriteableRegistry.Entry> entries,
            String name,
            Writeable.Reader<? extends T> reader,
            Writeable.Reader<NamedDiff<Metadata.Custom>> customDiffReader) {
        // The cast only widens the reader's generic type. It holds because T extends
        // Metadata.Custom, and erasure means no runtime check takes place.
        entries.add(new NamedWriteableRegistry.Entry(
                Metadata.Custom.class, name, (Writeable.Reader<? extends Metadata.Custom>) reader));
        entries.add(new NamedWriteableRegistry.Entry(NamedDiff.class, name, customDiffReader));
    }

    /**
     * Lets license metadata be parsed from XContent under the same name as its named writeable,
     * then appends the connector's entries. Not gated.
     */
    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        List<NamedXContentRegistry.Entry> entries = new ArrayList<>();
        entries.add(
                new NamedXContentRegistry.Entry(
                        Metadata.Custom.class,
                        new ParseField("siren_license"),
                        (XContentParser parser) -> SirenLicense.fromXContent(parser)));

        entries.addAll(
                // connector plugin
                connectorPlugin.getNamedXContent());

        return entries;
    }

    /**
     * Starts from the provider's builders and appends the connector's. addAll requires the
     * provider to return a mutable list. Not gated, so these pools are defined even when the
     * plugin is disabled.
     */
    public List<ExecutorBuilder<?>> getExecutorBuilders(Settings settings) {
        List<ExecutorBuilder<?>> executorBuilders =
                ExecutorBuilderProvider.buildExecutorBuilders(settings);

        executorBuilders.addAll(
                // connector plugin
                connectorPlugin.getExecutorBuilders(settings));

        return executorBuilders;
    }


    /**
     * Returns the session tracker filters, then the connector filters, or an empty list when
     * disabled.
     */
    @Override
    public List<ActionFilter> getActionFilters() {
        List<ActionFilter> entries = new ArrayList<>();
        if (federateDisabled) {
            return entries;
        }

        entries.addAll(
                // session tracker plugin
                sessionTrackerPlugin.getActionFilters());

        entries.addAll(
                // connector plugin
                connectorPlugin.getActionFilters());

        return entries;
    }

    /**
     * Adds interceptors on enabled node clients only: cluster state, index events, search lock,
     * PIT cache and PIT cache release. They take the clusterService and indexEventListener fields,
     * so they hold the created objects only if createComponents ran before this.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(
            NamedWriteableRegistry namedWriteableRegistry, ThreadContext threadContext) {
        final List<TransportInterceptor> entries = new ArrayList<>();
        if (federateDisabled) {
            return entries;
        }

        if (nodeClient) {
            entries.add(new ClusterStateInterceptor(clusterService));
            entries.add(new IndexEventInterceptor(indexEventListener));
            entries.add(new SearchLockInterceptor());
            entries.add(new PitCacheInterceptor());
            entries.add(new PitCacheReleaseInterceptor());
        }

        return entries;
    }

    /**
     * Merges ingest processor factories from the connector and then the consolidator. Because
     * putAll overwrites, a consolidator factory replaces a connector factory registered under the
     * same name.
     */
    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        final Map<String, Processor.Factory> processors = new HashMap<>();
        if (federateDisabled) {
            return processors;
        }

        processors.putAll(
                // connector plugin
                connectorPlugin.getProcessors(parameters));

        processors.putAll(
                // siren consolidator
                consolidatorPlugin.getProcessors(parameters));

        return processors;
    }

    // Throws the given throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked and the original throwable is thrown as
        // is. The call site infers T as RuntimeException, so callers need no throws clause, and
        // the RuntimeException return type lets them write throw rethrow(e).
        throw (T) thrown;
    }
}
