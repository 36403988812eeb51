/*
 * Plugs a distributed query planner, join queries, data staging and transfer, licensing and
 * caching into Elasticsearch, and forwards parts of each extension point to four nested plugin
 * objects. The shared disabled flag is set only in additionalSettings, so that method must run
 * before the other hooks; the hooks that check the flag then return empty results or do nothing.
 * createComponents builds the services and keeps several of them in fields. The runtime-field,
 * index-module and transport-interceptor hooks read those fields later, so on an enabled node they
 * rely on createComponents having run first. Settings, serialization readers, REST and task
 * headers, executors, score functions and search extensions are registered whatever the flag says.
 */
package io.siren.federate.core;

import com.google.common.eventbus.EventBus;

import io.siren.federate.connector.ConnectorPlugin;
import io.siren.federate.consolidator.SirenConsolidatorPlugin;
import io.siren.federate.core.action.FederateActionSettings;
import io.siren.federate.core.action.FederateTransportInterceptor;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.TransportBenchmarkNodesAction;
import io.siren.federate.core.action.admin.cluster.benchmark.UploadPacketActionType;
import io.siren.federate.core.action.admin.cluster.benchmark.TransportUploadPacketNodesAction;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsAction;
import io.siren.federate.core.action.admin.cluster.stats.TransportNodesStatsAction;
import io.siren.federate.core.action.connector.ConnectorRewriteAction;
import io.siren.federate.core.action.connector.ConnectorRewriteTransportAction;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.TransportCreateDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.TransportDeleteDataAction;
import io.siren.federate.core.action.data.metadata.DataMetadataHandler;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.TransferDataAction;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.TransportFingerprintAction;
import io.siren.federate.core.action.job.CancelJobAction;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.CleanJobTransportAction;
import io.siren.federate.core.action.job.InitJobAction;
import io.siren.federate.core.action.job.InitJobTransportAction;
import io.siren.federate.core.action.job.JobStatusHandler;
import io.siren.federate.core.action.license.delete.LicenseDeleteAction;
import io.siren.federate.core.action.license.delete.LicenseDeleteHandler;
import io.siren.federate.core.action.license.get.LicenseGetAction;
import io.siren.federate.core.action.license.get.LicenseGetHandler;
import io.siren.federate.core.action.license.put.LicensePutAction;
import io.siren.federate.core.action.license.put.LicensePutHandler;
import io.siren.federate.core.action.planner.PlannerAction;
import io.siren.federate.core.action.planner.PlannerActionGroup;
import io.siren.federate.core.action.planner.PlannerHandler;
import io.siren.federate.core.action.planner.PlannerMultiSearchAction;
import io.siren.federate.core.action.planner.PlannerSearchAction;
import io.siren.federate.core.action.planner.TransportPlannerMultiSearchAction;
import io.siren.federate.core.action.planner.aqp.RequestContext;
import io.siren.federate.core.action.planner.cache.ClearCacheAction;
import io.siren.federate.core.action.planner.cache.GetCacheAction;
import io.siren.federate.core.action.planner.cache.TransportClearCacheAction;
import io.siren.federate.core.action.planner.cache.TransportGetCacheAction;
import io.siren.federate.core.action.planner.ref.ClosePitAction;
import io.siren.federate.core.action.planner.ref.TransportClosePitAction;
import io.siren.federate.core.action.planner.stats.ClearOptimizerStatsAction;
import io.siren.federate.core.action.planner.stats.GetOptimizerStatsAction;
import io.siren.federate.core.action.planner.stats.TransportClearOptimizerStatsAction;
import io.siren.federate.core.action.planner.stats.TransportGetOptimizerStatsAction;
import io.siren.federate.core.action.prefilter.PrefilterAction;
import io.siren.federate.core.action.prefilter.TransportPrefilterAction;
import io.siren.federate.core.cache.check.CacheCheckAction;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheAction;
import io.siren.federate.core.action.search.cache.pit.PitCacheInterceptor;
import io.siren.federate.core.action.search.cache.pit.PitSearchInterceptor;
import io.siren.federate.core.action.search.cache.pit.ReadPitCacheAction;
import io.siren.federate.core.action.search.cache.pit.TransportCreatePitCacheAction;
import io.siren.federate.core.action.search.cache.pit.TransportReadPitCacheAction;
import io.siren.federate.core.action.search.lock.CreateLockAction;
import io.siren.federate.core.action.search.lock.ReleaseLockAction;
import io.siren.federate.core.action.search.lock.SearchLockHandler;
import io.siren.federate.core.action.search.lock.SearchLockInterceptor;
import io.siren.federate.core.action.search.lock.SearchLockReleaseHandler;
import io.siren.federate.core.action.task.execute.BroadcastExecuteAction;
import io.siren.federate.core.action.task.execute.ExecuteTaskHandler;
import io.siren.federate.core.action.task.execute.NodesExecuteAction;
import io.siren.federate.core.action.task.execute.TaskExecuteHandlerAction;
import io.siren.federate.core.action.task.join.JoinTaskAction;
import io.siren.federate.core.action.task.join.TaskJoinHandler;
import io.siren.federate.core.action.search.SearchTaskAction;
import io.siren.federate.core.action.task.search.SearchTaskHandler;
import io.siren.federate.core.concurrent.ExecutorConfig;
import io.siren.federate.core.index.IndexCleanupListener;
import io.siren.federate.core.index.IndicesCacheInterceptor;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.IndexSettings2;
import io.siren.federate.core.index.mapper.runtime.FixedPointRuntimeField;
import io.siren.federate.core.index.mapper.runtime.FloatingPointRuntimeField;
import io.siren.federate.core.index.mapper.runtime.IpRuntimeField;
import io.siren.federate.core.index.mapper.runtime.KeywordRuntimeField;
import io.siren.federate.core.index.mapper.runtime.ObjectRuntimeField;
import io.siren.federate.core.index.query.CachedQueryBuilder;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DataIdentifier;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PassThroughQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.index.query.SearchExtBuilder;
import io.siren.federate.core.io.cache.BroadcastJoinCacheKey;
import io.siren.federate.core.io.cache.CacheKey;
import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.cache.DataIdCacheKey;
import io.siren.federate.core.io.cache.MultiConditionalJoinCacheKey;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.io.memory.TaskBufferManager;
import io.siren.federate.core.io.vector.RunLengthValuesVector;
import io.siren.federate.core.io.vector.PlainValuesType;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.license.LicenseMetadata;
import io.siren.federate.core.network.DataStoreRequestHandler;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.cache.FieldMetadataCacheService;
import io.siren.federate.core.planner.cache.OptimizerCacheService;
import io.siren.federate.core.planner.elasticsearch.ElasticsearchStatistic;
import io.siren.federate.core.planner.join.data.PhysicalDataId;
import io.siren.federate.core.planner.join.data.PhysicalDataSignature;
import io.siren.federate.core.planner.sql.logical.LogicalCacheKey;
import io.siren.federate.core.planner.sql.logical.LogicalJoin;
import io.siren.federate.core.planner.sql.logical.LogicalTableFunctionScan;
import io.siren.federate.core.planner.sql.logical.PlanSignature;
import io.siren.federate.core.planner.physical.DistributedJoin;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.statistics.RandomScoreFunctionBuilder;
import io.siren.federate.core.rest.admin.FingerprintRestHandler;
import io.siren.federate.core.rest.api.handlers.FederateRestHandler;
import io.siren.federate.core.rest.api.handlers.extended.NodesBenchmarkRestHandler;
import io.siren.federate.core.rest.cache.PlannerCacheRestHandler;
import io.siren.federate.core.rest.data.GetFederateJobRestHandler;
import io.siren.federate.core.rest.data.CancelFederateJobRestHandler;
import io.siren.federate.core.rest.license.DeleteLicenseRestHandler;
import io.siren.federate.core.rest.license.GetLicenseRestHandler;
import io.siren.federate.core.rest.license.PutLicenseRestHandler;
import io.siren.federate.core.pit.PlannerSearchRestHandler;
import io.siren.federate.core.pit.PlannerMultiSearchRestHandler;
import io.siren.federate.core.pit.SearchApiRestHandler;
import io.siren.federate.core.pit.ExplainRestHandler;
import io.siren.federate.core.pit.PitRestHandler;
import io.siren.federate.core.searchcontext.NodeShardCachingContext;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.task.exec.JoinPipelineFactory;
import io.siren.federate.core.task.join.JoinTask;
import io.siren.federate.core.threadqueue.PerThreadRoundRobinQueue;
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
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.io.stream.GenericNamedWriteable;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry.Entry;
import org.elasticsearch.common.io.stream.Writeable.Reader;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.util.concurrent.ThreadContext;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.mapper.RuntimeField;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestHeaderDefinition;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.ThreadPoolExecutorReplacer;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentParser;

/**
 * One instance serves the node, built with the node settings. The nested plugin objects are plain
 * fields, so their hooks run here only where this class forwards to them, and each forwarding hook
 * decides where their entries go in the combined result.
 */
public class SirenPlatformPlugin extends Plugin implements ActionPlugin, IngestPlugin, MapperPlugin, NetworkPlugin, SearchPlugin{

    /**
     * Attribute name only; the setting key adds the node.attr. prefix, so the value is published
     * as a node attribute that other nodes can read from the cluster state.
     */
    public static final String FEDERATE_ENABLED_ATTRIBUTE = "federate.enabled";
    /**
     * Defaults to true and is node scoped, so it comes from the node configuration and cannot be
     * changed at runtime; additionalSettings reads it to decide whether the plugin is disabled.
     */
    public static final Setting<Boolean> FEDERATE_ENABLED_SETTING = Setting.boolSetting(
            "node.attr."+ FEDERATE_ENABLED_ATTRIBUTE, true, Setting.Property.NodeScope);
    /**
     * Node settings given at construction. The settings parameters of getRestHandlers and
     * getExecutorBuilders, and the local list in getSettings, shadow this field, so those methods
     * do not read it.
     */
    private final Settings settings;
    /**
     * Anonymous subclass that takes its session limits from the license; it receives
     * createComponents, getActions, getRestHeaders, getRestHandlers and getActionFilters.
     */
    private final SessionTrackerPlugin sessionTrackerPlugin;
    /**
     * Receives the most hooks: components, actions, REST handlers, settings, named writeables,
     * named XContent, executors, action filters and ingest processors.
     */
    private final ConnectorPlugin connectorPlugin;
    /**
     * Contributes only queries, REST headers, settings and named writeables; it is given no
     * createComponents call here.
     */
    private final DataspacesPlugin dataspacesPlugin;
    /**
     * Contributes components, settings and ingest processors.
     */
    private final SirenConsolidatorPlugin consolidatorPlugin;
    /**
     * Null until createComponents runs. It is added to each index module in onIndexModule and
     * wrapped by IndicesCacheInterceptor in getTransportInterceptors.
     */
    private IndicesCacheService indexListener;
    /**
     * Set in createComponents. The session pool and timeout suppliers read the license through it,
     * so calling them before then throws NullPointerException.
     */
    private LicenseService federateConfigService;
    /**
     * Set in createComponents and added to each index module next to indexListener.
     */
    private IndexCleanupListener clusterIndexListener;
    /**
     * Set in createComponents and handed to FederateTransportInterceptor.
     */
    private ClusterService clusterService;
    /**
     * Set in createComponents; the runtime field parsers fetch its data store each time they build
     * a field, not when they are registered.
     */
    private DataStagingService stagingService;
    /**
     * Taken from the services in createComponents and shared with the optimizer cache, the planner
     * and the runtime fields. The parameters of the same name in getRestHandlers and
     * getTransportInterceptors shadow it.
     */
    private NamedWriteableRegistry namedWriteableRegistry;
    /**
     * False until additionalSettings finds the enabled setting false. Because a boolean field
     * starts false, any hook that ran before additionalSettings would behave as enabled.
     */
    private boolean disabled;

    /**
     * Only builds the nested plugins; no services exist yet, which is why the session suppliers
     * below look up the license service at call time instead of capturing it.
     */
    @Inject
    public SirenPlatformPlugin(final Settings settings) {
        this.settings = settings;
        // The overrides return lambdas rather than values, so the session tracker can ask for them
        // after createComponents has set federateConfigService.
        sessionTrackerPlugin = new SessionTrackerPlugin(settings) {
            @Override
            public Predicate<String> getSessionActionFilter() {
                // Sessions are tracked only for the planner search and multi-search action names.
                // Any other action name tests false and is not tracked.
                return s -> "indices:data/read/federate/planner/search".equals(s)
                        || "indices:data/read/federate/planner/msearch".equals(s);
            }

            @Override
            public Supplier<Integer> getSizeSessionPool() {
                // Re-reads the current license on each call, so the pool size follows whatever
                // license the service holds at that moment.
                return () -> federateConfigService.getLicense().getFederateMaxConcurrentSessions();
            }

            @Override
            public Supplier<Integer> getSessionTimeout() {
                // Same lazy lookup, for the session timeout.
                return () -> federateConfigService.getLicense().getFederateSessionTimeout();
            }
        };
        // The remaining nested plugins get the same node settings and are built eagerly, before
        // any service exists.
        connectorPlugin = new ConnectorPlugin(settings);
        dataspacesPlugin = new DataspacesPlugin(settings);
        consolidatorPlugin = new SirenConsolidatorPlugin(settings);
    }

    /**
     * Besides returning extra settings, this sets the disabled flag that the other hooks consult.
     */
    public Settings additionalSettings() {
        // Example: with the key absent the default true is returned, so disabled becomes false and
        // the branch below runs.
        boolean federateEnabled = SirenPlatformPlugin.FEDERATE_ENABLED_SETTING.get(settings);
        disabled = !federateEnabled;
        // Only an absent key is written out explicitly, so each node carries the attribute with
        // the value true. An explicit true or false is left as configured, and EMPTY is returned
        // because nothing needs adding.
        if (settings.get(FEDERATE_ENABLED_SETTING.getKey()) == null) {
            final Settings.Builder additionalSettings =
                    Settings.builder();
            additionalSettings.put(FEDERATE_ENABLED_SETTING.getKey(), federateEnabled);
            return additionalSettings.build();
        }
        return Settings.EMPTY;
    }

    /**
     * Adds the two Arrow extension vector types to Arrow's process-wide registry, so Arrow can
     * resolve them by name when it reads schemas that use them.
     */
    private void registerExtensionTypes(){
        ExtensionTypeRegistry.register(new RunLengthValuesVector());
        ExtensionTypeRegistry.register(new PlainValuesType());
    }

    /**
     * Objects returned here are handed to Elasticsearch's injector, so the transport action
     * classes listed in getActions can receive them through their constructors.
     */
    @Override
    public Collection<Object> createComponents(PluginServices services) {
        List<Object> components = new ArrayList<>();
        // A disabled node creates no services and leaves every service field null. The other gated
        // hooks return before they would use those fields.
        if(disabled){
           return components;
        }
        // Stored before the services below are built, because the optimizer cache and planner take
        // it and the runtime field parsers read it later.
        namedWriteableRegistry = services.namedWriteableRegistry();

        // Global registration, done only on enabled nodes.
        registerExtensionTypes();

        clusterService = services.clusterService();

        // The session pool and timeout suppliers read licenses from this instance.
        federateConfigService = new LicenseService(services.clusterService(), services.client());
        components.add(federateConfigService);

        // One allocator is shared by the staging service and the data store request handler below.
        BufferAllocatorService allocatorService = new BufferAllocatorService(settings, services.clusterService());
        components.add(allocatorService);

        // Kept in a field as well: the runtime fields and NodeShardCachingContext both use it.
        stagingService = new DataStagingService(services.clusterService(), allocatorService, services.client());
        components.add(stagingService);

        // The handler gets its own new event bus instance, which no other component here receives.
        DataStoreRequestHandler dataTransfer = new DataStoreRequestHandler(
                new EventBus("Siren Platform EventBus"),
                stagingService, allocatorService);

        components.add(dataTransfer);

        DataUploadService dataUploadService = new DataUploadService(services.client(), services.clusterService());
        components.add(dataUploadService);

        // Both caches are built before the planner service, which takes them as constructor
        // arguments.
        OptimizerCacheService optimizerCacheService = new OptimizerCacheService(services.clusterService(), settings, namedWriteableRegistry);
        components.add(optimizerCacheService);

        FieldMetadataCacheService fieldCapabilitiesCacheService = new FieldMetadataCacheService(services.client(), services.clusterService(), settings, services.threadPool(), services.indexNameExpressionResolver());
        components.add(fieldCapabilitiesCacheService);

        PlannerService plannerService = new PlannerService(
                services.threadPool(),
                namedWriteableRegistry,
                services.xContentRegistry(),
                services.clusterService(),
                services.indexNameExpressionResolver(),
                optimizerCacheService,
                services.client(),
                fieldCapabilitiesCacheService
        );
        // All services are collected in creation order; nothing depends on the order of the
        // returned list.
        components.add(plannerService);

        indexListener = new IndicesCacheService(settings);
        components.add(indexListener);
        // Static registration, so it has to follow the creation of both services it receives.
        NodeShardCachingContext.setServices(stagingService, indexListener);

        // Added to each index module in onIndexModule.
        clusterIndexListener = new IndexCleanupListener(services.clusterService());
        components.add(clusterIndexListener);

        // Register the per-thread-queue processor to the federate executor.
        ThreadPoolExecutorReplacer.replaceQueue(
                services.threadPool(), "federate.task.worker",
                PerThreadRoundRobinQueue::new);


        // Components of the session tracker, connector and consolidator plugins are appended after
        // this plugin's own; the dataspaces plugin adds none here.
        components.addAll(sessionTrackerPlugin.createComponents(services));

        components.addAll(connectorPlugin.createComponents(services));

        components.addAll(consolidatorPlugin.createComponents(services));

        return components;
    }

    /**
     * Each parser wraps a factory lambda that reads stagingService and namedWriteableRegistry when
     * a mapping uses the type, not at registration, so by then createComponents has filled those
     * fields. On a disabled node the map is empty and these runtime field types are unknown.
     */
    @Override
    public Map<String, RuntimeField.Parser> getRuntimeFields() {
        if(disabled){
            return Collections.emptyMap();
        }
        // Map.of builds an immutable map and rejects duplicate keys, so the five type names must
        // stay distinct.
        return Map.of(
                "_siren_fixed_point",
                new RuntimeField.Parser(n -> new FixedPointRuntimeField(stagingService.getDataStore(), namedWriteableRegistry, n)),
                "_siren_floating_point",
                new RuntimeField.Parser(n -> new FloatingPointRuntimeField(stagingService.getDataStore(), namedWriteableRegistry, n)),
                "_siren_ip",
                new RuntimeField.Parser(n -> new IpRuntimeField(stagingService.getDataStore(), namedWriteableRegistry, n)),
                "_siren_keyword",
                new RuntimeField.Parser(n -> new KeywordRuntimeField(stagingService.getDataStore(), namedWriteableRegistry, n)),
                "federate_object",
                new RuntimeField.Parser(n -> new ObjectRuntimeField(stagingService.getDataStore(), namedWriteableRegistry, n))
        );
    }

    /**
     * Each ActionHandler pairs an action type with the transport class Elasticsearch instantiates
     * to serve it; those classes get their dependencies from the components returned by
     * createComponents.
     */
    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> actions = new ArrayList<>();

        // A disabled node registers no actions at all, the nested plugins' actions included.
        if(disabled){
            return actions;
        }

        // The cache check entry pairs the imported CacheCheckAction type with a handler class of
        // the same simple name from another package, hence the fully qualified name in that line.
        actions.addAll(Arrays.asList(
                new ActionHandler<>(CreateDataAction.INSTANCE, TransportCreateDataAction.class),
                new ActionHandler<>(DataTransferAction.INSTANCE, TransferDataAction.class),
                new ActionHandler<>(DeleteDataAction.INSTANCE, TransportDeleteDataAction.class),
                new ActionHandler<>(UpdateMetadataAction.INSTANCE, DataMetadataHandler.class),
                new ActionHandler<>(InitJobAction.INSTANCE, InitJobTransportAction.class),
                new ActionHandler<>(CleanJobAction.INSTANCE, CleanJobTransportAction.class),
                new ActionHandler<>(CancelJobAction.INSTANCE, JobStatusHandler.class),
                new ActionHandler<>(SearchTaskAction.INSTANCE, SearchTaskHandler.class),
                new ActionHandler<>(JoinTaskAction.INSTANCE, TaskJoinHandler.class),
                new ActionHandler<>(NodesExecuteAction.INSTANCE, TaskExecuteHandlerAction.class),
                new ActionHandler<>(BroadcastExecuteAction.INSTANCE, ExecuteTaskHandler.class),
                new ActionHandler<>(PlannerActionGroup.INSTANCE, PlannerHandler.class),
                new ActionHandler<>(PlannerAction.INSTANCE, PlannerSearchAction.class),
                new ActionHandler<>(PlannerMultiSearchAction.INSTANCE, TransportPlannerMultiSearchAction.class),
                new ActionHandler<>(GetCacheAction.INSTANCE, TransportGetCacheAction.class),
                new ActionHandler<>(ClearCacheAction.INSTANCE, TransportClearCacheAction.class),
                new ActionHandler<>(PrefilterAction.INSTANCE, TransportPrefilterAction.class),
                new ActionHandler<>(CacheCheckAction.INSTANCE, io.siren.federate.core.action.search.cache.CacheCheckAction.class),
                new ActionHandler<>(GetOptimizerStatsAction.INSTANCE, TransportGetOptimizerStatsAction.class),
                new ActionHandler<>(ClearOptimizerStatsAction.INSTANCE, TransportClearOptimizerStatsAction.class),
                new ActionHandler<>(CreateLockAction.INSTANCE, SearchLockHandler.class),
                new ActionHandler<>(ReleaseLockAction.INSTANCE, SearchLockReleaseHandler.class),
                new ActionHandler<>(FingerprintAction.INSTANCE, TransportFingerprintAction.class),
                new ActionHandler<>(NodeStatsAction.INSTANCE, TransportNodesStatsAction.class),
                new ActionHandler<>(BenchmarkAction.INSTANCE, TransportBenchmarkNodesAction.class),
                new ActionHandler<>(UploadPacketActionType.INSTANCE, TransportUploadPacketNodesAction.class),
                new ActionHandler<>(LicensePutAction.INSTANCE, LicensePutHandler.class),
                new ActionHandler<>(LicenseGetAction.INSTANCE, LicenseGetHandler.class),
                new ActionHandler<>(LicenseDeleteAction.INSTANCE, LicenseDeleteHandler.class),
                new ActionHandler<>(ConnectorRewriteAction.INSTANCE, ConnectorRewriteTransportAction.class),
                new ActionHandler<>(ClosePitAction.INSTANCE, TransportClosePitAction.class),
                new ActionHandler<>(CreatePitCacheAction.INSTANCE, TransportCreatePitCacheAction.class),
                new ActionHandler<>(ReadPitCacheAction.INSTANCE, TransportReadPitCacheAction.class)
        ));

        // Session tracker and connector actions follow this plugin's; the dataspaces and
        // consolidator plugins add none.
        actions.addAll(sessionTrackerPlugin.getActions());

        actions.addAll(connectorPlugin.getActions());

        return actions;
    }

    /**
     * Each QuerySpec gives the query name used in the search DSL, a reader for the transport form
     * and a parser for the JSON form.
     */
    @Override
    public List<QuerySpec<?>> getQueries() {
        List<QuerySpec<?>> querySpecs = new ArrayList<>();

        if(disabled){
            return querySpecs;
        }

        // The multi_conditional_semi_join name is read and parsed by PassThroughQueryBuilder, not
        // by a builder of its own.
        querySpecs.addAll(Arrays.asList(new QuerySpec<>("cached_query", CachedQueryBuilder::new, CachedQueryBuilder::fromXContent),
                new QuerySpec<>("pit_cache_query", PointInTimeCacheQueryBuilder::new, PointInTimeCacheQueryBuilder::fromXContent),
                new QuerySpec<>("multi_conditional_semi_join", PassThroughQueryBuilder::new, PassThroughQueryBuilder::fromXContent),
                new QuerySpec<>("hash_semi_join", HashSemiJoinQueryBuilder::new, HashSemiJoinQueryBuilder::fromXContent),
                new QuerySpec<>("join", JoinQueryBuilder::new, JoinQueryBuilder::fromXContent),
                new QuerySpec<>("doc_ids", DocIdsQueryBuilder::new, DocIdsQueryBuilder::fromXContent),
                new QuerySpec<>("data_terms", DataTermsQueryBuilder::new, DataTermsQueryBuilder::fromXContent),
                new QuerySpec<>("index_join", IndexJoinQueryBuilder::new, IndexJoinQueryBuilder::fromXContent)
        ));

        // Dataspaces queries are appended after this plugin's eight.
        querySpecs.addAll(dataspacesPlugin.getQueries());

        return querySpecs;
    }

    /**
     * Not gated by disabled, so the score function is registered on every node; List.of makes the
     * list immutable.
     */
    @Override
    public List<ScoreFunctionSpec<?>> getScoreFunctions() {
        return List.of(
                new ScoreFunctionSpec<>(
                        "siren_random_score",
                        RandomScoreFunctionBuilder::new,
                        RandomScoreFunctionBuilder::fromXContent
                )
        );
    }

    /**
     * Keyed by SearchExtBuilder.NAME, the same name that getNamedWriteables registers for
     * SearchExtBuilder, so its JSON and transport forms share one name.
     */
    public List<SearchExtSpec<?>> getSearchExts() {
        return List.of(
                new SearchExtSpec<>(
                        SearchExtBuilder.NAME.toString(),
                        SearchExtBuilder::new,
                        SearchExtBuilder::fromXContent
                )
        );
    }

    /**
     * Only headers listed here are kept from incoming REST requests in the thread context. The
     * list is built even on disabled nodes.
     */
    @Override
    public Collection<RestHeaderDefinition> getRestHeaders() {
        List<RestHeaderDefinition> headers = new ArrayList<>();

        headers.addAll(sessionTrackerPlugin.getRestHeaders());

        headers.addAll(dataspacesPlugin.getRestHeaders());

        // The boolean allows several values for the features header.
        headers.add(new RestHeaderDefinition(RequestContext.FEATURES_HEADER, true));

        return headers;
    }

    /**
     * The planner features a request asks for travel with its tasks.
     */
    @Override
    public Collection<String> getTaskHeaders() {
        // It names the same header as getRestHeaders, since only headers already kept in the
        // thread context can be copied to tasks.
        return List.of(RequestContext.FEATURES_HEADER);
    }

    /**
     * The handlers below are built from the parameters; settings and namedWriteableRegistry here
     * shadow the fields of the same name.
     */
    @Override
    public List<RestHandler> getRestHandlers(Settings settings, NamedWriteableRegistry namedWriteableRegistry, RestController restController, ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster, Predicate<NodeFeature> clusterSupportsFeature) {
        List<RestHandler> handlers = new ArrayList<>();

        if(disabled){
            return handlers;
        }

        // Some handlers take the RestController; the planner search and multi-search handlers take
        // the cluster feature predicate instead, and the search API handler takes both the
        // settings and the search usage holder.
        handlers.addAll(Arrays.asList(
                new FederateRestHandler(restController),
                new NodesBenchmarkRestHandler(restController),
                new GetFederateJobRestHandler(restController),
                new CancelFederateJobRestHandler(restController),
                new FingerprintRestHandler(restController),
                new PlannerSearchRestHandler(clusterSupportsFeature),
                new PlannerMultiSearchRestHandler(clusterSupportsFeature),
                new SearchApiRestHandler(settings, restController.getSearchUsageHolder(), clusterSupportsFeature),
                new ExplainRestHandler(),
                new PitRestHandler(),
                new PlannerCacheRestHandler(restController),
                new PutLicenseRestHandler(settings, restController),
                new GetLicenseRestHandler(settings, restController),
                new DeleteLicenseRestHandler(settings, restController)
        ));

        // The nested handlers get exactly the same arguments and are skipped together with the
        // rest when disabled.
        handlers.addAll(sessionTrackerPlugin.getRestHandlers(settings, namedWriteableRegistry, restController, clusterSettings,
                indexScopedSettings, settingsFilter, indexNameExpressionResolver, nodesInCluster, clusterSupportsFeature));

        handlers.addAll(connectorPlugin.getRestHandlers(settings, namedWriteableRegistry, restController, clusterSettings,
                indexScopedSettings, settingsFilter, indexNameExpressionResolver, nodesInCluster, clusterSupportsFeature));

        return handlers;
    }

    /**
     * Runs for each index module created on this node. On an enabled node both listeners were made
     * in createComponents, so neither is null here.
     */
    public void onIndexModule(IndexModule indexModule) {
        if(disabled){
            return;
        }

        indexModule.addIndexEventListener(indexListener);
        indexModule.addIndexEventListener(clusterIndexListener);
    }

    /**
     * Every setting read by this plugin or its nested plugins must be listed here, or a node
     * configured with it fails to start; the list is built even when disabled so the configuration
     * stays valid.
     */
    @Override
    public List<Setting<?>> getSettings() {
        List<Setting<?>> settings = new ArrayList<>();

        // Planner settings come in pairs of a current key and a legacy key, so configurations
        // using either name are accepted.
        settings.add(PlannerSettings.poolJobSize);
        settings.add(PlannerSettings.legacyPoolJobSize);
        settings.add(PlannerSettings.poolJobQueueSize);
        settings.add(PlannerSettings.legacyPoolJobQueueSize);
        settings.add(PlannerSettings.tasksPerJobSize);
        settings.add(PlannerSettings.legacyTasksPerJobSize);
        settings.add(PlannerSettings.multiConditionalIndexLookupLimit);
        settings.add(PlannerSettings.legacyIndexJoinMaxLookups);

        settings.add(IndexSettings2.PRIMARY_SETTING);
        settings.add(IndexSettings2.TERTIARY_SETTING);
        settings.add(IndexSettings2.SECONDARY_SETTING);
        // Optimizer and field metadata cache settings also come with legacy twins.
        settings.add(OptimizerCacheService.ENABLE_SETTING);
        settings.add(OptimizerCacheService.LEGACY_ENABLE_SETTING);
        settings.add(FieldMetadataCacheService.MAXIMUM_SIZE_SETTING);
        settings.add(FieldMetadataCacheService.LEGACY_MAXIMUM_SIZE_SETTING);
        settings.add(OptimizerCacheService.MAXIMUM_SIZE_SETTING);
        settings.add(OptimizerCacheService.LEGACY_MAXIMUM_SIZE_SETTING);
        settings.add(OptimizerCacheService.REFRESH_INTERVAL_SETTING);
        settings.add(OptimizerCacheService.LEGACY_REFRESH_INTERVAL_SETTING);
        settings.add(ElasticsearchStatistic.USE_QUERY_STATS);

        settings.add(JoinPipelineFactory.MAX_PACKET_SIZE_SETTING);
        settings.add(JoinTask.JOIN_TASK_SETTING);
        settings.add(JoinPipelineFactory.BATCH_SIZE_SETTING);
        settings.add(JoinPipelineFactory.NUMBER_OF_NODES_SETTING);

        // Limits for the root, job and task buffer managers.
        settings.add(RootBufferManager.ROOT_LIMIT);
        settings.add(JobBufferManager.JOB_LIMIT);
        settings.add(TaskBufferManager.TASK_LIMIT);

        settings.add(FederateActionSettings.timeoutSetting);

        // Nested settings go after this plugin's own; the session tracker contributes none here.
        settings.addAll(connectorPlugin.getSettings());

        settings.addAll(dataspacesPlugin.getSettings());

        settings.addAll(consolidatorPlugin.getSettings());

        // Returned unmodifiable, unlike the lists built by the other hooks.
        return Collections.unmodifiableList(settings);
    }

    /**
     * Each Entry ties a category class and a name to a reader. When a value of that category is
     * read from a stream, the reader is found by the name written with it, so names must be unique
     * per category and the same on every node.
     */
    public List<Entry> getNamedWriteables() {
        List<Entry> entries = new ArrayList<>();

        // License metadata lives in the cluster metadata as a custom section, so it needs both a
        // full reader and a diff reader.
        addCustomEntries(entries, "siren_license", LicenseMetadata::new, LicenseMetadata::readDiffFrom);

        // Plan signatures and physical data signatures each form their own category.
        entries.add(new Entry(PlanSignature.class, "logical_join_signature", LogicalJoin.JoinSignature::new));
        entries.add(new Entry(PlanSignature.class, "logical_table_function_scan_signature", LogicalTableFunctionScan.TableFunctionSignature::new));

        entries.add(new Entry(PhysicalDataSignature.class, "search_task_rel_physical_data_signature", PhysicalDataSignature.SearchTaskPhysicalDataSignature::new));
        entries.add(new Entry(PhysicalDataSignature.class, "join_task_rel_physical_data_signature", PhysicalDataSignature.JoinTaskPhysicalDataSignature::new));

        // Six DataId kinds share the DataId category, so their names must all differ.
        entries.add(new Entry(DataId.class, "distributed_join_data_id", DistributedJoin.DistributedJoinDataId::new));
        entries.add(new Entry(DataId.class, "join_task_rel_physical_data_id", PhysicalDataId.JoinTaskPhysicalDataId::new));
        entries.add(new Entry(DataId.class, "search_task_rel_physical_data_id", PhysicalDataId.SearchTaskPhysicalDataId::new));
        entries.add(new Entry(DataId.class, "table_search_scan_data_id", TableSearchScan.TableSearchScanDataId::new));
        entries.add(new Entry(DataId.class, "text_data_id", TextDataId::new));
        // This one takes its name from a constant rather than a literal.
        entries.add(new Entry(DataId.class, DataIdentifier.DATA_ID, DataIdentifier::new));

        // Matches the name used in getSearchExts.
        entries.add(new Entry(SearchExtBuilder.class, SearchExtBuilder.NAME.toString(), SearchExtBuilder::new));
        // AggregationPath is registered under the generic category with its own read method.
        entries.add(new Entry(GenericNamedWriteable.class, AggregationPath.NAME, AggregationPath::readFrom));

        // Four cache key kinds share the CacheKey category.
        entries.add(new Entry(CacheKey.class, "data_id_cache_key", DataIdCacheKey::new));
        entries.add(new Entry(CacheKey.class, "broadcast_join_cache_key", BroadcastJoinCacheKey::new));
        entries.add(new Entry(CacheKey.class, "multiconditional_join_cache_key", MultiConditionalJoinCacheKey::new));
        entries.add(new Entry(CacheKey.class, "logical_cache_key", LogicalCacheKey::new));

        // Connector and dataspaces entries are appended after this plugin's entries.
        entries.addAll(connectorPlugin.getNamedWriteables());

        entries.addAll(dataspacesPlugin.getNamedWriteables());

        return entries;
    }

    /**
     * Registers the same name under two categories: Metadata.Custom for a full copy and NamedDiff
     * for a diff sent when only part of the metadata changed. Example: a full license section is
     * read with LicenseMetadata::new, a diff with LicenseMetadata::readDiffFrom.
     */
    private static <T extends Metadata.Custom> void addCustomEntries(
            List<Entry> entries,
            String writeType,
            Reader<? extends T> reader,
            Reader<NamedDiff<Metadata.Custom>> diffReader) {
        entries.add(new Entry(Metadata.Custom.class, writeType, reader));
        entries.add(new Entry(NamedDiff.class, writeType, diffReader));
    }

    /**
     * Parses license metadata from XContent under the same name as its writeable entries, so both
     * forms resolve to LicenseMetadata.
     */
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        List<NamedXContentRegistry.Entry> entries = new ArrayList<>();

        entries.add(
                new NamedXContentRegistry.Entry(
                        Metadata.Custom.class,
                        new ParseField("siren_license"),
                        parser -> LicenseMetadata.fromXContent((XContentParser) parser)
                )
        );

        // Connector XContent entries follow the license entry.
        entries.addAll(connectorPlugin.getNamedXContent());

        return entries;
    }

    /**
     * Appends the connector's builders to the list from ExecutorConfig, so that list must be
     * mutable or addAll throws UnsupportedOperationException. Not gated by disabled, so the
     * executors exist on every node.
     */
    public List<ExecutorBuilder<?>> getExecutorBuilders(Settings settings) {
        List<ExecutorBuilder<?>> builders = ExecutorConfig.getExecutorBuilders(settings);

        builders.addAll(connectorPlugin.getExecutorBuilders(settings));

        return builders;
    }

    /**
     * Only the session tracker and connector plugins supply filters; a disabled node installs
     * none.
     */
    @Override
    public List<ActionFilter> getActionFilters() {
        List<ActionFilter> entries = new ArrayList<>();

        if(disabled){
            return entries;
        }

        entries.addAll(sessionTrackerPlugin.getActionFilters());

        entries.addAll(connectorPlugin.getActionFilters());

        return entries;
    }

    /**
     * FederateTransportInterceptor uses clusterService and IndicesCacheInterceptor uses
     * indexListener, so on an enabled node both fields must already be set from createComponents;
     * the other three interceptors take no arguments.
     */
    @Override
    public List<TransportInterceptor> getTransportInterceptors(NamedWriteableRegistry namedWriteableRegistry, ThreadContext threadContext) {
        List<TransportInterceptor> entries = new ArrayList<>();

        if(disabled){
            return entries;
        }

        entries.add(new FederateTransportInterceptor(clusterService));
        entries.add(new IndicesCacheInterceptor(indexListener));
        entries.add(new SearchLockInterceptor());
        entries.add(new PitCacheInterceptor());
        entries.add(new PitSearchInterceptor());
        return entries;
    }

    /**
     * Both factory maps go into one HashMap, so if the connector and consolidator define a
     * processor with the same name, the consolidator's factory replaces the connector's.
     */
    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        Map<String, Processor.Factory> processors = new HashMap<>();

        if(disabled){
            return processors;
        }

        processors.putAll(connectorPlugin.getProcessors(parameters));

        processors.putAll(consolidatorPlugin.getProcessors(parameters));

        return processors;
    }

}
