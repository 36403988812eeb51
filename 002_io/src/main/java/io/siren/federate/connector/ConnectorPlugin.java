/*
 * Connects the connector to Elasticsearch by reading node settings once in the constructor and
 * using the resulting role flags to decide what this node contributes. Transport actions, REST
 * handlers, settings, named XContent, named writeables and the ingest processor are registered
 * whatever the flags. The Guice module, lifecycle services, thread pools and action filter depend
 * on whether this is a transport client or a node client, whether the node is master-eligible and
 * whether virtual indices are enabled. createComponents stores the virtual index action filter in
 * a field that getActionFilters later reads, so on a node client those calls must come in that
 * order.
 */
package io.siren.federate.connector;

import io.siren.federate.connector.action.datasource.get.TransportGetDatasourceAction;
import io.siren.federate.connector.action.datasource.put.TransportPutDatasourceAction;
import io.siren.federate.connector.action.datasource.schemas.TransportGetSchemasAction;
import io.siren.federate.connector.action.document.get.GetAction2;
import io.siren.federate.connector.mget.MultiGetActionType;
import io.siren.federate.connector.mget.MultiGetShardActionType;
import io.siren.federate.connector.mget.TransportMultiGetAction;
import io.siren.federate.connector.mget.TransportShardMultiGetAction2;
import io.siren.federate.connector.action.indices.mapping.FieldCapsAction;
import io.siren.federate.connector.action.indices.mapping.TransportGetFieldMappingsAction;
import io.siren.federate.connector.action.query.TransportExecuteQueryAction;
import io.siren.federate.connector.action.search.ClearScrollAction;
import io.siren.federate.connector.action.search.SearchAction2;
import io.siren.federate.connector.action.search.SearchScrollAction;
import io.siren.federate.connector.search.ConnectorSearchAction;
import io.siren.federate.connector.search.TransportConnectorSearchAction;
import io.siren.federate.connector.aggregation.Bucket;
import io.siren.federate.connector.jdbc.aggregation.internal.AggregationResult;
import io.siren.federate.connector.jdbc.aggregation.internal.BucketAggregationResult;
import io.siren.federate.connector.jdbc.aggregation.internal.BucketAggregationResult2;
import io.siren.federate.connector.jdbc.aggregation.internal.DateRangeResult;
import io.siren.federate.connector.jdbc.aggregation.internal.FiltersResult;
import io.siren.federate.connector.jdbc.aggregation.internal.MetricValue;
import io.siren.federate.connector.jdbc.aggregation.internal.RangeAggregationResult;
import io.siren.federate.connector.jdbc.aggregation.internal.TermsAggregationResult;
import io.siren.federate.connector.jdbc.QueryService;
import io.siren.federate.connector.jdbc.query.ExtraFilterQuery;
import io.siren.federate.connector.jobs.JobService;
import io.siren.federate.connector.master.MasterNodeService;
import io.siren.federate.connector.processor.JsonWebServiceProcessor;
import io.siren.federate.connector.processor.ProcessorServices;
import io.siren.federate.connector.rest.datasource.RestSampleDatasourceAction;
import io.siren.federate.connector.rest.datasource.RestValidateDatasourceAction;
import io.siren.federate.connector.virtualindex.VirtualIndexActionFilter;
import io.siren.federate.connector.virtualindex2.ConnectorIndicesMetaData;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.connector.virtualindex2.VirtualIndexService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.cluster.NamedDiff;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.cluster.node.DiscoveryNode;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.inject.Module;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.threadpool.ExecutorBuilder;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * ActionPlugin supplies the transport action, REST handler and action filter hooks, and
 * IngestPlugin the processor hook; the remaining overrides, such as Guice modules, settings,
 * executors and named registries, come from Plugin.
 */
public class ConnectorPlugin extends org.elasticsearch.plugins.Plugin
		implements ActionPlugin, IngestPlugin {
	private final org.elasticsearch.common.settings.Settings settings;
	public static final String OVERRIDE_FILTER_DELETION_HEADER = "_siren_override_connector_filter_deletion_";
	public static final String VIRTUAL_INDEX_HEADER = "Siren-Is-VirtualIndex";
	public static final String DATASOURCE_HEADER = "Siren-Datasource";
	public static final int DEFAULT_SIZE = 10;

	/**
	 * Gates the action filter, the four connector thread pools and every Guice service class; when
	 * it is false, none of those are contributed by this plugin.
	 */
	private final boolean isNodeClient;
	/**
	 * Taken from the node role settings and independent of whether the connector is enabled, but
	 * it is only consulted inside the node-client branch of getGuiceServiceClasses.
	 */
	private final boolean isMasterNode;
	/**
	 * Forced to false when the connector is disabled, whatever VIRTUAL_INDEX_ENABLED says, so it
	 * can only be true together with an enabled connector.
	 */
	private final boolean isVirtualIndexEnabled;
	/**
	 * True only when client.type is present and differs from node; a missing value counts as node,
	 * so plain nodes are never treated as transport clients.
	 */
	private final boolean isTransportClient;
	/**
	 * Stays empty until createComponents runs on a node client; getActionFilters unwraps it
	 * without checking, so the two methods share this field as a hand-off.
	 */
	private Optional<VirtualIndexActionFilter> connectorFilter = Optional.empty();
	/**
	 * Built once per plugin instance, and every json-ws factory handed out by getProcessors wraps
	 * this same object.
	 */
	private final ProcessorServices processorFactory;

	/**
	 * All flags are final and derived here once, so later hooks see a fixed view of client.type
	 * and the connector settings for the lifetime of this plugin instance.
	 */
	public ConnectorPlugin(org.elasticsearch.common.settings.Settings settings) {
		this.settings = settings;
		// Example: client.type=transport gives true; client.type=node or no client.type at all
		// gives false, because the lookup defaults to node.
		this.isTransportClient = !"node"
				.equals(settings.get("client.type", "node"));
		if (io.siren.federate.connector.settings.ConnectorSettings.CONNECTOR_ENABLED.get(settings)) {
			// Unlike the transport-client check, this lookup has no default, so a missing
			// client.type yields null and the flag stays false; it is true only when client.type
			// is explicitly node.
			this.isNodeClient = "node".equals(settings.get("client.type"));
			this.isVirtualIndexEnabled = io.siren.federate.connector.settings.ConnectorSettings.VIRTUAL_INDEX_ENABLED.get(settings);
		} else {
			this.isNodeClient = false;
			this.isVirtualIndexEnabled = false;
		}
		this.processorFactory = new ProcessorServices(settings);
		// Computed even when the connector is disabled, which is harmless because
		// getGuiceServiceClasses only reads it when isNodeClient is true.
		this.isMasterNode = DiscoveryNode.isMasterNode(settings);

	}

	/**
	 * Builds a VirtualIndexResolver over the cluster service and, on a node client only, combines
	 * it with the client, cluster service and thread pool into the VirtualIndexActionFilter kept
	 * in connectorFilter. The returned list is always empty, so this method contributes no
	 * components of its own; its effect is the stored filter.
	 */
	@Override
	public Collection<Object> createComponents(org.elasticsearch.client.Client client, ClusterService clusterService,
			ThreadPool threadPool, ResourceWatcherService resourceWatcherService, ScriptService scriptService,
			NamedXContentRegistry xContentRegistry, Environment environment, NodeEnvironment nodeEnvironment,
			NamedWriteableRegistry namedWriteableRegistry) {
		List<Object> components = new ArrayList<>();

		// virtual index resolver created at component creation
		final VirtualIndexResolver virtualIndexResolver = new VirtualIndexResolver(clusterService);
		// Action filter handed out by getActionFilters()
		if (this.isNodeClient) {
			// Without this assignment, getActionFilters would call get on an empty Optional and
			// throw NoSuchElementException on a node client.
			this.connectorFilter = Optional
					.of(new VirtualIndexActionFilter(virtualIndexResolver, client, clusterService, threadPool));
		}

		return components;

	}

	/**
	 * Lets cluster metadata parse the siren.connector.indices custom section from XContent with
	 * ConnectorIndicesMetaData.fromXContent; the name must match the MetaData.Custom entry in
	 * getNamedWriteables so the same custom can be read from both XContent and the wire.
	 */
	@Override
	public List<NamedXContentRegistry.Entry> getNamedXContent() {
		List<NamedXContentRegistry.Entry> entries = new ArrayList<>();
		// The empty array gives the field no deprecated alternative names, so only the exact name
		// siren.connector.indices is recognised.
		entries.add(new NamedXContentRegistry.Entry(MetaData.Custom.class,
				new ParseField("siren.connector.indices", new String[0]),
				(parser) -> ConnectorIndicesMetaData.fromXContent(parser)));

		return entries;
	}

	// Returns the additional action handlers
	@Override
	public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
		// Each handler pairs an action type singleton with the transport class Elasticsearch
		// instantiates to serve it. The list does not depend on any role flag, so every node and
		// client registers the same action names. Arrays.asList gives a fixed-size list, so
		// entries cannot be appended to the returned value.
		return java.util.Arrays.asList(new ActionHandler<>(io.siren.federate.connector.action.datasource.put.PutDatasourceAction.INSTANCE, TransportPutDatasourceAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.get.GetDatasourceAction.INSTANCE, TransportGetDatasourceAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.delete.DeleteDatasourceAction.INSTANCE, io.siren.federate.connector.action.datasource.delete.TransportDeleteDatasourceAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.list.ListDatasourcesAction.INSTANCE, io.siren.federate.connector.action.datasource.list.TransportListDatasourcesAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.cluster.info.ClusterInfoAction.INSTANCE, io.siren.federate.connector.action.cluster.info.TransportClusterInfoAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.validate.ValidateDatasourceAction.INSTANCE, io.siren.federate.connector.action.datasource.validate.TransportValidateDatasourceAction.class),
				new ActionHandler<>(io.siren.federate.connector.rest.status.ConnectorStatusAction.INSTANCE, io.siren.federate.connector.rest.status.TransportConnectorStatusAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.query.ExecuteQueryAction.INSTANCE, TransportExecuteQueryAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.catalogs.GetCatalogsAction.INSTANCE,
						io.siren.federate.connector.action.datasource.catalogs.TransportGetCatalogsAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.schemas.GetSchemasAction.INSTANCE, TransportGetSchemasAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.tables.GetTablesAction.INSTANCE, io.siren.federate.connector.action.datasource.tables.TransportGetTablesAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.datasource.sample.SampleDatasourceAction.INSTANCE, io.siren.federate.connector.action.datasource.sample.TransportSampleDatasourceAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.put.PutIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.put.TransportPutIngestionAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.delete.DeleteIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.delete.TransportDeleteIngestionAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.get.GetIngestionAction.INSTANCE,
						io.siren.federate.connector.action.ingestion.get.TransportGetIngestionAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.list.ListIngestionsAction.INSTANCE, io.siren.federate.connector.action.ingestion.list.TransportListIngestionsAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.run.RunIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.run.TransportRunIngestionAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.validate.ValidateIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.validate.TransportValidateIngestionAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.test.TestIngestionAction.INSTANCE, io.siren.federate.connector.action.ingestion.test.TransportTestIngestionAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.ingestion.mapping.IngestionMappingAction.INSTANCE, io.siren.federate.connector.action.ingestion.mapping.TransportIngestionMappingAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.jobs.get.GetJobAction.INSTANCE, io.siren.federate.connector.action.jobs.get.TransportGetJobAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.jobs.list.ListJobsAction.INSTANCE, io.siren.federate.connector.action.jobs.list.TransportListJobsAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.jobs.cancel.CancelJobAction.INSTANCE, io.siren.federate.connector.action.jobs.cancel.TransportCancelJobAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.jobs.history.JobHistoryAction.INSTANCE, io.siren.federate.connector.action.jobs.history.TransportJobHistoryAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.drivers.list.ListDriversAction.INSTANCE, io.siren.federate.connector.action.drivers.list.TransportListDriversAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.drivers.reload.ReloadDriversAction.INSTANCE, io.siren.federate.connector.action.drivers.reload.TransportReloadDriversAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.create.CreateVirtualIndexAction.INSTANCE, io.siren.federate.connector.action.indices.create.TransportCreateVirtualIndexAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.delete.DeleteVirtualIndexAction.INSTANCE, io.siren.federate.connector.action.indices.delete.TransportDeleteVirtualIndexAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.get.GetVirtualIndexAction.INSTANCE, io.siren.federate.connector.action.indices.get.TransportGetVirtualIndexAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.list.ListVirtualIndicesAction.INSTANCE, io.siren.federate.connector.action.indices.list.TransportListVirtualIndicesAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.exists.VirtualIndexExistsAction.INSTANCE, io.siren.federate.connector.action.indices.exists.TransportVirtualIndexExistsAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.mapping.GetMappingsAction.INSTANCE, io.siren.federate.connector.action.indices.mapping.TransportGetMappingsAction.class),
				new ActionHandler<>(io.siren.federate.connector.action.indices.mapping.GetFieldMappingsAction.INSTANCE, TransportGetFieldMappingsAction.class),
				new ActionHandler<>(FieldCapsAction.INSTANCE, io.siren.federate.connector.action.indices.mapping.TransportFieldCapsAction.class),
				new ActionHandler<>(SearchScrollAction.INSTANCE,
						io.siren.federate.connector.action.search.TransportSearchScrollAction.class),
				new ActionHandler<>(ClearScrollAction.INSTANCE,
						io.siren.federate.connector.action.search.TransportClearScrollAction.class),
				new ActionHandler<>(SearchAction2.INSTANCE,
						io.siren.federate.connector.action.search.TransportSearchAction2.class),
				new ActionHandler<>(GetAction2.INSTANCE,
						io.siren.federate.connector.action.document.get.TransportGetAction2.class),
				new ActionHandler<>(MultiGetActionType.INSTANCE, TransportMultiGetAction.class),
				new ActionHandler<>(MultiGetShardActionType.INSTANCE, TransportShardMultiGetAction2.class),
				new ActionHandler<>(ConnectorSearchAction.INSTANCE, TransportConnectorSearchAction.class));

	}

	// Returns the additional REST handlers
	@Override
	public List<RestHandler> getRestHandlers(org.elasticsearch.common.settings.Settings settings,
			RestController restController, ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings,
			SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver,
			Supplier<DiscoveryNodes> nodesInCluster) {
		// Each handler is constructed with the settings argument and the RestController; that
		// settings parameter shadows the field of the same name. As with getActions, this list
		// ignores all role flags, and it is a fixed-size list.
		return java.util.Arrays.asList(new io.siren.federate.connector.rest.datasource.RestPutDatasourceAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestGetDatasourceAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestDeleteDatasourceAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestListDatasourcesAction(settings, restController),
				new RestValidateDatasourceAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestGetCatalogsAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestGetSchemasAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestGetTablesAction(settings, restController),
				new RestSampleDatasourceAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestGetColumnsAction(settings, restController),
				new io.siren.federate.connector.rest.datasource.RestQueryDatasourceAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestPutIngestionAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestGetIngestionAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestDeleteIngestionAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestListIngestionsAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestRunIngestionAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestValidateIngestionAction(settings, restController),
				new io.siren.federate.connector.rest.ingestion.RestTestIngestionAction(settings, restController),
				new io.siren.federate.connector.rest.virtualindex.RestCreateVirtualIndexAction(settings, restController),
				new io.siren.federate.connector.rest.virtualindex.RestGetVirtualIndexAction(settings, restController),
				new io.siren.federate.connector.rest.virtualindex.RestDeleteVirtualIndexAction(settings, restController),
				new io.siren.federate.connector.rest.virtualindex.RestListVirtualIndicesAction(settings, restController),
				new io.siren.federate.connector.rest.virtualindex.RestVirtualIndexExistsAction(settings, restController),
				new io.siren.federate.connector.rest.jobs.RestGetJobAction(settings, restController),
				new io.siren.federate.connector.rest.jobs.RestListJobsAction(settings, restController),
				new io.siren.federate.connector.rest.jobs.RestCancelJobAction(settings, restController),
				new io.siren.federate.connector.rest.jobs.RestJobHistoryAction(settings, restController));
	}

	// Returns the Guice module of this plugin, except on transport clients
	@Override
	public Collection<Module> createGuiceModules() {
		// A node client always passes this check, because isNodeClient needs client.type to equal
		// node while isTransportClient needs it to differ. The services returned by
		// getGuiceServiceClasses are therefore only requested when ConnectorModule, which binds
		// them, is installed.
		if (!this.isTransportClient) {
			final List<Module> modules = new ArrayList<Module>();
			modules.add(new ConnectorModule());

			return modules;
		}
		return Collections.emptyList();
	}

	// Returns additional Guice service classes
	@Override
	public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
		// Classes listed here are taken from the injector and started and stopped along with the
		// node, so each must have a binding in ConnectorModule.
		Collection<Class<? extends LifecycleComponent>> services = new ArrayList<>();
		// Worked cases: on a master-eligible node client with virtual indices enabled, the result
		// is QueryService, JobService, VirtualIndexService and MasterNodeService. The same node
		// without the master role gets only the first two. A master-eligible node client with
		// virtual indices disabled gets only the last two. Anything that is not a node client gets
		// an empty list.
		if (this.isNodeClient) {
			if (this.isVirtualIndexEnabled) {
				services.add(QueryService.class);
				services.add(JobService.class);
			}
			// The master-only services depend on isMasterNode alone, not on isVirtualIndexEnabled.
			if (this.isMasterNode) {
				services.add(VirtualIndexService.class);
				services.add(MasterNodeService.class);
			}

		}

		return services;
	}

	@Override
	public List<Setting<?>> getSettings() {
		// Elasticsearch rejects node settings that no plugin declares, so any connector setting
		// read elsewhere must appear in this list for the node to start with it configured.
		return io.siren.federate.connector.settings.ConnectorSettings.getAll();
	}

	// Configure the connector thread pools
	@Override
	public List<ExecutorBuilder<?>> getExecutorBuilders(org.elasticsearch.common.settings.Settings settings) {
		// Only node clients get the four connector pools; other nodes return no builders, so code
		// that submits work to those pool names must run on a node client.
		if (this.isNodeClient) {
			return ExecutorSettings.executorBuilders(settings);
		}
		return Collections.emptyList();
	}

	@Override
	public List<ActionFilter> getActionFilters() {
		final List<ActionFilter> filters = new ArrayList<ActionFilter>();
		if (this.isNodeClient) {
			// Relies on createComponents having already stored the filter for this instance; if it
			// has not, Optional.get throws before requireNonNull is reached.
			filters.add(Objects.requireNonNull(this.connectorFilter.get()));
		}
		return filters;
	}

	@Override
	public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
		// Each entry maps a category and a name to the reader that rebuilds the object from a
		// stream. The name is written ahead of the object, so the sender and the receiver must
		// register the same name for each class.
		List<NamedWriteableRegistry.Entry> entries = new ArrayList<>();
		// The metadata custom and its diff share the name siren.connector.indices, the same name
		// used in getNamedXContent. Full cluster states are read with the constructor, and
		// incremental cluster state updates are read with readDiffFrom.
		entries.add(new NamedWriteableRegistry.Entry(MetaData.Custom.class, "siren.connector.indices", ConnectorIndicesMetaData::new));
		entries.add(
				new NamedWriteableRegistry.Entry(NamedDiff.class, "siren.connector.indices", ConnectorIndicesMetaData::readDiffFrom));
		// Registers ExtraFilterQuery as a QueryBuilder under connector_terms, so a request
		// carrying it can be deserialized on another node.
		entries.add(new NamedWriteableRegistry.Entry(QueryBuilder.class, "connector_terms", ExtraFilterQuery::new));
		// Aggregation result readers, one per name. Two result classes back the histograms:
		// BucketAggregationResult2 reads connector-histogram, while BucketAggregationResult reads
		// connector-date-histogram.
		entries.add(
				new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-histogram", BucketAggregationResult2::new));
		entries.add(new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-sterms",
				TermsAggregationResult::new));
		entries.add(new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-date-histogram",
				BucketAggregationResult::new));
		entries.add(new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-date-range", DateRangeResult::new));
		entries.add(
				new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-range", RangeAggregationResult::new));
		entries.add(new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-filters", FiltersResult::new));
		entries.add(new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-numeric-aggregation", MetricValue::new));
		entries.add(
				new NamedWriteableRegistry.Entry(InternalAggregation.class, "connector-cardinality-aggregation", AggregationResult::new));
		// Bucket kinds use reader instances rather than constructor references, one per bucket
		// name, under the connector's own Bucket category instead of an Elasticsearch type.
		entries.add(new NamedWriteableRegistry.Entry(Bucket.class, "connector-bucket",
				new io.siren.federate.connector.jdbc.aggregation.internal.bucket.BucketReader()));
		entries.add(new NamedWriteableRegistry.Entry(Bucket.class, "connector-daterange-bucket",
				new io.siren.federate.connector.jdbc.aggregation.internal.bucket.DateRangeBucketReader()));
		entries.add(new NamedWriteableRegistry.Entry(Bucket.class,
				"connector-date-histogram-range-bucket",
				new io.siren.federate.connector.jdbc.aggregation.internal.bucket.DateHistogramRangeBucketReader()));
		entries.add(new NamedWriteableRegistry.Entry(Bucket.class, "connector-filters-bucket",
				new io.siren.federate.connector.jdbc.aggregation.internal.bucket.FiltersBucketReader()));
		entries.add(new NamedWriteableRegistry.Entry(Bucket.class, "connector-range-bucket",
				new io.siren.federate.connector.jdbc.aggregation.internal.bucket.RangeBucketReader()));
		return entries;
	}

	// Returns additional ingestion processor types added by this plugin.
	@Override
	public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
		// Registers one processor type, json-ws. Each call builds a new Factory, but all of them
		// share the ProcessorServices created in the constructor.
		return Collections.singletonMap("json-ws", new JsonWebServiceProcessor.Factory(this.processorFactory));
	}

}
