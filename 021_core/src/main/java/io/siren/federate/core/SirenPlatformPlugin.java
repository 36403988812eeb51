/*
 * Wires the federate features into an Elasticsearch node as one plugin and folds in three
 * sub-plugins (session tracker, dataspaces, consolidator) by appending what they return to its own
 * lists. additionalSettings reads the node attribute setting and sets federateDisabled. Most hooks
 * then check that flag and return an empty collection, so a disabled node gets no actions,
 * queries, runtime fields, REST handlers, interceptors or processors. createComponents builds the
 * services and keeps several of them in fields that later hooks read: runtime field parsers, REST
 * handlers, index listeners, transport interceptors and the session pool suppliers. Those hooks
 * therefore rely on createComponents having already run on an enabled node.
 */
package io.siren.federate.core;

import com.google.common.eventbus.EventBus;

import io.siren.federate.consolidator.SirenConsolidatorPlugin;
import io.siren.federate.core.action.FederateTransportInterceptor;
import io.siren.federate.core.action.InternalActionSettings;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.admin.cluster.benchmark.TransportGetBenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.TransportStartBenchmarkAction;
import io.siren.federate.core.action.admin.cluster.stats.TransportFederateClusterStatsAction;
import io.siren.federate.core.action.data.transfer.TransferDataAction;
import io.siren.federate.core.action.data.transfer.TransportTransferDataAction;
import io.siren.federate.core.action.data.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.TransportFingerprintAction;
import io.siren.federate.core.action.job.TransportCancelJobAction;
import io.siren.federate.core.action.job.TransportExecuteJobAction;
import io.siren.federate.core.action.job.TransportGetJobAction;
import io.siren.federate.core.action.planner.aqp.pit.ClosePitAction;
import io.siren.federate.core.action.planner.cache.TransportPlannerCacheStatsAction;
import io.siren.federate.core.action.planner.PlannerMultiSearchAction;
import io.siren.federate.core.action.planner.TransportPlannerSearchAction;
import io.siren.federate.core.action.planner.TransportPlannerMultiSearchAction;
import io.siren.federate.core.action.search.cache.CacheCheckAction;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheAction;
import io.siren.federate.core.action.search.cache.pit.CreatePitCacheTransportInterceptor;
import io.siren.federate.core.action.search.cache.pit.LookupPitContextAction;
import io.siren.federate.core.action.search.cache.pit.LookupPitContextTransportInterceptor;
import io.siren.federate.core.action.search.cache.pit.TransportCreatePitCacheAction;
import io.siren.federate.core.action.search.cache.pit.TransportLookupPitContextAction;
import io.siren.federate.core.action.search.cache.pit.aqp.ReadPitCacheAction;
import io.siren.federate.core.action.search.cache.pit.aqp.TransportCreateAqpPitCacheAction;
import io.siren.federate.core.action.search.cache.pit.aqp.TransportReadPitCacheAction;
import io.siren.federate.core.action.search.lock.CreateSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockTransportAction;
import io.siren.federate.core.action.search.lock.SearchLockTransportInterceptor;
import io.siren.federate.core.action.search.lock.TransportCreateSearchLockAction;
import io.siren.federate.core.action.task.join.TransportJoinTaskAction;
import io.siren.federate.core.concurrent.executor.TaskWorkerExecutor;
import io.siren.federate.core.concurrent.pool.WorkerThreadPools;
import io.siren.federate.core.license.License;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.rest.admin.cluster.RestClusterStatsAction;
import io.siren.federate.core.rest.admin.cluster.benchmark.RestBenchmarkAction;
import io.siren.federate.core.rest.fingerprint.RestFingerprintAction;
import io.siren.federate.core.rest.job.RestCancelJobAction;
import io.siren.federate.core.rest.job.RestGetJobAction;
import io.siren.federate.core.rest.license.RestDeleteLicenseAction;
import io.siren.federate.core.rest.license.RestGetLicenseAction;
import io.siren.federate.core.rest.license.RestPutLicenseAction;
import io.siren.federate.core.rest.search.RestFederateSearchAction;
import io.siren.federate.core.rest.search.RestPlannerExplainAction;
import io.siren.federate.core.rest.search.RestPlannerMultiSearchAction;
import io.siren.federate.core.rest.search.RestPlannerRefAction;
import io.siren.federate.core.rest.search.RestPlannerSearchAction;
import io.siren.federate.core.index.ClusterIndexListener;
import io.siren.federate.core.index.FederateIndexSettings;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.IndicesCacheTransportInterceptor;
import io.siren.federate.core.index.query.CachedJoinQueryBuilder;
import io.siren.federate.core.index.query.FederateSearchExtBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.AlternateIndexJoinQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.runtime.field.FixedPointFieldBuilder;
import io.siren.federate.core.index.runtime.field.FloatingPointFieldBuilder;
import io.siren.federate.core.index.runtime.field.IpFieldBuilder;
import io.siren.federate.core.index.runtime.field.KeywordFieldBuilder;
import io.siren.federate.core.index.runtime.field.ObjectFieldBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.BufferPoolSettings;
import io.siren.federate.core.io.memory.MemoryAllocatorSettings;
import io.siren.federate.core.io.memory.MemoryLimitSettings;
import io.siren.federate.core.io.vector.RunLengthExtensionType;
import io.siren.federate.core.io.vector.DictionaryExtensionType;
import io.siren.federate.core.network.DataTransferService;
import io.siren.federate.core.network.DataUploadService;
import io.siren.federate.core.planner.cache.FieldCapsCacheService;
import io.siren.federate.core.planner.cache.OptimizerStatsCache;
import io.siren.federate.core.planner.aqp.expr.AggregationPath;
import io.siren.federate.core.planner.aqp.physical.PhysicalDataId;
import io.siren.federate.core.planner.aqp.physical.PhysicalDataSignature;
import io.siren.federate.core.planner.aqp.logical.FederatedTableFunctionScan;
import io.siren.federate.core.planner.aqp.logical.LogicalCacheKey;
import io.siren.federate.core.planner.aqp.logical.LogicalDataSignature;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.physical.DeweyPathNode;
import io.siren.federate.core.planner.physical.ElasticsearchJoin;
import io.siren.federate.core.planner.statistics.SampleScoreFunction;
import io.siren.federate.core.staging.StagingService;
import io.siren.federate.core.task.exec.TaskExecutorSettings;
import io.siren.federate.core.task.scheduler.TaskSchedulerSettings;
import io.siren.federate.core.thread.pool.FederateThreadPools;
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
import org.elasticsearch.common.io.stream.Writeable;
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
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ParseField;

/**
 * Implements the action, ingest, mapper, network and search extension points. The settings, named
 * writeables, XContent entries, executor builders, task and REST headers, score function and
 * search extension are returned whether or not federateDisabled is set.
 */
public class SirenPlatformPlugin extends Plugin
                                 implements ActionPlugin, IngestPlugin, MapperPlugin, NetworkPlugin, SearchPlugin
{
    /**
     * Attribute name under node.attr, so each node publishes whether federate runs on it.
     */
    public static final String FEDERATE_ENABLED_ATTRIBUTE = "federate.enabled";
    /**
     * Resolves to the key node.attr.federate.enabled. It defaults to true and is read only from
     * node settings.
     */
    public static final Setting<Boolean> FEDERATE_ENABLED_SETTING = Setting.boolSetting("node.attr." + FEDERATE_ENABLED_ATTRIBUTE,
        true, Setting.Property.NodeScope);

    /**
     * Node settings captured at construction; additionalSettings and createComponents read them.
     */
    private final Settings nodeSettings;
    /**
     * Anonymous subclass set up in the constructor; its session filter and pool size are tied to
     * this plugin's actions and license.
     */
    private final SessionTrackerPlugin sessionTrackerPlugin;
    private final DataspacesPlugin dataspacesPlugin;
    private final SirenConsolidatorPlugin consolidatorPlugin;

    /**
     * One IndicesCacheService instance serves both as an index event listener in onIndexModule and
     * as the backing service of IndicesCacheTransportInterceptor, so both share its state. It is
     * null when federate is disabled.
     */
    private IndicesCacheService indexEventListener;
    /**
     * Null until createComponents runs. The session tracker suppliers read this field each time
     * they are called, not when they are built.
     */
    private LicenseService licenseService;
    private ClusterIndexListener clusterIndexListener;
    /**
     * Set in createComponents; later handed to the planner REST handlers and to
     * FederateTransportInterceptor.
     */
    private ClusterService clusterService;
    /**
     * Set in createComponents. Runtime field parsers call getDataStore on it only when a field of
     * those types is parsed.
     */
    private StagingService stagingService;
    /**
     * Copied from the plugin services in createComponents so runtime field builders created later
     * can reach the same registry.
     */
    private NamedWriteableRegistry namedWriteableRegistry;
    /**
     * Starts false and is set only by additionalSettings; if that hook never runs, every gated
     * hook acts as enabled.
     */
    private boolean federateDisabled;

    /**
     * Builds the sub-plugins from the same node settings; no services exist yet, since they are
     * created in createComponents.
     */
    @Inject public SirenPlatformPlugin(final Settings settings) {
        this.nodeSettings = settings;
        // Overrides tailor session tracking to federate: which actions count as sessions, and pool
        // size and timeout taken from the current license.
        this.sessionTrackerPlugin = new SessionTrackerPlugin(settings) {
            @Override
            public Predicate<String> getSessionActionFilter() {
                // Only the planner search and planner multi-search action names count as
                // session-tracked; any other action name yields false.
                return s -> "indices:data/read/federate/planner/search".equals(s) || "indices:data/read/federate/planner/msearch".equals(s);
            }

            @Override
            public Supplier<Integer> getSizeSessionPool() {
                // The supplier looks up the license on every call, so a license stored later
                // changes the pool size without rebuilding anything. It needs licenseService to be
                // set by createComponents first.
                return () -> licenseService.getLicense().getFederateMaxConcurrentSessions();
            }

            @Override
            public Supplier<Integer> getSessionTimeout() {
                // Same lazy lookup as the pool size: the timeout follows whichever license is
                // current when the supplier is called.
                return () -> licenseService.getLicense().getFederateSessionTimeout();
            }
        };
        this.dataspacesPlugin = new DataspacesPlugin(settings);
        this.consolidatorPlugin = new SirenConsolidatorPlugin(settings);
    }

    @Override
    public Settings additionalSettings() {
        // The setting defaults to true, so a node without the key counts as enabled.
        final boolean federateEnabled = FEDERATE_ENABLED_SETTING.get(nodeSettings);
        // The flag is stored here so every gated hook that runs later can see it.
        federateDisabled = !federateEnabled;
        // Only when the key is absent is it written back explicitly. For example, a node with no
        // entry gets node.attr.federate.enabled=true added, so the attribute shows as true. A node
        // with false set gets Settings.EMPTY and federateDisabled=true.
        if (nodeSettings.get(FEDERATE_ENABLED_SETTING.getKey()) == null) {
            final Settings.Builder additionalSettings = Settings.builder();
            additionalSettings.put(FEDERATE_ENABLED_SETTING.getKey(), federateEnabled);
            return additionalSettings.build();
        }
        return Settings.EMPTY;
    }

    /**
     * Registers the run-length and dictionary vector types in Arrow's process-wide extension type
     * registry, so vectors using them can be resolved by name.
     */
    private void registerExtensionTypes() {
        ExtensionTypeRegistry.register(new RunLengthExtensionType());
        ExtensionTypeRegistry.register(new DictionaryExtensionType());
    }

    @Override
    public Collection<String> getTaskHeaders() {
        // This header name is also declared as a REST header in getRestHeaders, so a value sent by
        // a client can be carried into tasks.
        return List.of("siren-federate-features");
    }

    @Override
    public Collection<Object> createComponents(final PluginServices pluginServices) {
        final List<Object> components = new ArrayList<>();
        // When disabled, returns with no services built and every service field left null; the
        // gated hooks return early, so those nulls are never read.
        if (federateDisabled) return components;

        // Stored before the services are built, because OptimizerStatsCache and PlannerService
        // receive it and the runtime field parsers read the field later.
        this.namedWriteableRegistry = pluginServices.namedWriteableRegistry();
        // Registered on each enabled createComponents call, before any service is built.
        registerExtensionTypes();
        clusterService = pluginServices.clusterService();
        // Assigned to the field before the session tracker's components are created below, whose
        // pool size and timeout suppliers read it.
        licenseService = new LicenseService(pluginServices.clusterService(), pluginServices.client());
        components.add(licenseService);
        // Built before StagingService, which takes it as its allocator.
        final BufferAllocatorService bufferAllocatorService = new BufferAllocatorService(nodeSettings, pluginServices.clusterService());
        components.add(bufferAllocatorService);
        // Kept in a field because the runtime field parsers pull its data store at parse time.
        stagingService = new StagingService(pluginServices.clusterService(), bufferAllocatorService, pluginServices.client());
        components.add(stagingService);
        // Gets its own new EventBus, used by no other service created here, plus the staging
        // service just built.
        DataTransferService dataTransferService = new DataTransferService(
            new EventBus("Siren Platform EventBus"),
            stagingService);
        components.add(dataTransferService);
        final DataUploadService dataUploadService = new DataUploadService(
            pluginServices.client(),
            pluginServices.clusterService());
        components.add(dataUploadService);
        // Built before PlannerService, which takes it as a constructor argument.
        final OptimizerStatsCache optimizerStatsCacheService = new OptimizerStatsCache(pluginServices.clusterService(),
            nodeSettings,
            namedWriteableRegistry);
        components.add(optimizerStatsCacheService);
        // Also built ahead of PlannerService, which receives it along with the stats cache.
        final FieldCapsCacheService fieldCapabilitiesCacheService = new FieldCapsCacheService(pluginServices.client(), pluginServices.clusterService(), nodeSettings, pluginServices.threadPool(), pluginServices.indexNameExpressionResolver());
        components.add(fieldCapabilitiesCacheService);
        // Built from the stats and field capability caches above together with the node's thread
        // pool, registries, cluster service, client and indices service.
        final PlannerService plannerService = new PlannerService(pluginServices.threadPool(),
            namedWriteableRegistry,
            pluginServices.xContentRegistry(),
            pluginServices.clusterService(),
            pluginServices.indexNameExpressionResolver(),
            optimizerStatsCacheService,
            pluginServices.client(),
            fieldCapabilitiesCacheService, pluginServices.indicesService());
        components.add(plannerService);

        // Kept in a field so the same instance can later be attached to index modules and given to
        // the transport interceptor.
        this.indexEventListener = new IndicesCacheService(nodeSettings);
        components.add(indexEventListener);

        // Kept in a field for onIndexModule, which adds it to each index module.
        this.clusterIndexListener = new ClusterIndexListener(pluginServices.clusterService());
        components.add(clusterIndexListener);

        // Configure the federate.task.worker thread pool
        WorkerThreadPools.configureThreadPool(pluginServices.threadPool(), "federate.task.worker", TaskWorkerExecutor::new);

        // Delegated after licenseService is set, so the session tracker's license-based suppliers
        // have a service to read.
        components.addAll(sessionTrackerPlugin.createComponents(pluginServices));

        // The consolidator adds its own components; its ingest processors are exposed separately
        // through getProcessors.
        components.addAll(consolidatorPlugin.createComponents(pluginServices));

        return components;
    }

    @Override
    public Map<String, RuntimeField.Parser> getRuntimeFields() {
        // On a disabled node none of the five runtime field types exist, so mappings that use them
        // would not parse there.
        if (federateDisabled) return Collections.emptyMap();

        // Each parser makes a new builder per field name and calls stagingService.getDataStore()
        // at that moment, so stagingService must already be set. Four type names carry the _siren_
        // prefix; the object type is named federate_object.
        return Map.of(
            "_siren_fixed_point", new RuntimeField.Parser(name -> new FixedPointFieldBuilder(stagingService.getDataStore(), namedWriteableRegistry, name)),
            "_siren_floating_point", new RuntimeField.Parser(name -> new FloatingPointFieldBuilder(stagingService.getDataStore(), namedWriteableRegistry, name)),
            "_siren_ip", new RuntimeField.Parser(name -> new IpFieldBuilder(stagingService.getDataStore(), namedWriteableRegistry, name)),
            "_siren_keyword", new RuntimeField.Parser(name -> new KeywordFieldBuilder(stagingService.getDataStore(), namedWriteableRegistry, name)),
            "federate_object", new RuntimeField.Parser(name -> new ObjectFieldBuilder(stagingService.getDataStore(), namedWriteableRegistry, name)));
    }

    @Override
    public List<ActionPlugin.ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        final List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> actions = new ArrayList<>();
        // Disabled nodes register no federate transport actions, not even the session tracker's.
        if (federateDisabled) return actions;

        // Each handler pairs an action type with the transport class that serves it on this node.
        // Data, job, task, planner, cache, lock, fingerprint, stats, benchmark, license and
        // point-in-time cache actions are all declared here.
        actions.addAll(Arrays.asList(
                new ActionHandler<>(io.siren.federate.core.action.data.create.CreateDataAction.INSTANCE, io.siren.federate.core.action.data.create.TransportCreateDataAction.class),
                new ActionHandler<>(TransferDataAction.INSTANCE, TransportTransferDataAction.class),
                new ActionHandler<>(io.siren.federate.core.action.data.delete.DeleteDataAction.INSTANCE, io.siren.federate.core.action.data.delete.TransportDeleteDataAction.class),
                new ActionHandler<>(UpdateMetadataAction.INSTANCE, io.siren.federate.core.action.data.metadata.TransportUpdateMetadataAction.class),
                new ActionHandler<>(io.siren.federate.core.action.job.ExecuteJobAction.INSTANCE, TransportExecuteJobAction.class),
                new ActionHandler<>(io.siren.federate.core.action.job.GetJobAction.INSTANCE, TransportGetJobAction.class),
                new ActionHandler<>(io.siren.federate.core.action.job.CancelJobAction.INSTANCE, TransportCancelJobAction.class),
                new ActionHandler<>(io.siren.federate.core.action.task.search.SearchTaskAction.INSTANCE, io.siren.federate.core.action.task.search.TransportSearchTaskAction.class),
                new ActionHandler<>(io.siren.federate.core.action.task.join.JoinTaskAction.INSTANCE, TransportJoinTaskAction.class),
                new ActionHandler<>(io.siren.federate.core.action.task.execute.ExecuteTaskAction.INSTANCE, io.siren.federate.core.action.task.execute.TransportExecuteTaskAction.class),
                new ActionHandler<>(io.siren.federate.core.action.planner.PlannerSearchAction.INSTANCE, TransportPlannerSearchAction.class),
                new ActionHandler<>(PlannerMultiSearchAction.INSTANCE, TransportPlannerMultiSearchAction.class),
                new ActionHandler<>(io.siren.federate.core.action.planner.cache.ClearPlannerCacheAction.INSTANCE, io.siren.federate.core.action.planner.cache.TransportClearPlannerCacheAction.class),
                new ActionHandler<>(io.siren.federate.core.action.planner.cache.PlannerCacheStatsAction.INSTANCE, TransportPlannerCacheStatsAction.class),
                new ActionHandler<>(io.siren.federate.core.action.prefilter.PrefilterAction.INSTANCE, io.siren.federate.core.action.prefilter.TransportPrefilterAction.class),
                new ActionHandler<>(io.siren.federate.core.action.search.cache.CacheCheckActionType.INSTANCE, CacheCheckAction.class),
                new ActionHandler<>(io.siren.federate.core.action.planner.PlannerExplainAction.INSTANCE, io.siren.federate.core.action.planner.TransportPlannerExplainAction.class),
                new ActionHandler<>(CreateSearchLockAction.INSTANCE, TransportCreateSearchLockAction.class),
                new ActionHandler<>(ReleaseSearchLockAction.INSTANCE, ReleaseSearchLockTransportAction.class),
                new ActionHandler<>(FingerprintAction.INSTANCE, TransportFingerprintAction.class),
                new ActionHandler<>(io.siren.federate.core.action.admin.cluster.stats.FederateClusterStatsAction.INSTANCE, TransportFederateClusterStatsAction.class),
                new ActionHandler<>(io.siren.federate.core.action.admin.cluster.benchmark.StartBenchmarkAction.INSTANCE, TransportStartBenchmarkAction.class),
                new ActionHandler<>(io.siren.federate.core.action.admin.cluster.benchmark.GetBenchmarkAction.INSTANCE, TransportGetBenchmarkAction.class),
                new ActionHandler<>(io.siren.federate.core.action.license.put.PutLicenseAction.INSTANCE, io.siren.federate.core.action.license.put.TransportPutLicenseAction.class),
                new ActionHandler<>(io.siren.federate.core.action.license.get.GetLicenseAction.INSTANCE, io.siren.federate.core.action.license.get.TransportGetLicenseAction.class),
                new ActionHandler<>(io.siren.federate.core.action.license.delete.DeleteLicenseAction.INSTANCE, io.siren.federate.core.action.license.delete.TransportDeleteLicenseAction.class),
                new ActionHandler<>(io.siren.federate.core.action.planner.ref.PlannerRefAction.INSTANCE, io.siren.federate.core.action.planner.ref.TransportPlannerRefAction.class),
                new ActionHandler<>(ClosePitAction.INSTANCE, io.siren.federate.core.action.planner.aqp.pit.TransportClosePitAction.class),
                new ActionHandler<>(CreatePitCacheAction.INSTANCE, TransportCreatePitCacheAction.class),
                new ActionHandler<>(LookupPitContextAction.INSTANCE, TransportLookupPitContextAction.class),
                new ActionHandler<>(io.siren.federate.core.action.search.cache.pit.aqp.CreateAqpPitCacheAction.INSTANCE, TransportCreateAqpPitCacheAction.class),
                new ActionHandler<>(ReadPitCacheAction.INSTANCE, TransportReadPitCacheAction.class)
            )
        );
        // Only the session tracker contributes actions; the dataspaces and consolidator plugins
        // add none here.
        actions.addAll(sessionTrackerPlugin.getActions());
        return actions;
    }

    @Override
    public List<SearchPlugin.QuerySpec<?>> getQueries() {
        final List<QuerySpec<?>> queries = new ArrayList<>();
        // Returning an empty list on disabled nodes means these query names are unknown there and
        // requests using them fail to parse.
        if (federateDisabled) return queries;

        // Each spec ties a query name to a stream reader constructor and an XContent parser, so
        // the query can be both received over the wire and parsed from a request body.
        queries.addAll(Arrays.asList(
            new QuerySpec<>("cached_query", CachedJoinQueryBuilder::new, CachedJoinQueryBuilder::fromXContent),
            new QuerySpec<>("pit_cache_query", PointInTimeCacheQueryBuilder::new, PointInTimeCacheQueryBuilder::fromXContent),
            new QuerySpec<>("multi_conditional_semi_join", AlternateIndexJoinQueryBuilder::new, AlternateIndexJoinQueryBuilder::fromXContent),
            new QuerySpec<>("hash_semi_join", HashSemiJoinQueryBuilder::new, HashSemiJoinQueryBuilder::fromXContent),
            new QuerySpec<>("join", JoinQueryBuilder::new, JoinQueryBuilder::fromXContent),
            new QuerySpec<>("doc_ids", DocIdsQueryBuilder::new, DocIdsQueryBuilder::fromXContent),
            new QuerySpec<>("index_join", IndexJoinQueryBuilder::new, IndexJoinQueryBuilder::fromXContent))
        );
        // Dataspaces queries are appended after the federate ones.
        queries.addAll(dataspacesPlugin.getQueries());

        return queries;
    }

    @Override
    public List<SearchPlugin.ScoreFunctionSpec<?>> getScoreFunctions() {
        // Not gated by federateDisabled, so siren_random_score is available on every node.
        return List.of(new ScoreFunctionSpec<>("siren_random_score", SampleScoreFunction::new, SampleScoreFunction::fromXContent));
    }

    @Override
    public List<SearchExtSpec<?>> getSearchExts() {
        // Uses the same FederateSearchExtBuilder.NAME string as the named writeable entry in
        // getNamedWriteables, so parsing and wire reading agree on the name.
        return List.of(new SearchExtSpec<>(FederateSearchExtBuilder.NAME.toString(), FederateSearchExtBuilder::new, FederateSearchExtBuilder::fromXContent));
    }

    @Override
    public Collection<RestHeaderDefinition> getRestHeaders() {
        // Not gated: the session tracker, dataspaces and feature headers are always allowed
        // through REST.
        final List<RestHeaderDefinition> headers = new ArrayList<>();
        headers.addAll(sessionTrackerPlugin.getRestHeaders());
        headers.addAll(dataspacesPlugin.getRestHeaders());
        // The true flag lets this header carry more than one value; the same name is declared as a
        // task header.
        headers.add(new RestHeaderDefinition("siren-federate-features", true));
        return headers;
    }

    @Override
    public List<RestHandler> getRestHandlers(final Settings settings,
                                             final NamedWriteableRegistry namedWriteableRegistry,
                                             final RestController restController,
                                             final ClusterSettings clusterSettings,
                                             final IndexScopedSettings indexScopedSettings,
                                             final SettingsFilter settingsFilter,
                                             final IndexNameExpressionResolver indexNameExpressionResolver,
                                             final Supplier<DiscoveryNodes> nodesInCluster,
                                             final Predicate<NodeFeature> clusterSupportsFeature)
    {
        final List<RestHandler> handlers = new ArrayList<>();
        // With federate disabled no REST endpoints are exposed, including the session tracker's.
        if (federateDisabled) return handlers;

        // Admin, job, fingerprint and license handlers take the RestController. The planner and
        // search handlers take the clusterService field set in createComponents, and some also
        // take the cluster feature predicate.
        handlers.addAll(Arrays.asList(
                new RestClusterStatsAction(restController),
                new RestBenchmarkAction(restController),
                new RestGetJobAction(restController),
                new RestCancelJobAction(restController),
                new RestFingerprintAction(restController),
                new RestPlannerSearchAction(clusterSupportsFeature, clusterService),
                new RestPlannerMultiSearchAction(clusterSupportsFeature, clusterService),
                new RestFederateSearchAction(settings, restController.getSearchUsageHolder(), clusterSupportsFeature, clusterService),
                new RestPlannerExplainAction(clusterService),
                new RestPlannerRefAction(clusterService),
                new RestPutLicenseAction(restController),
                new RestGetLicenseAction(restController),
                new RestDeleteLicenseAction(restController)
            )
        );
        // The session tracker gets the full set of parameters this hook received; the dataspaces
        // and consolidator plugins add no handlers here.
        handlers.addAll(sessionTrackerPlugin.getRestHandlers(settings,
                namedWriteableRegistry,
                restController,
                clusterSettings,
                indexScopedSettings,
                settingsFilter,
                indexNameExpressionResolver,
                nodesInCluster,
                clusterSupportsFeature)
        );
        return handlers;
    }

    @Override
    public void onIndexModule(final IndexModule indexModule) {
        // Required, because both listener fields stay null when createComponents returned early on
        // a disabled node.
        if (federateDisabled) return;

        // The same IndicesCacheService instance is added to every index module, so it receives
        // events from all indices on the node.
        indexModule.addIndexEventListener(indexEventListener);
        indexModule.addIndexEventListener(clusterIndexListener);
    }

    @Override
    public List<Setting<?>> getSettings() {
        // Not gated, so these keys are accepted in node configuration even when federate is
        // disabled.
        final List<Setting<?>> settings = new ArrayList<>();
        settings.add(PlannerSettings.jobPoolSize);
        settings.add(PlannerSettings.jobPoolQueueSize);
        settings.add(PlannerSettings.tasksPerJobSize);
        settings.add(PlannerSettings.indexLookupLimit);
        settings.add(PlannerSettings.stagingForceUse);
        settings.add(FederateIndexSettings.FEDERATE_MAX_THREADS_SETTING);
        settings.add(FederateIndexSettings.FEDERATE_MAX_CYCLE_CACHE_FACTOR);
        settings.add(FederateIndexSettings.FEDERATE_MAX_PAYLOAD_SIZE_SETTING);
        settings.add(OptimizerStatsCache.CACHE_SIZE_SETTING);
        settings.add(FieldCapsCacheService.CACHE_EXPIRE_SETTING);
        settings.add(OptimizerStatsCache.CACHE_EXPIRE_SETTING);
        settings.add(OptimizerStatsCache.CACHE_REFRESH_SETTING);
        settings.add(TaskExecutorSettings.POOL_SIZE_SETTING);
        settings.add(TaskSchedulerSettings.MAX_TASKS_SETTING);
        settings.add(TaskExecutorSettings.QUEUE_SIZE_SETTING);
        settings.add(TaskExecutorSettings.KEEP_ALIVE_SETTING);
        settings.add(MemoryAllocatorSettings.ROOT_LIMIT_SETTING);
        settings.add(BufferPoolSettings.POOL_SIZE_SETTING);
        settings.add(MemoryLimitSettings.LIMIT_SETTING);
        settings.add(PlannerSettings.plannerType);
        settings.add(InternalActionSettings.TIMEOUT_SETTING);
        // Sub-plugin settings are appended so one registration covers all three; the session
        // tracker adds none here.
        settings.addAll(dataspacesPlugin.getSettings());
        settings.addAll(consolidatorPlugin.getSettings());
        // Wrapped so callers cannot change the registered list.
        return Collections.unmodifiableList(settings);
    }

    @Override
    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        // Not gated, so these readers are registered on every node, whatever its flag. Each entry
        // is keyed by category class plus name.
        final List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();
        // The license is stored as cluster metadata, so it needs both a full reader and a diff
        // reader under the same name.
        registerMetadataCustom(entries, "siren_license", License::new, License::readDiffFrom);
        // Registered under the generic category so the aggregation path can be read wherever a
        // GenericNamedWriteable is expected.
        entries.add(new NamedWriteableRegistry.Entry(GenericNamedWriteable.class, "_siren_aggregation_path", AggregationPath::readFrom));

        // Two logical signatures are registered under LogicalDataSignature and two physical ones
        // under PhysicalDataSignature, each under its own name.
        entries.add(new NamedWriteableRegistry.Entry(LogicalDataSignature.class, "logical_join_signature", LogicalJoin.JoinSignature::new));
        entries.add(new NamedWriteableRegistry.Entry(LogicalDataSignature.class, "logical_table_function_scan_signature", FederatedTableFunctionScan.TableFunctionSignature::new));
        entries.add(new NamedWriteableRegistry.Entry(PhysicalDataSignature.class, "search_task_rel_physical_data_signature", PhysicalDataSignature.SearchTaskSignature::new));
        entries.add(new NamedWriteableRegistry.Entry(PhysicalDataSignature.class, "join_task_rel_physical_data_signature", PhysicalDataSignature.JoinTaskSignature::new));

        // Planner DataIds
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "distributed_join_data_id", ElasticsearchJoin.DistributedJoinDataId::new));
        // Names within the DataId category must stay unique, since the name written on the wire
        // picks the constructor that reads it back.
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "join_task_rel_physical_data_id", PhysicalDataId.JoinTaskDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "search_task_rel_physical_data_id", PhysicalDataId.SearchTaskDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "table_search_scan_data_id", DeweyPathNode.TableSearchScanDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "text_data_id", TextDataId::new));

        // Search Ext
        entries.add(new NamedWriteableRegistry.Entry(FederateSearchExtBuilder.class, FederateSearchExtBuilder.NAME.toString(), FederateSearchExtBuilder::new));
        // Cache keys
        entries.add(new NamedWriteableRegistry.Entry(io.siren.federate.core.io.data.CacheKey.class, "data_id_cache_key", io.siren.federate.core.io.data.DataIdCacheKey::new));
        // All four cache key kinds share the CacheKey category and differ by name.
        entries.add(new NamedWriteableRegistry.Entry(io.siren.federate.core.io.data.CacheKey.class, "broadcast_join_cache_key", io.siren.federate.core.io.data.BroadcastJoinCacheKey::new));
        entries.add(new NamedWriteableRegistry.Entry(io.siren.federate.core.io.data.CacheKey.class, "multiconditional_join_cache_key", io.siren.federate.core.io.data.MultiConditionalJoinCacheKey::new));
        entries.add(new NamedWriteableRegistry.Entry(io.siren.federate.core.io.data.CacheKey.class, "logical_cache_key", LogicalCacheKey::new));
        // Dataspaces entries are added last; the other sub-plugins contribute none here.
        entries.addAll(dataspacesPlugin.getNamedWriteables());
        return entries;
    }

    /**
     * Adds the full metadata reader and its diff reader under one name, in the Metadata.Custom and
     * NamedDiff categories.
     */
    private static <T extends Metadata.Custom> void registerMetadataCustom(final List<NamedWriteableRegistry.Entry> entries,
                                                                           final String name,
                                                                           final Writeable.Reader<? extends T> reader,
                                                                           final Writeable.Reader<NamedDiff<Metadata.Custom>> diffReader) {
        // Reader for a whole metadata value.
        entries.add(new NamedWriteableRegistry.Entry(Metadata.Custom.class, name, reader));
        // Reader for a diff of the same value, looked up by the same name.
        entries.add(new NamedWriteableRegistry.Entry(NamedDiff.class, name, diffReader));
    }

    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        final List<NamedXContentRegistry.Entry> entries = new ArrayList<>();
        // Lets the siren_license metadata be read from XContent under the same name used for its
        // wire form.
        entries.add(
                new NamedXContentRegistry.Entry(
                        Metadata.Custom.class,
                        new ParseField("siren_license"),
                        parser -> License.fromXContent(parser)));
        return entries;
    }

    @Override
    public List<ExecutorBuilder<?>> getExecutorBuilders(final Settings settings) {
        // Not gated; the thread pools from FederateThreadPools are defined from the settings
        // whether or not federate is enabled.
        List<org.elasticsearch.threadpool.ExecutorBuilder<?>> builders = FederateThreadPools.getExecutorBuilders(settings);
        return builders;
    }

    @Override
    public List<ActionFilter> getActionFilters() {
        List<ActionFilter> entries = new ArrayList<>();
        // Disabled nodes install no action filters.
        if (federateDisabled) return entries;

        // Only the session tracker contributes filters, presumably the ones that apply the session
        // action filter.
        entries.addAll(sessionTrackerPlugin.getActionFilters());
        return entries;
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(NamedWriteableRegistry namedWriteableRegistry, ThreadContext threadContext) {
        // The namedWriteableRegistry parameter shadows the field and is not used in this method.
        List<TransportInterceptor> entries = new ArrayList<>();
        // Returning early keeps the null clusterService and indexEventListener fields of a
        // disabled node out of the interceptors.
        if (federateDisabled) return entries;

        // Receives the cluster service captured in createComponents.
        entries.add(new FederateTransportInterceptor(clusterService));
        // Uses the same IndicesCacheService that onIndexModule adds to index modules, so
        // interception and index events share one cache service.
        entries.add(new IndicesCacheTransportInterceptor(indexEventListener));
        // The search lock and point-in-time cache interceptors are created with no arguments and
        // hold no reference to the services built here.
        entries.add(new SearchLockTransportInterceptor());
        entries.add(new CreatePitCacheTransportInterceptor());
        entries.add(new LookupPitContextTransportInterceptor());
        entries.add(new io.siren.federate.core.action.search.cache.pit.aqp.CreateAqpPitCacheTransportInterceptor());
        entries.add(new io.siren.federate.core.action.search.cache.pit.aqp.ReadPitCacheTransportInterceptor());
        return entries;
    }

    @Override
    public Map<String, Processor.Factory> getProcessors(final Processor.Parameters parameters) {
        final Map<String, Processor.Factory> processors = new HashMap<>();
        // Disabled nodes define no ingest processors.
        if (federateDisabled) return processors;

        // All processors come from the consolidator plugin; this plugin adds none of its own.
        processors.putAll(consolidatorPlugin.getProcessors(parameters));

        return processors;
    }
}
