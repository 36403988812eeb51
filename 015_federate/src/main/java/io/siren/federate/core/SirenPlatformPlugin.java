/*
 * Hooks the federation engine into Elasticsearch. It answers the plugin extension points with its
 * own registrations and appends those of four embedded sub-plugins: session tracking, connectors,
 * dataspaces and consolidation. The constructor uses the client type setting to decide whether
 * this is a full node. In node mode, createComponents then builds the services in dependency order
 * and keeps several of them in fields. Later hooks read those fields (runtime field parsers, index
 * modules, transport interceptors and the session pool suppliers), so they depend on
 * createComponents having already run in node mode.
 */
package io.siren.federate.core;

import com.google.common.eventbus.EventBus;

import io.siren.federate.connector.ConnectorPlugin;
import io.siren.federate.consolidator.SirenConsolidatorPlugin;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkActionHandler;
import io.siren.federate.core.action.admin.cluster.benchmark.BindingJobBuildAction;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.admin.cluster.benchmark.TransportBindingJobBuildAction;
import io.siren.federate.core.action.admin.cluster.nodestats.NodeStatsAction;
import io.siren.federate.core.action.admin.cluster.nodestats.TransportNodesStatsAction;
import io.siren.federate.core.action.cache.CacheCheckAction;
import io.siren.federate.core.action.cache.entry.TransportCacheCheckAction;
import io.siren.federate.core.action.cache.pit.CreatePitCacheAction;
import io.siren.federate.core.action.cache.entry.pit.CreatePitCacheInterceptor;
import io.siren.federate.core.action.cache.pit.ReadPitCacheAction;
import io.siren.federate.core.action.cache.entry.pit.ReadPitCacheInterceptor;
import io.siren.federate.core.action.cache.pit.TransportCreatePitCacheAction;
import io.siren.federate.core.action.cache.entry.pit.TransportReadPitCacheAction;
import io.siren.federate.core.action.cache.lock.CreateSearchLockAction;
import io.siren.federate.core.action.cache.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.cache.lock.SearchLockInterceptor;
import io.siren.federate.core.action.cache.lock.TransportCreateSearchLockAction;
import io.siren.federate.core.action.cache.lock.TransportReleaseSearchLockAction;
import io.siren.federate.core.action.canmatch.CanMatchAction;
import io.siren.federate.core.action.canmatch.TransportCanMatchAction;
import io.siren.federate.core.action.connector.ConnectorRewriteAction;
import io.siren.federate.core.action.connector.TransportConnectorRewriteAction;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.TransportCreateDataAction;
import io.siren.federate.core.action.delete.DeleteDataAction;
import io.siren.federate.core.action.delete.TransportDeleteDataAction;
import io.siren.federate.core.action.metadata.TransportUpdateMetadataAction;
import io.siren.federate.core.action.metadata.UpdateMetadataAction;
import io.siren.federate.core.action.packet.DataTransferAction;
import io.siren.federate.core.action.packet.TransferDataTransportAction;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.TransportFingerprintAction;
import io.siren.federate.core.action.job.CleanJobAction;
import io.siren.federate.core.action.job.JobAction;
import io.siren.federate.core.action.job.JobTaskAction;
import io.siren.federate.core.action.job.TransportCleanJobAction;
import io.siren.federate.core.action.job.TransportJobAction;
import io.siren.federate.core.action.job.TransportJobTaskAction;
import io.siren.federate.core.action.planner.PlannerRelDistributedMultiSearchAction;
import io.siren.federate.core.action.planner.PlannerRelRedirectAction;
import io.siren.federate.core.action.planner.PlannerSearchAction;
import io.siren.federate.core.action.planner.TransportPlannerRelDistributedMultiSearchAction;
import io.siren.federate.core.action.planner.TransportPlannerRelRedirectAction;
import io.siren.federate.core.action.planner.TransportPlannerSearchAction;
import io.siren.federate.core.action.planner.pit.ClosePitAction;
import io.siren.federate.core.action.planner.pit.TransportClosePitAction;
import io.siren.federate.core.action.planner.rel.RelExecuteAction;
import io.siren.federate.core.action.planner.rel.RelFetchAction;
import io.siren.federate.core.action.planner.rel.TransportRelExecuteAction;
import io.siren.federate.core.action.planner.rel.TransportRelFetchAction;
import io.siren.federate.core.action.sql.explain.SqlExplainAction;
import io.siren.federate.core.action.sql.explain.TransportSqlExplainAction;
import io.siren.federate.core.action.sql.query.SqlQueryAction;
import io.siren.federate.core.action.sql.query.TransportSqlQueryAction;
import io.siren.federate.core.action.sql.statement.SqlAction;
import io.siren.federate.core.action.sql.statement.TransportSqlAction;
import io.siren.federate.core.action.execute.BroadcastTaskType;
import io.siren.federate.core.action.execute.FederateBroadcastTaskAction;
import io.siren.federate.core.action.execute.FederateNodesTaskAction;
import io.siren.federate.core.action.execute.NodesTaskType;
import io.siren.federate.core.action.join.JoinActionType;
import io.siren.federate.core.action.join.JoinTransportAction;
import io.siren.federate.core.action.search.SearchTaskAction;
import io.siren.federate.core.action.task.search.TransportSearchTaskAction;
import io.siren.federate.core.async.executor.FederateExecutorBuilders;
import io.siren.federate.core.join.VectorizedHashJoinTask;
import io.siren.federate.core.task.pipeline.PipelineFactory;
import io.siren.federate.core.index.IndexCacheSettings;
import io.siren.federate.core.index.IndexLifecycleListener;
import io.siren.federate.core.index.IndicesCacheInterceptor;
import io.siren.federate.core.index.IndicesCacheService;
import io.siren.federate.core.index.query.CachedQueryBuilder;
import io.siren.federate.core.index.query.DataInputQuery;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DeweyPathFilterQueryBuilder;
import io.siren.federate.core.index.query.FilterQuery;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.MultiConditionalSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.ParentJoinQueryBuilder;
import io.siren.federate.core.index.query.SearchExtBuilder;
import io.siren.federate.core.index.runtime.FixedPointRuntimeFieldBuilder;
import io.siren.federate.core.index.runtime.FloatingPointRuntimeFieldBuilder;
import io.siren.federate.core.index.runtime.IpRuntimeFieldBuilder;
import io.siren.federate.core.index.runtime.KeywordRuntimeFieldBuilder;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.JobBufferManager;
import io.siren.federate.core.io.memory.RootBufferManager;
import io.siren.federate.core.io.memory.TaskBufferManager;
import io.siren.federate.core.io.spi.BroadcastJoinCacheKey;
import io.siren.federate.core.io.spi.CacheKey;
import io.siren.federate.core.io.spi.DataId;
import io.siren.federate.core.io.spi.DataIdCacheKey;
import io.siren.federate.core.io.spi.MultiConditionalJoinCacheKey;
import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.io.vector.VectorTypeRegistration;
import io.siren.federate.core.license.LicenseInterceptor;
import io.siren.federate.core.license.LicenseMetadata;
import io.siren.federate.core.license.LicenseService;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCacheService;
import io.siren.federate.core.planner.cache.StatsCacheService;
import io.siren.federate.core.planner.physical.EquiJoinRel;
import io.siren.federate.core.planner.physical.TableSearchScan;
import io.siren.federate.core.planner.rel.logical.AlgoReference;
import io.siren.federate.core.planner.rel.logical.LogicalDataSignature;
import io.siren.federate.core.planner.rel.logical.LogicalJoin;
import io.siren.federate.core.planner.rel.logical.LogicalScan;
import io.siren.federate.core.planner.join.DataIds;
import io.siren.federate.core.planner.join.PhysicalDataSignature;
import io.siren.federate.core.planner.schema.SearchStatistics;
import io.siren.federate.core.planner.statistics.SeededRandomFunction;
import io.siren.federate.core.rest.admin.cluster.RestNodesStatsAction;
import io.siren.federate.core.rest.admin.cluster.benchmark.RestBenchmarkAction;
import io.siren.federate.core.rest.cache.RestCacheStatsAction;
import io.siren.federate.core.rest.cache.RestClearCacheAction;
import io.siren.federate.core.rest.cache.RestPitCacheAction;
import io.siren.federate.core.rest.job.RestCancelJobAction;
import io.siren.federate.core.rest.job.RestJobAction;
import io.siren.federate.core.rest.job.RestJobSettingsAction;
import io.siren.federate.core.rest.job.RestJobStatusAction;
import io.siren.federate.core.rest.job.RestListJobsAction;
import io.siren.federate.core.rest.license.RestLicenseAction;
import io.siren.federate.core.rest.search.RestMultiSearchAction;
import io.siren.federate.core.rest.search.RestSearchAction;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.messaging.DataUploadService;
import io.siren.federate.core.messaging.MessagingService;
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
import org.elasticsearch.threadpool.ThreadPoolQueueReplacer;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ParseField;

/**
 * Implements five plugin interfaces. Hooks without a nodeMode check also run on a transport
 * client, while the hooks that need node services test nodeMode first.
 */
public class SirenPlatformPlugin extends Plugin implements ActionPlugin, IngestPlugin, MapperPlugin, NetworkPlugin, SearchPlugin {

    // false when running as a transport client; node services are then not created
    private final boolean nodeMode;
    /**
     * Node settings given to the constructor and passed on by createComponents to the buffer
     * allocator, stats cache and index cache services. Several hooks below take their own Settings
     * argument or declare a local variable named settings that shadows this field.
     */
    private final Settings settings;
    /**
     * The four sub-plugins are created once in the constructor with the same settings. Their
     * contributions reach Elasticsearch only through the forwarding calls in the hook methods
     * below, and each hook forwards to its own subset of them.
     */
    private final SessionTrackerPlugin sessionTrackerPlugin;
    private final ConnectorPlugin connectorPlugin;
    private final DataspacesPlugin dataspacesPlugin;
    private final SirenConsolidatorPlugin consolidatorPlugin;

    /**
     * Assigned only in node mode by createComponents. The same instance is attached to every index
     * module in onIndexModule and wrapped by IndicesCacheInterceptor, so index events and
     * transport calls work against one cache service.
     */
    private IndicesCacheService indexEventListener;
    /**
     * Created first in createComponents. The session pool supplier, the session timeout supplier
     * and LicenseInterceptor all read this field, and it stays null if createComponents has not
     * run in node mode.
     */
    private LicenseService federateConfigService;
    /**
     * Built from the cluster service in node mode and attached to each index module alongside
     * indexEventListener.
     */
    private IndexLifecycleListener indexLifecycleListener;
    /**
     * Staging service whose data store is handed to each runtime field builder. It is built on top
     * of the shared buffer allocator.
     */
    private DataStagingService bufferService;
    /**
     * Registry passed to createComponents, kept so that runtime field builders created later at
     * mapping parse time can read named writeables. It is null before createComponents.
     */
    private NamedWriteableRegistry namedWriteables;

    @Inject
    public SirenPlatformPlugin(Settings settings) {
        // Only the exact value transport turns node mode off. If the setting is absent, get
        // returns null, which does not equal transport, so nodeMode is true.
        this.nodeMode = !"transport".equals(settings.get(Client.CLIENT_TYPE_SETTING_S.getKey()));
        this.settings = settings;
        // This anonymous subclass ties the session tracker to federate: the action filter selects
        // two planner actions by name, and the pool size and timeout are taken from the current
        // license.
        this.sessionTrackerPlugin = new SessionTrackerPlugin(settings) {
            @Override
            public Predicate<String> getSessionActionFilter() {
                // Exact string match on action names, so only the planner search and multi-search
                // actions pass this predicate; every other federate action is rejected by it.
                return s -> "indices:data/read/federate/planner/search".equals(s)
                        || "indices:data/read/federate/planner/msearch".equals(s);
            }

            @Override
            public Supplier<Integer> getSizeSessionPool() {
                // The supplier reads the license on each call rather than once, so a later license
                // change is seen by later reads. It dereferences federateConfigService, which is
                // assigned only in node mode by createComponents, so it must not be invoked before
                // that.
                return () -> federateConfigService.getLicense().getFederateMaxConcurrentSessions();
            }

            @Override
            public Supplier<Integer> getSessionTimeout() {
                // Same lazy lookup as the pool size: the timeout is read from the license each
                // time the supplier is called.
                return () -> federateConfigService.getLicense().getFederateSessionTimeout();
            }
        };
        this.connectorPlugin = new ConnectorPlugin(settings);
        this.dataspacesPlugin = new DataspacesPlugin(settings);
        this.consolidatorPlugin = new SirenConsolidatorPlugin(settings);
    }

    /**
     * Registers the two vector types in Arrow's process-wide ExtensionTypeRegistry, so Arrow can
     * resolve them by extension name when it reads vector schemas.
     */
    private void registerExtensionTypes() {
        ExtensionTypeRegistry.register(new VectorExtensionType());
        ExtensionTypeRegistry.register(new VectorTypeRegistration());
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        List<Object> components = new ArrayList<>();

        // Stored before anything else, because the runtime field parsers registered in
        // getRuntimeFields read this field when mappings are parsed.
        this.namedWriteables = namedWriteableRegistry;

        // Called outside the nodeMode check, so a transport client also registers the Arrow
        // extension types.
        registerExtensionTypes();

        if (nodeMode) {
            // Created first because the session tracker suppliers and LicenseInterceptor read this
            // field. It is also returned as a component.
            federateConfigService = new LicenseService(clusterService, client);
            components.add(federateConfigService);

            // One allocator service is passed to both the staging service and the messaging
            // service, so the buffers of both come from the same allocator.
            BufferAllocatorService bufferAllocatorService = new BufferAllocatorService(settings, clusterService);
            components.add(bufferAllocatorService);

            bufferService = new DataStagingService(clusterService, bufferAllocatorService);
            components.add(bufferService);

            // The event bus is created inline and given only to the messaging service; no other
            // component built here receives it.
            MessagingService dataTransferService = new MessagingService(new EventBus("Siren Platform EventBus"),
                    bufferService, bufferAllocatorService);
            components.add(dataTransferService);

            DataUploadService dataUploadService = new DataUploadService(client);
            components.add(dataUploadService);

            // The statistics cache and the field capabilities cache must exist before
            // PlannerService, which takes both as constructor arguments. Their size and expiry
            // settings are registered in getSettings.
            StatsCacheService optimizerStatsCacheService = new StatsCacheService(clusterService,
                    settings, namedWriteableRegistry);
            components.add(optimizerStatsCacheService);

            FieldCapabilitiesCacheService fieldCapabilitiesCacheService = new FieldCapabilitiesCacheService(client,
                    clusterService, settings, threadPool, indexNameExpressionResolver);
            components.add(fieldCapabilitiesCacheService);

            PlannerService plannerService = new PlannerService(threadPool,
                    namedWriteableRegistry, xContentRegistry, clusterService, indexNameExpressionResolver,
                    optimizerStatsCacheService, client, fieldCapabilitiesCacheService);
            components.add(plannerService);

            // Kept in a field as well as returned, because onIndexModule and
            // getTransportInterceptors must use this same instance.
            indexEventListener = new IndicesCacheService(settings);
            components.add(indexEventListener);

            indexLifecycleListener = new IndexLifecycleListener(clusterService);
            components.add(indexLifecycleListener);

            ThreadPoolQueueReplacer.a(threadPool, "federate.task.worker", org.elasticsearch.common.util.concurrent.b::new);
        }

        // Sub-plugin components are appended in both modes, after the node services built above.
        components.addAll(sessionTrackerPlugin.createComponents(client, clusterService, threadPool,
                resourceWatcherService, scriptService, xContentRegistry, environment, nodeEnvironment,
                namedWriteableRegistry, indexNameExpressionResolver, repositoriesServiceSupplier));

        components.addAll(connectorPlugin.createComponents(client, clusterService, threadPool,
                resourceWatcherService, scriptService, xContentRegistry, environment, nodeEnvironment,
                namedWriteableRegistry, indexNameExpressionResolver, repositoriesServiceSupplier));

        components.addAll(consolidatorPlugin.createComponents(client, clusterService, threadPool, resourceWatcherService,
                scriptService, xContentRegistry, environment, nodeEnvironment, namedWriteableRegistry,
                indexNameExpressionResolver, repositoriesServiceSupplier));

        return components;
    }

    @Override
    public Map<String, RuntimeField.Parser> getRuntimeFields() {
        // Map.of builds an immutable map of four runtime field type names. Each parser creates a
        // builder per field name, and the lambdas read bufferService and namedWriteables when a
        // mapping is parsed, not when this map is built. They therefore depend on createComponents
        // having run in node mode.
        return Map.of(
            "_siren_fixed_point", new RuntimeField.Parser(name -> new FixedPointRuntimeFieldBuilder(bufferService.getDataStore(), namedWriteables, name)),
            "_siren_floating_point", new RuntimeField.Parser(name -> new FloatingPointRuntimeFieldBuilder(bufferService.getDataStore(), namedWriteables, name)),
            "_siren_ip", new RuntimeField.Parser(name -> new IpRuntimeFieldBuilder(bufferService.getDataStore(), namedWriteables, name)),
            "_siren_keyword", new RuntimeField.Parser(name -> new KeywordRuntimeFieldBuilder(bufferService.getDataStore(), namedWriteables, name))
        );
    }

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // Pairs each action type singleton with the transport class that Elasticsearch
        // instantiates through injection. An action name can be registered only once, so a
        // duplicate from this list or from a sub-plugin makes node startup fail.
        List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> actions = new ArrayList<>();

        actions.addAll(Arrays.asList(
                new ActionHandler<>(CreateDataAction.INSTANCE, TransportCreateDataAction.class),
                new ActionHandler<>(DataTransferAction.INSTANCE, TransferDataTransportAction.class),
                new ActionHandler<>(DeleteDataAction.INSTANCE, TransportDeleteDataAction.class),
                new ActionHandler<>(UpdateMetadataAction.INSTANCE, TransportUpdateMetadataAction.class),
                new ActionHandler<>(JobAction.INSTANCE, TransportJobAction.class),
                new ActionHandler<>(CleanJobAction.INSTANCE, TransportCleanJobAction.class),
                new ActionHandler<>(JobTaskAction.INSTANCE, TransportJobTaskAction.class),
                new ActionHandler<>(SearchTaskAction.INSTANCE, TransportSearchTaskAction.class),
                new ActionHandler<>(JoinActionType.INSTANCE, JoinTransportAction.class),
                new ActionHandler<>(NodesTaskType.INSTANCE, FederateNodesTaskAction.class),
                new ActionHandler<>(BroadcastTaskType.INSTANCE, FederateBroadcastTaskAction.class),
                new ActionHandler<>(PlannerSearchAction.INSTANCE, TransportPlannerSearchAction.class),
                new ActionHandler<>(PlannerRelRedirectAction.INSTANCE, TransportPlannerRelRedirectAction.class),
                new ActionHandler<>(RelExecuteAction.INSTANCE, TransportRelExecuteAction.class),
                new ActionHandler<>(RelFetchAction.INSTANCE, TransportRelFetchAction.class),
                new ActionHandler<>(CanMatchAction.INSTANCE, TransportCanMatchAction.class),
                new ActionHandler<>(CacheCheckAction.INSTANCE, TransportCacheCheckAction.class),
                new ActionHandler<>(PlannerRelDistributedMultiSearchAction.INSTANCE, TransportPlannerRelDistributedMultiSearchAction.class),
                new ActionHandler<>(CreateSearchLockAction.INSTANCE, TransportCreateSearchLockAction.class),
                new ActionHandler<>(ReleaseSearchLockAction.INSTANCE, TransportReleaseSearchLockAction.class),
                new ActionHandler<>(FingerprintAction.INSTANCE, TransportFingerprintAction.class),
                new ActionHandler<>(NodeStatsAction.INSTANCE, TransportNodesStatsAction.class),
                new ActionHandler<>(BenchmarkAction.INSTANCE, BenchmarkActionHandler.class),
                new ActionHandler<>(BindingJobBuildAction.INSTANCE, TransportBindingJobBuildAction.class),
                new ActionHandler<>(SqlAction.INSTANCE, TransportSqlAction.class),
                new ActionHandler<>(SqlExplainAction.INSTANCE, TransportSqlExplainAction.class),
                new ActionHandler<>(SqlQueryAction.INSTANCE, TransportSqlQueryAction.class),
                new ActionHandler<>(ConnectorRewriteAction.INSTANCE, TransportConnectorRewriteAction.class),
                new ActionHandler<>(ClosePitAction.INSTANCE, TransportClosePitAction.class),
                new ActionHandler<>(CreatePitCacheAction.INSTANCE, TransportCreatePitCacheAction.class),
                new ActionHandler<>(ReadPitCacheAction.INSTANCE, TransportReadPitCacheAction.class)
        ));

        // The session tracker and connector handlers are appended after federate's own actions.
        actions.addAll(sessionTrackerPlugin.getActions());
        actions.addAll(connectorPlugin.getActions());

        return actions;
    }

    @Override
    public List<QuerySpec<?>> getQueries() {
        // Each QuerySpec binds the name used in a query DSL request to a stream constructor for
        // transport and an XContent parser for JSON. Several names differ from their builder
        // classes: pit_cache_query maps to DeweyPathFilterQueryBuilder, hash_semi_join to
        // ParentJoinQueryBuilder, doc_ids to DataInputQuery and index_join to FilterQuery.
        // Requests must use the names.
        List<QuerySpec<?>> queries = new ArrayList<>();

        queries.addAll(Arrays.asList(
                new QuerySpec<>("cached_query", CachedQueryBuilder::new, CachedQueryBuilder::fromXContent),
                new QuerySpec<>("pit_cache_query", DeweyPathFilterQueryBuilder::new, DeweyPathFilterQueryBuilder::fromXContent),
                new QuerySpec<>("multi_conditional_semi_join", MultiConditionalSemiJoinQueryBuilder::new,
                        MultiConditionalSemiJoinQueryBuilder::fromXContent),
                new QuerySpec<>("hash_semi_join", ParentJoinQueryBuilder::new, ParentJoinQueryBuilder::fromXContent),
                new QuerySpec<>("join", JoinQueryBuilder::new, JoinQueryBuilder::fromXContent),
                new QuerySpec<>("doc_ids", DataInputQuery::new, DataInputQuery::fromXContent),
                new QuerySpec<>("data_terms", DataTermsQueryBuilder::new, DataTermsQueryBuilder::fromXContent),
                new QuerySpec<>("index_join", FilterQuery::new, FilterQuery::fromXContent)
        ));

        // Dataspaces is the one sub-plugin whose query types are appended here.
        queries.addAll(dataspacesPlugin.getQueries());

        return queries;
    }

    @Override
    public List<ScoreFunctionSpec<?>> getScoreFunctions() {
        // A single score function named siren_random_score. The SeededRandomFunction constructor
        // reads it from the stream, and fromXContent parses it from JSON.
        return List.of(new ScoreFunctionSpec<>("siren_random_score",
                SeededRandomFunction::new, SeededRandomFunction::fromXContent));
    }

    @Override
    public List<SearchExtSpec<?>> getSearchExts() {
        // The extension name comes from SearchExtBuilder.NAME, the same constant used for its
        // named writeable entry, so the name in a request body matches the name on the wire.
        return List.of(
            new SearchExtSpec<>(
                SearchExtBuilder.NAME.toString(),
                SearchExtBuilder::new,
                p -> SearchExtBuilder.fromXContent(p)
            )
        );
    }

    @Override
    public Collection<RestHeaderDefinition> getRestHeaders() {
        // Federate adds no headers of its own. It returns the session tracker and dataspaces
        // headers so that Elasticsearch copies them from REST requests into the thread context.
        List<RestHeaderDefinition> headers = new ArrayList<>();

        headers.addAll(sessionTrackerPlugin.getRestHeaders());
        headers.addAll(dataspacesPlugin.getRestHeaders());

        return headers;
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
                                             ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings,
                                             SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster) {
        // Most handlers receive the controller. RestListJobsAction and RestJobStatusAction are
        // built without it, and RestJobSettingsAction gets this method's settings argument, not
        // the field.
        List<RestHandler> handlers = new ArrayList<>();

        handlers.addAll(Arrays.asList(
                new RestNodesStatsAction(restController),
                new RestBenchmarkAction(restController),
                new RestSearchAction(restController),
                new RestMultiSearchAction(restController),
                new RestLicenseAction(restController),
                new RestJobAction(restController),
                new RestCancelJobAction(restController),
                new RestJobSettingsAction(settings, restController),
                new RestListJobsAction(),
                new RestJobStatusAction(),
                new RestClearCacheAction(restController),
                new RestCacheStatsAction(restController),
                new RestPitCacheAction(restController)
        ));

        // The session tracker and connector handlers follow federate's own handlers in the
        // returned list.
        handlers.addAll(sessionTrackerPlugin.getRestHandlers(settings, restController, clusterSettings,
                indexScopedSettings, settingsFilter, indexNameExpressionResolver, nodesInCluster));

        handlers.addAll(connectorPlugin.getRestHandlers(settings, restController, clusterSettings,
                indexScopedSettings, settingsFilter, indexNameExpressionResolver, nodesInCluster));

        return handlers;
    }

    @Override
    public Collection<org.elasticsearch.common.inject.Module> createGuiceModules() {
        // Only the connector sub-plugin contributes Guice modules, and likewise the service
        // classes in the next method.
        Collection<org.elasticsearch.common.inject.Module> modules = new ArrayList<>();

        modules.addAll(connectorPlugin.createGuiceModules());

        return modules;
    }

    @Override
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        Collection<Class<? extends LifecycleComponent>> services = new ArrayList<>();

        services.addAll(connectorPlugin.getGuiceServiceClasses());

        return services;
    }

    @Override
    public void onIndexModule(IndexModule indexModule) {
        // Elasticsearch calls this once per index module. In node mode both listeners are
        // attached, so the cache service and the lifecycle listener receive every index's events.
        // This relies on createComponents having assigned both fields; in transport mode nothing
        // is attached.
        if (nodeMode) {
            indexModule.addIndexEventListener(this.indexEventListener);
            indexModule.addIndexEventListener(this.indexLifecycleListener);
        }
    }

    @Override
    public List<Setting<?>> getSettings() {
        // The local list shadows the settings field. Elasticsearch rejects a setting that no
        // plugin registers, so every setting this code reads must be listed here. The LEGACY_
        // entries are registered as well, which means those keys also pass validation.
        List<Setting<?>> settings = new ArrayList<>();
        settings.add(PlannerSettings.POOL_JOB_SIZE);
        settings.add(PlannerSettings.LEGACY_POOL_JOB_SIZE);
        settings.add(PlannerSettings.POOL_JOB_QUEUE_SIZE);
        settings.add(PlannerSettings.LEGACY_POOL_JOB_QUEUE_SIZE);
        settings.add(PlannerSettings.TASKS_PER_JOB_SIZE);
        settings.add(PlannerSettings.LEGACY_TASKS_PER_JOB_SIZE);
        settings.add(PlannerSettings.INDEX_JOIN_MAX_LOOKUPS);
        settings.add(PlannerSettings.LEGACY_INDEX_JOIN_MAX_LOOKUPS);
        settings.add(IndexCacheSettings.CACHE_ENABLED_SETTING);
        settings.add(IndexCacheSettings.CACHE_SIZE_SETTING);
        settings.add(IndexCacheSettings.CACHE_EXPIRATION_SETTING);
        settings.add(StatsCacheService.CACHE_SIZE_SETTING);
        settings.add(StatsCacheService.CACHE_EXPIRE_SETTING);
        settings.add(FieldCapabilitiesCacheService.CACHE_SIZE_SETTING);
        settings.add(FieldCapabilitiesCacheService.CACHE_EXPIRE_SETTING);
        settings.add(StatsCacheService.REFRESH_INTERVAL_SETTING);
        settings.add(StatsCacheService.REFRESH_ENABLED_SETTING);
        settings.add(StatsCacheService.SAMPLE_SIZE_SETTING);
        settings.add(StatsCacheService.TIMEOUT_SETTING);
        settings.add(SearchStatistics.USE_QUERY_SETTING);
        settings.add(PipelineFactory.MAX_PACKET_SIZE);
        settings.add(VectorizedHashJoinTask.PARTITIONS_PER_NODE_SETTING);
        settings.add(PipelineFactory.BATCH_SIZE);
        settings.add(PipelineFactory.NUMBER_OF_NODES);
        settings.add(RootBufferManager.ROOT_LIMIT_SETTING);
        settings.add(JobBufferManager.JOB_LIMIT_SETTING);
        settings.add(TaskBufferManager.TASK_LIMIT_SETTING);

        // The connector, dataspaces and consolidator settings are appended after federate's own
        // settings.
        settings.addAll(connectorPlugin.getSettings());
        settings.addAll(dataspacesPlugin.getSettings());
        settings.addAll(consolidatorPlugin.getSettings());

        // Returned unmodifiable, so the caller cannot change this plugin's setting list.
        return Collections.unmodifiableList(settings);
    }

    @Override
    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        // Each entry maps a category class and a name to a reader. A node reading a stream looks
        // up the reader by the name written with the object, so names must be unique within a
        // category and identical on every node.
        List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();

        // The license cluster metadata is registered under siren_license, the same name
        // getNamedXContent uses, together with a diff reader under that name.
        addCustomEntries(entries, "siren_license", LicenseMetadata::new, LicenseMetadata::readDiffFrom);

        entries.add(new NamedWriteableRegistry.Entry(LogicalDataSignature.class, "logical_join_signature",
                LogicalJoin.JoinSignature::new));
        entries.add(new NamedWriteableRegistry.Entry(LogicalDataSignature.class, "logical_table_function_scan_signature",
                LogicalScan.TableFunctionScanSignature::new));
        entries.add(new NamedWriteableRegistry.Entry(PhysicalDataSignature.class, "search_task_rel_physical_data_signature",
                PhysicalDataSignature.SearchTaskSignature::new));
        entries.add(new NamedWriteableRegistry.Entry(PhysicalDataSignature.class, "join_task_rel_physical_data_signature",
                PhysicalDataSignature.JoinTaskSignature::new));
        // Five DataId implementations share the DataId category and are distinguished on the wire
        // only by these names.
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "distributed_join_data_id",
                EquiJoinRel.DistributedJoinDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "join_task_rel_physical_data_id",
                DataIds.JoinTaskDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "search_task_rel_physical_data_id",
                DataIds.SearchTaskDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "table_search_scan_data_id",
                TableSearchScan.SearchScanDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(DataId.class, "text_data_id",
                TextDataId::new));
        entries.add(new NamedWriteableRegistry.Entry(SearchExtBuilder.class, SearchExtBuilder.NAME.toString(),
                SearchExtBuilder::new));
        // Four CacheKey kinds are registered. Note that logical_cache_key is read by the
        // AlgoReference constructor.
        entries.add(new NamedWriteableRegistry.Entry(CacheKey.class, "data_id_cache_key",
                DataIdCacheKey::new));
        entries.add(new NamedWriteableRegistry.Entry(CacheKey.class, "broadcast_join_cache_key",
                BroadcastJoinCacheKey::new));
        entries.add(new NamedWriteableRegistry.Entry(CacheKey.class, "multiconditional_join_cache_key",
                MultiConditionalJoinCacheKey::new));
        entries.add(new NamedWriteableRegistry.Entry(CacheKey.class, "logical_cache_key",
                AlgoReference::new));

        // Connector entries are added first, then dataspaces entries, after all of federate's own.
        entries.addAll(connectorPlugin.getNamedWriteables());

        entries.addAll(dataspacesPlugin.getNamedWriteables());

        return entries;
    }

    // Registers a cluster metadata custom together with its diff reader under the same name
    private static <T extends Metadata.Custom> void addCustomEntries(List<NamedWriteableRegistry.Entry> entries,
                                                                     String name, Writeable.Reader<? extends T> reader,
                                                                     Writeable.Reader<NamedDiff<Metadata.Custom>> diffReader) {
        // The Metadata.Custom entry reads a complete custom from full cluster state. The NamedDiff
        // entry reads the incremental change sent when cluster state is published.
        entries.add(new NamedWriteableRegistry.Entry(Metadata.Custom.class, name, reader));
        entries.add(new NamedWriteableRegistry.Entry(NamedDiff.class, name, diffReader));
    }

    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        List<NamedXContentRegistry.Entry> entries = new ArrayList<>();

        // Lets license metadata be parsed from XContent under siren_license, the same name as its
        // named writeable entries.
        entries.add(new NamedXContentRegistry.Entry(Metadata.Custom.class,
                new ParseField("siren_license"), p -> LicenseMetadata.fromXContent(p)));

        entries.addAll(connectorPlugin.getNamedXContent());

        return entries;
    }

    @Override
    public List<ExecutorBuilder<?>> getExecutorBuilders(Settings settings) {
        // The list returned by FederateExecutorBuilders.create is extended in place, so it must be
        // mutable. Connector executors are added after federate's own.
        List<ExecutorBuilder<?>> builders = FederateExecutorBuilders.create(settings);

        builders.addAll(connectorPlugin.getExecutorBuilders(settings));

        return builders;
    }

    @Override
    public List<ActionFilter> getActionFilters() {
        List<ActionFilter> entries = new ArrayList<>();

        // The session tracker filters come before the connector filters in this list.
        entries.addAll(sessionTrackerPlugin.getActionFilters());
        entries.addAll(connectorPlugin.getActionFilters());

        return entries;
    }

    @Override
    public List<TransportInterceptor> getTransportInterceptors(NamedWriteableRegistry namedWriteableRegistry,
                                                               ThreadContext threadContext) {
        List<TransportInterceptor> entries = new ArrayList<>();

        // The interceptors need the license service and the index cache service built in
        // createComponents, so they are added only in node mode. They receive whatever those two
        // fields hold at the moment of this call.
        if (nodeMode) {
            entries.add(new LicenseInterceptor(federateConfigService));
            entries.add(new IndicesCacheInterceptor(indexEventListener));
            entries.add(new SearchLockInterceptor());
            entries.add(new CreatePitCacheInterceptor());
            entries.add(new ReadPitCacheInterceptor());
        }

        return entries;
    }

    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        // Connector processors go in first, then consolidator processors. Because putAll
        // overwrites equal keys, a processor name defined by both sub-plugins ends up with the
        // consolidator's factory.
        Map<String, Processor.Factory> processors = new HashMap<>();

        processors.putAll(connectorPlugin.getProcessors(parameters));
        processors.putAll(consolidatorPlugin.getProcessors(parameters));

        return processors;
    }
}
