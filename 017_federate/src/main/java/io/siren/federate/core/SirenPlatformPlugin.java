/*
 * Registers this node's Elasticsearch extensions and merges in those of four sub-plugins (session
 * tracking, connectors, dataspaces and consolidation), all built in the constructor and consulted
 * from the matching hooks. The constructor reads the optional siren-federate.yml next to the node
 * settings and fixes the Netty direct-memory ceiling before any service exists. createComponents
 * then builds the shared services in dependency order and stores the config service, buffer
 * manager, index listeners and writeable registry in fields. The runtime-field parsers, the
 * index-module hook, the transport interceptors and the session-tracker suppliers read those
 * fields later. The other hooks return fixed registrations (actions, queries, REST handlers,
 * settings, serializers, executors, ingest processors), with the sub-plugins' entries appended
 * after the platform's own.
 */
package io.siren.federate.core;

import com.google.common.eventbus.EventBus;

import io.siren.federate.connector.ConnectorPlugin;
import io.siren.federate.consolidator.SirenConsolidatorPlugin;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkStatusAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkStatusTransportAction;
import io.siren.federate.core.action.admin.cluster.benchmark.BenchmarkTransportAction;
import io.siren.federate.core.action.admin.cluster.benchmark.TextDataId;
import io.siren.federate.core.action.admin.cluster.stats.ClusterStatsAction;
import io.siren.federate.core.action.admin.cluster.stats.ClusterStatsTransportAction;
import io.siren.federate.core.action.connector.ConnectorAction;
import io.siren.federate.core.action.connector.ConnectorTransportAction;
import io.siren.federate.core.action.data.create.CreateDataAction;
import io.siren.federate.core.action.data.create.CreateDataTransportAction;
import io.siren.federate.core.action.data.delete.DeleteDataAction;
import io.siren.federate.core.action.data.delete.DeleteDataTransportAction;
import io.siren.federate.core.action.data.metadata.MetadataAction;
import io.siren.federate.core.action.data.metadata.MetadataTransportAction;
import io.siren.federate.core.action.data.transfer.DataTransferAction;
import io.siren.federate.core.action.data.transfer.DataTransferTransportAction;
import io.siren.federate.core.action.fingerprint.FingerprintAction;
import io.siren.federate.core.action.fingerprint.FingerprintTransportAction;
import io.siren.federate.core.action.job.JobStartAction;
import io.siren.federate.core.action.job.JobStartTransportAction;
import io.siren.federate.core.action.job.JobStatusAction;
import io.siren.federate.core.action.job.JobStatusTransportAction;
import io.siren.federate.core.action.job.JobSubmitAction;
import io.siren.federate.core.action.job.JobSubmitTransportAction;
import io.siren.federate.core.action.license.delete.LicenseDeleteAction;
import io.siren.federate.core.action.license.delete.LicenseDeleteTransportAction;
import io.siren.federate.core.action.license.get.LicenseGetAction;
import io.siren.federate.core.action.license.get.LicenseGetTransportAction;
import io.siren.federate.core.action.license.put.LicensePutAction;
import io.siren.federate.core.action.license.put.LicensePutTransportAction;
import io.siren.federate.core.action.planner.PlannerAction;
import io.siren.federate.core.action.planner.PlannerCacheAction;
import io.siren.federate.core.action.planner.PlannerCacheTransportAction;
import io.siren.federate.core.action.planner.PlannerStateAction;
import io.siren.federate.core.action.planner.PlannerStateTransportAction;
import io.siren.federate.core.action.planner.PlannerTransportAction;
import io.siren.federate.core.action.planner.stats.PlannerStatsAction;
import io.siren.federate.core.action.planner.stats.PlannerStatsFetchAction;
import io.siren.federate.core.action.planner.stats.PlannerStatsFetchTransportAction;
import io.siren.federate.core.action.planner.stats.PlannerStatsTransportAction;
import io.siren.federate.core.action.prefilter.PreFilterAction;
import io.siren.federate.core.action.prefilter.PreFilterTransportAction;
import io.siren.federate.core.action.search.cache.CacheLookupMode;
import io.siren.federate.core.action.search.cache.CacheLookupTransportAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockTransportAction;
import io.siren.federate.core.action.search.lock.SearchLockAction;
import io.siren.federate.core.action.search.lock.SearchLockTransportAction;
import io.siren.federate.core.action.search.lock.SearchLockTransportInterceptor;
import io.siren.federate.core.action.task.execute.ExecuteTaskAction;
import io.siren.federate.core.action.task.execute.ExecuteTaskTransportAction;
import io.siren.federate.core.action.task.execute.TaskExecuteAction;
import io.siren.federate.core.action.task.execute.TaskExecuteTransportAction;
import io.siren.federate.core.action.task.join.JoinActionType;
import io.siren.federate.core.action.task.join.JoinTaskTransportAction;
import io.siren.federate.core.action.task.search.SearchTaskType;
import io.siren.federate.core.action.task.search.SearchTaskTransportAction;
import io.siren.federate.core.concurrent.threadpool.FederateExecutorBuilders;
import io.siren.federate.core.worker.executor.WorkerExecutorBuilder;
import io.siren.federate.core.worker.pool.WorkerPoolRegistry;
import io.siren.federate.core.license.LicenseMetadata;
import io.siren.federate.core.license.LicenseTransportInterceptor;
import io.siren.federate.core.license.FederateConfigService;
import io.siren.federate.core.transfer.DataTransferService;
import io.siren.federate.core.transfer.DataUploadService;
import io.siren.federate.core.rest.root.info.FederateRootRestHandler;
import io.siren.federate.core.rest.root.info.status.FederateStatusRestHandler;
import io.siren.federate.core.rest.planner.PlannerRestHandler;
import io.siren.federate.core.rest.admin.JobRestHandler;
import io.siren.federate.core.rest.admin.LicenseRestHandler;
import io.siren.federate.core.rest.admin.TaskStatsRestHandler;
import io.siren.federate.core.rest.search.MultiSearchRestHandler;
import io.siren.federate.core.rest.search.SearchRestHandler;
import io.siren.federate.core.rest.cluster.ConfigRestHandler;
import io.siren.federate.core.rest.cluster.DataRestHandler;
import io.siren.federate.core.rest.cluster.HealthRestHandler;
import io.siren.federate.core.rest.cluster.StatsRestHandler;
import io.siren.federate.core.rest.cluster.TaskRestHandler;
import io.siren.federate.core.staging.DataStagingService;
import io.siren.federate.core.index.ClusterIndexListener;
import io.siren.federate.core.index.IndexLifecycleListener;
import io.siren.federate.core.index.IndexLifecycleTransportInterceptor;
import io.siren.federate.core.index.SirenIndexSettings;
import io.siren.federate.core.index.runtime.FixedPointRuntimeField;
import io.siren.federate.core.index.runtime.FloatingPointRuntimeField;
import io.siren.federate.core.index.runtime.IpRuntimeField;
import io.siren.federate.core.index.runtime.KeywordRuntimeField;
import io.siren.federate.core.index.query.DataTermsQueryBuilder;
import io.siren.federate.core.index.query.DocIdsQueryBuilder;
import io.siren.federate.core.index.query.HashSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.IndexJoinQueryBuilder;
import io.siren.federate.core.index.query.MultiConditionalSemiJoinQueryBuilder;
import io.siren.federate.core.index.query.JoinQueryBuilder;
import io.siren.federate.core.index.query.PointInTimeCacheQueryBuilder;
import io.siren.federate.core.index.query.SirenSearchExtBuilder;
import io.siren.federate.core.io.data.DataId;
import io.siren.federate.core.io.memory.BufferAllocatorService;
import io.siren.federate.core.io.memory.BufferSettings;
import io.siren.federate.core.io.memory.DirectMemorySettings;
import io.siren.federate.core.io.memory.StreamSettings;
import io.siren.federate.core.io.vector.FixedPointVectorType;
import io.siren.federate.core.io.vector.FloatingPointVectorType;
import io.siren.federate.core.planner.PlannerService;
import io.siren.federate.core.planner.PlannerSettings;
import io.siren.federate.core.planner.cache.FieldCapabilitiesCacheService;
import io.siren.federate.core.planner.cache.OptimizerStatsCacheService;
import io.siren.federate.core.planner.job.logical.JoinRel;
import io.siren.federate.core.planner.job.logical.LogicalScan;
import io.siren.federate.core.planner.job.logical.LogicalSignature;
import io.siren.federate.core.planner.job.physical.DataIdConverter;
import io.siren.federate.core.planner.job.physical.DataSignature;
import io.siren.federate.core.planner.state.PlannerStateSettings;
import io.siren.federate.core.planner.physical.DistributedJoinDataId;
import io.siren.federate.core.planner.physical.TableSearchScanDataId;
import io.siren.federate.core.planner.statistics.RandomScoreFunction;
import io.siren.federate.core.task.pipeline.TapPipeline;
import io.siren.federate.core.task.config.TaskSettings;
import io.siren.federate.dataspaces.DataspacesPlugin;
import io.siren.federate.session.SessionTrackerPlugin;

import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.Metadata;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.routing.allocation.AllocationService;
import org.elasticsearch.cluster.service.ClusterService;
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
import org.elasticsearch.telemetry.tracing.Tracer;
import org.elasticsearch.transport.TransportInterceptor;
import org.elasticsearch.watcher.ResourceWatcherService;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.xcontent.XContentParser;

import siren.io.netty.util.internal.MaxDirectMemorySetting;
import siren.io.netty.util.internal.PlatformDependent;

/**
 * Elasticsearch creates this class through the (Settings, Path) constructor and then calls its
 * interface hooks. The non-final fields stay null until createComponents runs, so every hook that
 * reads them assumes that call has already happened.
 */
public class SirenPlatformPlugin extends Plugin implements ActionPlugin, IngestPlugin, MapperPlugin, NetworkPlugin, SearchPlugin {

  /**
   * Name of the optional configuration file, resolved against the node's config directory; a
   * missing file counts as empty settings.
   */
  public static final String FEDERATE_CONFIGURATION_FILE = "siren-federate.yml";

  private static final Logger logger = LogManager.getLogger(SirenPlatformPlugin.class);

  /**
   * Node settings as received; used to build the sub-plugins, as the fallback for the
   * direct-memory limit, and by several services built in createComponents.
   */
  private final Settings settings;

  /**
   * Settings read from the configuration file, or Settings.EMPTY when the file is absent or
   * unreadable. They apply only where passed explicitly: the direct-memory limit and the buffer
   * allocator.
   */
  private final Settings fileSettings;

  /**
   * Session tracking sub-plugin; its components, actions, REST handlers, REST headers and action
   * filters are merged into this plugin's.
   */
  private final SessionTrackerPlugin sessionTrackerPlugin;

  /**
   * Connector sub-plugin; it contributes to most hooks: components, actions, REST handlers,
   * settings, named writeables, XContent entries, executors, action filters and ingest processors.
   */
  private final ConnectorPlugin connectorPlugin;

  /**
   * Dataspaces sub-plugin; it contributes only queries, REST headers, settings and named
   * writeables.
   */
  private final DataspacesPlugin dataspacesPlugin;

  /**
   * Consolidator sub-plugin; it contributes components, settings and ingest processors.
   */
  private final SirenConsolidatorPlugin consolidatorPlugin;

  /**
   * Assigned in createComponents; attached to every index module and handed to a transport
   * interceptor.
   */
  private IndexLifecycleListener indexLifecycleListener;

  /**
   * Assigned in createComponents; read by the license transport interceptor and, on each call, by
   * the session-tracker pool-size and timeout suppliers.
   */
  private FederateConfigService federateConfigService;

  /**
   * Assigned in createComponents; attached as an index event listener to every index module.
   */
  private ClusterIndexListener clusterIndexListener;

  /**
   * Staging service assigned in createComponents. The runtime-field parsers fetch its buffer
   * allocator each time a field is parsed, not when the parsers are registered.
   */
  private DataStagingService bufferManager;

  /**
   * Registry received by createComponents, kept so that runtime fields built later use the same
   * one.
   */
  private NamedWriteableRegistry namedWriteableRegistry;

  /**
   * The order matters. The file settings must be loaded before the direct-memory limit is
   * computed, because the limit reads them first. The limit is set before any sub-plugin or
   * service is created.
   */
  @Inject
  public SirenPlatformPlugin(final Settings settings, final Path configPath) {
    this.settings = settings;
    this.fileSettings = loadConfigFileSettings(settings, configPath);

    // Configure max direct memory early, before any service is created.
    configureDirectMemory(settings, fileSettings);

    // Session tracking is limited to the two planner search actions. Pool size and timeout are
    // resolved through suppliers because federateConfigService is only created in
    // createComponents; invoking either supplier before that would throw a NullPointerException.
    this.sessionTrackerPlugin = new SessionTrackerPlugin(settings) {
      @Override
      public Predicate<String> getSessionActionFilter() {
        // Compares by exact string equality with the literal as receiver, so a null action name
        // yields false rather than an exception.
        return (action) ->
          "indices:data/read/federate/planner/search".equals(action)
            || "indices:data/read/federate/planner/msearch".equals(action);
      }

      @Override
      public Supplier<Integer> getSizeSessionPool() {
        // Calls getConfig on every invocation instead of capturing a value at construction.
        return () -> federateConfigService.getConfig().getFederateMaxConcurrentSessions();
      }

      @Override
      public Supplier<Integer> getSessionTimeout() {
        // Resolved per call, in the same way as the pool size.
        return () -> federateConfigService.getConfig().getFederateSessionTimeout();
      }

    };
    // These sub-plugins receive only the node settings, never the file settings.
    this.connectorPlugin = new ConnectorPlugin(settings);
    this.dataspacesPlugin = new DataspacesPlugin(settings);
    this.consolidatorPlugin = new SirenConsolidatorPlugin(settings);
  }

  /**
   * Builds an Environment from the node settings and config path to find the file in the node's
   * config directory. If the file is absent, it returns Settings.EMPTY without logging. If reading
   * or parsing throws IOException, the error is logged and Settings.EMPTY is still returned, so
   * node start-up continues without the file's values.
   */
  private Settings loadConfigFileSettings(final Settings settings, final Path configPath) {
    // Default result for both the missing-file and the failed-load case.
    Settings configFileSettings = Settings.EMPTY;
    final Environment environment = new Environment(settings, configPath);
    final Path configurationFile = environment.configFile().resolve(FEDERATE_CONFIGURATION_FILE);
    if (configurationFile.toFile().exists()) {
      try {
        configFileSettings = Settings.builder().loadFromPath(configurationFile).build();
      } catch (IOException e) {
        logger.error(
            String.format("Could not load the Federate configuration file [%s]",
            configurationFile), e);
      }
    }
    return configFileSettings;
  }

  /**
   * Resolves the configured limit with the file settings taking precedence over the node settings,
   * then sets the limit plus one through MaxDirectMemorySetting in the bundled Netty package. The
   * work runs inside doPrivileged, so under a Java security manager the plugin's own permissions
   * apply rather than those of its callers.
   */
  private void configureDirectMemory(final Settings settings, final Settings fileSettings) {
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      // Calculating Max direct memory
      final long rootLimit = DirectMemorySettings.MAX_DIRECT_MEMORY.get(fileSettings, settings);
      // For a configured 1073741824 bytes, 1073741825 is set, and the assertion then expects
      // PlatformDependent to report 1073741825.
      final long maxDirectMemory = rootLimit + 1L;
      MaxDirectMemorySetting.set(maxDirectMemory);
      assertDirectMemoryLimit(maxDirectMemory);
      return null;
    });
  }

  /**
   * Runs only when JVM assertions are enabled and is a no-op otherwise. It checks that
   * PlatformDependent picked up the value just set, and the message formats both numbers only on
   * failure. The method is protected, so a subclass can replace the check.
   */
  protected void assertDirectMemoryLimit(final long maxDirectMemory) {
    assert PlatformDependent.directMemoryLimit() == maxDirectMemory :
            String.format("Invalid max direct memory: %d != %d", PlatformDependent.directMemoryLimit(), maxDirectMemory);
  }

  /**
   * Registers the two vector extension types in Arrow's process-wide ExtensionTypeRegistry. It is
   * called from createComponents before any platform service is created.
   */
  private void registerExtensionTypes() {
    ExtensionTypeRegistry.register(new FixedPointVectorType());
    ExtensionTypeRegistry.register(new FloatingPointVectorType());
  }

  /**
   * Builds the services in dependency order. The config service comes first, then the buffer
   * allocator, the staging service on that allocator, and the transfer service on both. The upload
   * service and the two planner caches follow, then the planner, which uses both caches, and
   * finally the index listeners. The returned list holds the platform components, followed by the
   * session-tracker, connector and consolidator components; dataspaces adds none here.
   */
  @Override
  public Collection<Object> createComponents(final Client client, final ClusterService clusterService, final ThreadPool threadPool,
      final ResourceWatcherService resourceWatcherService, final ScriptService scriptService,
      final NamedXContentRegistry xContentRegistry, final Environment environment,
      final NodeEnvironment nodeEnvironment, final NamedWriteableRegistry namedWriteableRegistry,
      final IndexNameExpressionResolver indexNameExpressionResolver, final Supplier<RepositoriesService> repositoriesServiceSupplier,
      final Tracer tracer, final AllocationService allocationService) {

    final List<Object> components = new ArrayList<>();

    // record references to the objects which belong to the core plugin
    this.namedWriteableRegistry = namedWriteableRegistry;

    registerExtensionTypes();

    // Stored in the field, because the session-tracker suppliers and the license interceptor reach
    // it only through the field.
    this.federateConfigService = new FederateConfigService(clusterService, client);
    components.add(federateConfigService);

    // initialize BufferAllocatorService and bufferManager
    BufferAllocatorService bufferAllocatorService = new BufferAllocatorService(settings, fileSettings, clusterService);
    components.add(bufferAllocatorService);

    // Stored in the field, because the runtime-field parsers read its allocator after start-up.
    this.bufferManager = new DataStagingService(clusterService, bufferAllocatorService);
    components.add(bufferManager);

    // The transfer service gets its own Guava EventBus; the bus itself is not added as a
    // component.
    DataTransferService dataTransferService = new DataTransferService(
      new EventBus("Siren Platform EventBus"), 
      bufferManager, bufferAllocatorService
    );
    components.add(dataTransferService);

    DataUploadService dataUploadService = new DataUploadService(client);
    components.add(dataUploadService);

    OptimizerStatsCacheService optimizerStatsCacheService =
      new OptimizerStatsCacheService(clusterService, settings, namedWriteableRegistry);
    components.add(optimizerStatsCacheService);

    // optimizer properties which are needed by the planner
    FieldCapabilitiesCacheService fieldCapabilitiesCacheService =
      new FieldCapabilitiesCacheService(client, clusterService, settings, threadPool, indexNameExpressionResolver);
    components.add(fieldCapabilitiesCacheService);

    PlannerService plannerService = new PlannerService(threadPool, namedWriteableRegistry, xContentRegistry,
      clusterService, indexNameExpressionResolver, optimizerStatsCacheService, client, fieldCapabilitiesCacheService);
    components.add(plannerService);

    indexLifecycleListener = new IndexLifecycleListener(settings);
    components.add(indexLifecycleListener);

    clusterIndexListener = new ClusterIndexListener(clusterService);
    components.add(clusterIndexListener);

    // Registers a worker pool named federate.task.worker on the node thread pool, with executors
    // built by WorkerExecutorBuilder. It is done here because the ThreadPool instance exists only
    // from this point.
    WorkerPoolRegistry.register(threadPool, "federate.task.worker", WorkerExecutorBuilder::new);

    // register components about the SessionTracker plugin
    components.addAll(this.sessionTrackerPlugin.createComponents(
      client, clusterService, threadPool, resourceWatcherService, scriptService, xContentRegistry, environment,
      nodeEnvironment, namedWriteableRegistry, indexNameExpressionResolver, repositoriesServiceSupplier, tracer,
      allocationService));

    // register components about the Connector plugin
    components.addAll(createConnectorComponents(
      client, clusterService, threadPool, resourceWatcherService, scriptService, xContentRegistry, environment,
      nodeEnvironment, namedWriteableRegistry, indexNameExpressionResolver, repositoriesServiceSupplier, tracer,
      allocationService));

    // register components about the Consolidator plugin
    components.addAll(consolidatorPlugin.createComponents(
      client, clusterService, threadPool, resourceWatcherService, scriptService, xContentRegistry, environment,
      nodeEnvironment, namedWriteableRegistry, indexNameExpressionResolver, repositoriesServiceSupplier, tracer,
      allocationService));

    return components;
  }

  /**
   * Pass-through to the connector sub-plugin. Because it is a protected method, a subclass can
   * supply different connector components without overriding createComponents.
   */
  protected Collection<Object> createConnectorComponents(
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
      Supplier<RepositoriesService> repositoriesServiceSupplier,
      Tracer tracer,
      AllocationService allocationService) {
    return connectorPlugin.createComponents(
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
      repositoriesServiceSupplier,
      tracer,
      allocationService
    );
  }

  /**
   * Maps four runtime field type names to parsers. Each parser dereferences bufferManager and
   * namedWriteableRegistry only when a mapping of that type is parsed, so these fields depend on
   * createComponents having run first. The returned map is immutable and built anew on each call.
   */
  @Override
  public Map<String, RuntimeField.Parser> getRuntimeFields() {
    return Map.of(
      "_siren_fixed_point",
      new RuntimeField.Parser(
        name -> new FixedPointRuntimeField(bufferManager.getBufferAllocator(), namedWriteableRegistry, name)),
      "_siren_floating_point",
      new RuntimeField.Parser(
        name -> new FloatingPointRuntimeField(bufferManager.getBufferAllocator(), namedWriteableRegistry, name)),
      "_siren_ip",
      new RuntimeField.Parser(
        name -> new IpRuntimeField(bufferManager.getBufferAllocator(), namedWriteableRegistry, name)),
      "_siren_keyword",
      new RuntimeField.Parser(
        name -> new KeywordRuntimeField(bufferManager.getBufferAllocator(), namedWriteableRegistry, name))
    );
  }

  /**
   * Each handler pairs an action type singleton with the transport action class that Elasticsearch
   * instantiates, using the components from createComponents. Platform actions come first, then
   * those of the session tracker and connector sub-plugins; dataspaces and consolidator add none
   * here.
   */
  @Override
  public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {

    final List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> actions = new ArrayList<>();

    // register actions for the platform plugin
    actions.addAll(Arrays.asList(
      new ActionHandler<>(CreateDataAction.INSTANCE, CreateDataTransportAction.class),
      new ActionHandler<>(DataTransferAction.INSTANCE, DataTransferTransportAction.class),
      new ActionHandler<>(DeleteDataAction.INSTANCE, DeleteDataTransportAction.class),
      new ActionHandler<>(MetadataAction.INSTANCE, MetadataTransportAction.class),
      new ActionHandler<>(JobStartAction.INSTANCE, JobStartTransportAction.class),
      new ActionHandler<>(JobStatusAction.INSTANCE, JobStatusTransportAction.class),
      new ActionHandler<>(JobSubmitAction.INSTANCE, JobSubmitTransportAction.class),
      new ActionHandler<>(SearchTaskType.INSTANCE, SearchTaskTransportAction.class),
      new ActionHandler<>(JoinActionType.INSTANCE, JoinTaskTransportAction.class),
      new ActionHandler<>(ExecuteTaskAction.INSTANCE, ExecuteTaskTransportAction.class),
      new ActionHandler<>(TaskExecuteAction.INSTANCE, TaskExecuteTransportAction.class),
      new ActionHandler<>(PlannerAction.INSTANCE, PlannerTransportAction.class),
      new ActionHandler<>(PlannerStateAction.INSTANCE, PlannerStateTransportAction.class),
      new ActionHandler<>(PlannerStatsAction.INSTANCE, PlannerStatsTransportAction.class),
      new ActionHandler<>(PlannerStatsFetchAction.INSTANCE, PlannerStatsFetchTransportAction.class),
      new ActionHandler<>(PreFilterAction.INSTANCE, PreFilterTransportAction.class),
      new ActionHandler<>(CacheLookupMode.INSTANCE, CacheLookupTransportAction.class),
      new ActionHandler<>(PlannerCacheAction.INSTANCE, PlannerCacheTransportAction.class),
      new ActionHandler<>(SearchLockAction.INSTANCE, SearchLockTransportAction.class),
      new ActionHandler<>(ReleaseSearchLockAction.INSTANCE, ReleaseSearchLockTransportAction.class),
      new ActionHandler<>(FingerprintAction.INSTANCE, FingerprintTransportAction.class),
      new ActionHandler<>(ClusterStatsAction.INSTANCE, ClusterStatsTransportAction.class),
      new ActionHandler<>(BenchmarkAction.INSTANCE, BenchmarkTransportAction.class),
      new ActionHandler<>(BenchmarkStatusAction.INSTANCE, BenchmarkStatusTransportAction.class),
      new ActionHandler<>(LicensePutAction.INSTANCE, LicensePutTransportAction.class),
      new ActionHandler<>(LicenseGetAction.INSTANCE, LicenseGetTransportAction.class),
      new ActionHandler<>(LicenseDeleteAction.INSTANCE, LicenseDeleteTransportAction.class),
      new ActionHandler<>(ConnectorAction.INSTANCE, ConnectorTransportAction.class)
      ));
    actions.addAll(this.sessionTrackerPlugin.getActions());
    actions.addAll(this.connectorPlugin.getActions());

    return actions;
  }

  /**
   * In each QuerySpec, the name is the key used in the query DSL, the constructor reference reads
   * the query from the transport stream, and fromXContent parses it from a request body.
   * Dataspaces queries are appended after the platform's.
   */
  @Override
  public List<QuerySpec<?>> getQueries() {
    final List<QuerySpec<?>> queries = new ArrayList<>();

    queries.addAll(Arrays.asList(
      new QuerySpec<>("pit_cache_query", PointInTimeCacheQueryBuilder::new,
        PointInTimeCacheQueryBuilder::fromXContent),
      new QuerySpec<>("multi_conditional_semi_join", MultiConditionalSemiJoinQueryBuilder::new,
        MultiConditionalSemiJoinQueryBuilder::fromXContent),
      new QuerySpec<>("hash_semi_join", HashSemiJoinQueryBuilder::new,
        HashSemiJoinQueryBuilder::fromXContent),
      new QuerySpec<>("join", JoinQueryBuilder::new, JoinQueryBuilder::fromXContent),
      new QuerySpec<>("doc_ids", DocIdsQueryBuilder::new,
        DocIdsQueryBuilder::fromXContent),
      new QuerySpec<>("data_terms", DataTermsQueryBuilder::new, DataTermsQueryBuilder::fromXContent),
      new QuerySpec<>("index_join", IndexJoinQueryBuilder::new, IndexJoinQueryBuilder::fromXContent)
    ));

    queries.addAll(dataspacesPlugin.getQueries());

    return queries;
  }

  /**
   * Registers one custom score function, usable in function_score queries under the name
   * siren_random_score.
   */
  @Override
  public List<ScoreFunctionSpec<?>> getScoreFunctions() {
    return Arrays.asList(
      new ScoreFunctionSpec<>("siren_random_score", RandomScoreFunction::new,
        RandomScoreFunction::fromXContent)
    );
  }

  /**
   * Registers the search request extension under SirenSearchExtBuilder.NAME; the same name also
   * keys its named writeable entry in getNamedWriteables.
   */
  @Override
  public List<SearchExtSpec<?>> getSearchExts() {
    return Arrays.asList(
      new SearchExtSpec<>(
        SirenSearchExtBuilder.NAME.toString(),
        SirenSearchExtBuilder::new,
        parser -> SirenSearchExtBuilder.fromXContent((XContentParser) parser))
    );
  }

  /**
   * Declares the request headers the REST layer carries into the thread context; only the session
   * tracker and dataspaces supply any.
   */
  @Override
  public Collection<RestHeaderDefinition> getRestHeaders() {
    final List<RestHeaderDefinition> headers = new ArrayList<>();

    headers.addAll(this.sessionTrackerPlugin.getRestHeaders());
    headers.addAll(this.dataspacesPlugin.getRestHeaders());
    return headers;
  }

  /**
   * Platform handlers come first, then those of the session tracker and the connector.
   * StatsRestHandler and HealthRestHandler are built without the RestController, and
   * ConfigRestHandler also receives the settings passed to this hook.
   */
  @Override
  public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
      ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
      IndexNameExpressionResolver indexNameExpressionResolver, Supplier<DiscoveryNodes> nodesInCluster) {

    final List<RestHandler> handlers =
      new ArrayList<>(Arrays.asList(new FederateRootRestHandler(restController), new FederateStatusRestHandler(restController),
      new SearchRestHandler(restController), new MultiSearchRestHandler(restController),
      new PlannerRestHandler(restController), new DataRestHandler(restController), new TaskRestHandler(restController),
      new ConfigRestHandler(settings, restController), new StatsRestHandler(), new HealthRestHandler(),
      new LicenseRestHandler(restController), new JobRestHandler(restController),
      new TaskStatsRestHandler(restController)
    ));
    handlers.addAll(this.sessionTrackerPlugin.getRestHandlers(settings, restController, clusterSettings,
      indexScopedSettings, settingsFilter, indexNameExpressionResolver, nodesInCluster));
    handlers.addAll(this.connectorPlugin.getRestHandlers(settings, restController, clusterSettings, indexScopedSettings,
      settingsFilter, indexNameExpressionResolver, nodesInCluster));
    return handlers;
  }

  /**
   * Called for each index module. It attaches both listeners created in createComponents, so if
   * that call had not run, null listeners would be passed.
   */
  @Override
  public void onIndexModule(IndexModule indexModule) {
    indexModule.addIndexEventListener(this.indexLifecycleListener);
    indexModule.addIndexEventListener(this.clusterIndexListener);
  }

  /**
   * Declares the settings that the platform and its connector, dataspaces and consolidator
   * sub-plugins read. Elasticsearch rejects settings no plugin has registered, so a new setting
   * must be added here or through a sub-plugin. This local list shadows the settings field and is
   * returned as a read-only view.
   */
  @Override
  public List<Setting<?>> getSettings() {
    final List<Setting<?>> settings = new ArrayList<>();

    settings.addAll(
      Arrays.asList(PlannerSettings.OPTIMIZER_ENABLED, PlannerSettings.OPTIMIZER_TIMEOUT,
        PlannerSettings.OPTIMIZER_MAX_PLANS, SirenIndexSettings.INDEX_CACHE_ENABLED, SirenIndexSettings.INDEX_CACHE_TTL,
        SirenIndexSettings.INDEX_CACHE_SIZE, OptimizerStatsCacheService.STATS_CACHE_ENABLED,
        FieldCapabilitiesCacheService.FIELD_CAPS_CACHE_TTL, OptimizerStatsCacheService.STATS_CACHE_TTL,
        OptimizerStatsCacheService.STATS_CACHE_SIZE, PlannerStateSettings.PLANNER_STATE_TIMEOUT,
        TapPipeline.TAP_PIPELINE_BUFFER_SIZE, TaskSettings.TASK_MAX_CONCURRENCY, TapPipeline.TAP_PIPELINE_TIMEOUT,
        TapPipeline.TAP_PIPELINE_THREADS, DirectMemorySettings.MAX_DIRECT_MEMORY, BufferSettings.BUFFER_SIZE,
        StreamSettings.STREAM_CHUNK_SIZE));
    settings.addAll(this.connectorPlugin.getSettings());
    settings.addAll(this.dataspacesPlugin.getSettings());
    settings.addAll(this.consolidatorPlugin.getSettings());
    return Collections.unmodifiableList(settings);
  }

  /**
   * Each entry maps a category class and a name to a reader. The name written on the wire selects
   * the reader on the receiving node, so names must stay stable and unique within a category.
   * Connector and dataspaces entries are appended last.
   */
  @Override
  public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
    List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();

    // Registers license metadata under one name both as custom cluster metadata and as its diff.
    addNamedWriteable(entries, "siren_license", LicenseMetadata::new, LicenseMetadata::readDiff);

    // logical signature serialization
    entries.add(new NamedWriteableRegistry.Entry(LogicalSignature.class, "logical_join_signature", JoinRel.Reader::new));
    entries.add(new NamedWriteableRegistry.Entry(LogicalSignature.class, "logical_table_function_scan_signature",
      LogicalScan.Reader::new));

    // physical signature serialization
    entries.add(new NamedWriteableRegistry.Entry(DataSignature.class, "search_task_rel_physical_data_signature",
      DataSignature.SearchTaskReader::new));
    entries.add(new NamedWriteableRegistry.Entry(DataSignature.class, "join_task_rel_physical_data_signature",
      DataSignature.JoinTaskReader::new));

    // data id serialization
    entries.add(new NamedWriteableRegistry.Entry(DataId.class, "distributed_join_data_id", DistributedJoinDataId.Reader::new));

    entries.add(new NamedWriteableRegistry.Entry(DataId.class, "join_task_rel_physical_data_id",
      DataIdConverter.JoinTaskReader::new));
    entries.add(new NamedWriteableRegistry.Entry(DataId.class, "search_task_rel_physical_data_id",
      DataIdConverter.SearchTaskReader::new));
    entries.add(new NamedWriteableRegistry.Entry(DataId.class, "table_search_scan_data_id", TableSearchScanDataId.Reader::new));
    // TextDataId is read through its stream constructor rather than a nested Reader.
    entries.add(new NamedWriteableRegistry.Entry(DataId.class, "text_data_id", TextDataId::new));

    // search ext serialization
    entries.add(
      new NamedWriteableRegistry.Entry(SirenSearchExtBuilder.class, SirenSearchExtBuilder.NAME.toString(),
        SirenSearchExtBuilder::new)
    );

    entries.addAll(this.connectorPlugin.getNamedWriteables());
    entries.addAll(this.dataspacesPlugin.getNamedWriteables());

    return entries;
  }

  /**
   * Custom cluster metadata needs two entries with the same name: the full value under
   * Metadata.Custom and the change under NamedDiff. With both registered, a node can read full
   * cluster states as well as the diffs published between them.
   */
  private static <T extends Metadata.Custom> void addNamedWriteable(
      List<NamedWriteableRegistry.Entry> entries,
      String name,
      Writeable.Reader<? extends T> reader,
      Writeable.Reader<NamedDiff> diffReader) {
    entries.add(new NamedWriteableRegistry.Entry(Metadata.Custom.class, name, reader));
    entries.add(new NamedWriteableRegistry.Entry(NamedDiff.class, name, diffReader));
  }

  /**
   * Lets the siren_license custom metadata be parsed from XContent under the same name as its
   * writeable entry; connector entries follow.
   */
  @Override
  public List<NamedXContentRegistry.Entry> getNamedXContent() {
    final List<NamedXContentRegistry.Entry> entries = new ArrayList<>();

    entries.add(new NamedXContentRegistry.Entry(Metadata.Custom.class, new ParseField("siren_license"),
        parser -> LicenseMetadata.fromXContent((XContentParser) parser)));

    entries.addAll(this.connectorPlugin.getNamedXContent());

    return entries;
  }

  /**
   * Appends the connector builders to the list that FederateExecutorBuilders.create returns, so
   * that list must be mutable.
   */
  @Override
  public List<ExecutorBuilder<?>> getExecutorBuilders(final Settings settings) {
    List<ExecutorBuilder<?>> executorBuilders = FederateExecutorBuilders.create(settings);
    executorBuilders.addAll(this.connectorPlugin.getExecutorBuilders(settings));
    return executorBuilders;
  }

  // interceptors

  @Override
  public List<ActionFilter> getActionFilters() {
    // Only the session tracker and the connector supply action filters; the platform adds none of
    // its own.
    final List<ActionFilter> entries = new ArrayList<>();

    entries.addAll(this.sessionTrackerPlugin.getActionFilters());
    entries.addAll(this.connectorPlugin.getActionFilters());
    return entries;
  }

  /**
   * Captures federateConfigService and indexLifecycleListener as they are at call time, so
   * createComponents must already have assigned them. The interceptors are returned in the order
   * license, index lifecycle, search lock.
   */
  @Override
  public List<TransportInterceptor> getTransportInterceptors(
      final NamedWriteableRegistry namedWriteableRegistry,
      final ThreadContext threadContext) {
    final List<TransportInterceptor> entries = new ArrayList<>();

    // install transport interceptors
    entries.add(new LicenseTransportInterceptor(federateConfigService));
    entries.add(new IndexLifecycleTransportInterceptor(indexLifecycleListener));
    entries.add(new SearchLockTransportInterceptor());
    return entries;
  }

  /**
   * Merges ingest processor factories by name. If both sub-plugins define the same name, the
   * consolidator's factory replaces the connector's because it is put second.
   */
  @Override
  public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
    final Map<String, Processor.Factory> processors = new HashMap<>();

    processors.putAll(this.connectorPlugin.getProcessors(parameters));
    processors.putAll(this.consolidatorPlugin.getProcessors(parameters));
    return processors;
  }

}
