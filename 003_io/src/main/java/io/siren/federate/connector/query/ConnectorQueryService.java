/*
 * Routes connector operations to a handler chosen by datasource type: connection checks, table
 * listing and description, ingestion queries and status, query previews, transform suggestions,
 * and virtual-index search, scroll and mapping calls. Methods that start from an id first fetch
 * the stored datasource record through an internal get action and decrypt it, then pick the JDBC
 * or Elastic handler from its configuration type. Methods that receive an already resolved
 * Datasource skip that lookup and dispatch at once. All results travel through ActionListener
 * callbacks. Starting the component loads the Calcite JDBC driver class, and stopping it closes
 * the Calcite provider service.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.transport.VirtualFieldCapabilitiesResponse;
import io.siren.federate.connector.actions.get.GetConfigRequest;
import io.siren.federate.connector.actions.get.RequestBuilder;
import io.siren.federate.connector.actions.common.status.StatusResponse;
import io.siren.federate.connector.actions.datasource.internalget.DatasourceGetAction;
import io.siren.federate.connector.internalget.DatasourceGetResponse;
import io.siren.federate.connector.action.request.sample.SampleResponse;
import io.siren.federate.connector.action.request.suggest.SuggestTransformResponse;
import io.siren.federate.connector.ingestion.get.GetIngestionResponse;
import io.siren.federate.connector.ingestion.internalget.IngestionGetAction;
import io.siren.federate.connector.ingestion.internalget.IngestionGetResponse;
import io.siren.federate.connector.actions.mapping.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.actions.metadata.MetadataRequest;
import io.siren.federate.connector.actions.metadata.MetadataResponse;
import io.siren.federate.connector.actions.search.ConnectorSearchRequest;
import io.siren.federate.connector.actions.search.ConnectorSearchResponse;
import io.siren.federate.connector.catalog.tables.ListTablesRequest;
import io.siren.federate.connector.catalog.tables.ListTablesResponse;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.datasource.DatasourceType;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.ingestion.DecryptedIngestion;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.ingestion.transform.IngestionTransform;
import io.siren.federate.connector.provider.CalciteProviderService;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.tasks.CancellableTask;

public class ConnectorQueryService extends AbstractLifecycleComponent {

	private static final Logger logger = LogManager.getLogger(ConnectorQueryService.class);

	public static final String DATASOURCE_INDEX = "_siren_datasource";

	/**
	 * Read once in the constructor from ConnectorSettings.ENABLED; since the field is final, later
	 * setting changes are not seen by this instance.
	 */
	private final boolean enabled;
	private final DatasourceService datasourceService;
	private final IngestionService ingestionService;
	private final Client client;
	private final CalciteProviderService calciteProviderService;
	private final JdbcVirtualQueryHandler jdbcQueryHandler;
	private final ElasticVirtualQueryHandler elasticQueryHandler;
	private final Settings settings;

	/**
	 * The Client is taken from the AuthenticatedClient once here, and every internal datasource
	 * and ingestion get action built below runs through it.
	 */
	@Inject
	public ConnectorQueryService(Settings settings, AuthenticatedClient clientService,
		DatasourceService datasourceService, IngestionService ingestionService,
		CalciteProviderService calciteProviderService, JdbcVirtualQueryHandler jdbcVirtualQueryHandler,
		ElasticVirtualQueryHandler elasticVirtualQueryHandler) {

		this.settings = settings;
		this.enabled = ConnectorSettings.ENABLED.get(settings);
		this.client = clientService.getClient();
		this.datasourceService = datasourceService;
		this.ingestionService = ingestionService;
		this.calciteProviderService = calciteProviderService;
		this.jdbcQueryHandler = jdbcVirtualQueryHandler;
		this.elasticQueryHandler = elasticVirtualQueryHandler;
	}

	/**
	 * Only checkConnection, describeTable, listTables and getIngestionStatus call this, and they
	 * call it before any lookup, so a disabled node throws to the caller synchronously instead of
	 * reporting through the listener.
	 */
	private void checkEnabled() {
		if (!enabled) {
			throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
		}
	}

	/**
	 * Hands null to the listener when the record is not found rather than failing, so every caller
	 * must handle null; lookup errors pass to onFailure unchanged. Because ActionListener.wrap
	 * catches exceptions thrown in its response lambda, an exception from decrypt also ends in
	 * listener.onFailure.
	 */
	private void getDecryptedDatasource(String id, Long version, ActionListener<Datasource> listener) {
		RequestBuilder<DatasourceGetResponse> builder = DatasourceGetAction.INSTANCE.newRequestBuilder(client);
		builder.setId(id);
		builder.setVersion(version);
		builder.execute(ActionListener.wrap(response -> {
			if (!response.isFound()) {
				listener.onResponse(null);
			} else {
				listener.onResponse(datasourceService.decrypt(response.getSource()));
			}
		}, listener::onFailure));
	}

	/**
	 * Maps JDBC to the JDBC handler and ELASTIC to the Elastic handler; a null or any other type
	 * throws. When called inside a wrapped callback, the throw becomes a listener failure; when
	 * called directly, as in search or scroll, it reaches the caller.
	 */
	@Nonnull
	private AbstractRequestHandler handlerFor(DatasourceType configurationType) {
		if (configurationType == null) {
			throw new ElasticsearchException("The configuration type is null.");
		}
		switch (configurationType) {
			case JDBC:
				return jdbcQueryHandler;
			case ELASTIC:
				return elasticQueryHandler;
			default:
				throw new ElasticsearchException("Unsupported configuration type: {}.", configurationType);
		}
	}

	/**
	 * A missing datasource is reported as a normal StatusResponse carrying the requested id and
	 * version with both flags false, not as a failure.
	 */
	public void checkConnection(GetConfigRequest request, ActionListener<StatusResponse> listener) {
		checkEnabled();
		final String id = request.getId();
		final Long version = request.getVersion();
		getDecryptedDatasource(id, version, ActionListener.wrap(datasource -> {
			if (datasource == null) {
				listener.onResponse(new StatusResponse(id, version, false, false));
				return;
			}
			handlerFor(datasource.getConfiguration().getType()).checkConnection(datasource, listener);
		}, listener::onFailure));
	}

	public void describeTable(MetadataRequest request, ActionListener<MetadataResponse> listener) {
		checkEnabled();
		// No version is passed, unlike checkConnection. A missing record gives a MetadataResponse
		// that echoes the request's table, columns and filter with false and a null last argument.
		getDecryptedDatasource(request.getDatasourceId(), null, ActionListener.wrap(datasource -> {
			if (datasource == null) {
				listener.onResponse(new MetadataResponse(request.getDatasourceId(), false, request.getTableName(),
					request.getColumns(), request.getFilter(), null));
				return;
			}
			handlerFor(datasource.getConfiguration().getType()).describeTable(request, datasource, listener);
		}, listener::onFailure));
	}

	public void listTables(ListTablesRequest request, ActionListener<ListTablesResponse> listener) {
		checkEnabled();
		// Same lookup-then-dispatch pattern as describeTable; a missing record yields a
		// ListTablesResponse with false and null.
		getDecryptedDatasource(request.getDatasourceId(), null, ActionListener.wrap(datasource -> {
			if (datasource == null) {
				listener.onResponse(new ListTablesResponse(request.getDatasourceId(), false, null));
				return;
			}
			handlerFor(datasource.getConfiguration().getType()).listTables(request, datasource, listener);
		}, listener::onFailure));
	}

	/**
	 * Mirrors the datasource lookup: a not-found ingestion becomes a null response, which
	 * getIngestionStatus checks before going on.
	 */
	private void toDecryptedIngestion(GetIngestionResponse response, ActionListener<DecryptedIngestion> listener) {
		if (!response.isFound()) {
			listener.onResponse(null);
		} else {
			listener.onResponse(ingestionService.decrypt(response.getSource()));
		}
	}

	private void getIngestion(String id, Long version, ActionListener<DecryptedIngestion> listener) {
		RequestBuilder<IngestionGetResponse> requestBuilder = IngestionGetAction.INSTANCE.newRequestBuilder(client);
		requestBuilder.setId(id);
		requestBuilder.setVersion(version);
		requestBuilder.execute(
			ActionListener.wrap(getIngestionResponse -> toDecryptedIngestion(getIngestionResponse, listener),
				listener::onFailure));
	}

	/**
	 * Unlike the methods above, this does not call checkEnabled, and a missing datasource is a
	 * failure rather than a not-found response.
	 */
	public void runIngestionQuery(IngestionProperties ingestionProperties, Map<String, Object> mustacheObject,
		ActionListener<ResultSetProcessor> resultSetProcessorActionListener) {
		final Integer batchSize = ingestionProperties.getBatchSize();
		// A positive batch size wins, otherwise the node's fetch size setting is used: batchSize
		// 500 gives 500, while null, 0 or -1 fall back to ConnectorSettings.FETCH_SIZE.
		final int fetchSize = batchSize != null && batchSize > 0 ? batchSize : (int) ConnectorSettings.FETCH_SIZE.get(
			settings);
		final String query = ingestionProperties.getQuery();
		getDecryptedDatasource(ingestionProperties.getDatasourceId(), null, ActionListener.wrap(datasource -> {
			if (datasource == null) {
				resultSetProcessorActionListener.onFailure(
					new ElasticsearchException("Datasource not found: {}.", ingestionProperties.getDatasourceId()));
			} else {
				handlerFor(datasource.getConfiguration().getType()).runQuery(query, fetchSize, mustacheObject,
					datasource, resultSetProcessorActionListener);
			}
		}, exception -> resultSetProcessorActionListener.onFailure(
			new ElasticsearchException("Could not read the datasource record [{}].", exception,
				ingestionProperties.getDatasourceId()))));
	}

	/**
	 * Chains two lookups: the ingestion record first, then the datasource named in its properties;
	 * both use the outer listener for failures.
	 */
	public void getIngestionStatus(GetConfigRequest request, ActionListener<StatusResponse> listener) {
		checkEnabled();
		final String id = request.getId();
		final Long version = request.getVersion();

		getIngestion(id, version, ActionListener.wrap(decryptedIngestion -> {
			// A missing ingestion yields a StatusResponse with both flags false, as in
			// checkConnection.
			if (decryptedIngestion == null) {
				listener.onResponse(new StatusResponse(id, version, false, false));
				return;
			}

			getDecryptedDatasource(decryptedIngestion.getProperties().getDatasourceId(), null,
				ActionListener.wrap(datasource -> {
					// This throw sits inside a wrapped callback, so it reaches listener.onFailure;
					// a missing datasource is thus a failure, while a missing ingestion is a
					// normal response.
					if (datasource == null) {
						throw new ElasticsearchException("Datasource not found: {}.",
							decryptedIngestion.getProperties().getDatasourceId());
					}

					handlerFor(datasource.getConfiguration().getType()).checkIngestionStatus(datasource,
						decryptedIngestion, listener);
				}, listener::onFailure));
		}, listener::onFailure));
	}

	/**
	 * Unlike the wrapped callbacks elsewhere, these are plain anonymous listeners, so an exception
	 * thrown inside onResponse, such as from handlerFor, is not turned into a listener failure by
	 * this code.
	 */
	public void queryTransforms(final String datasourceId, final Long version, final String query,
		ActionListener<SuggestTransformResponse> listener) {
		getDecryptedDatasource(datasourceId, version, new ActionListener<Datasource>() {

			@Override
			public void onResponse(Datasource decryptedDatasource) {
				if (decryptedDatasource == null) {
					listener.onResponse(new SuggestTransformResponse(datasourceId, version, false, null));
					return;
				}
				// Runs the query with fetch size 1 and no mustache values.
				handlerFor(decryptedDatasource.getConfiguration().getType()).runQuery(query, 1, null,
					decryptedDatasource, new ActionListener<ResultSetProcessor>() {

						@Override
						public void onResponse(ResultSetProcessor resultSetProcessor) {
							final List<IngestionTransform> transforms;
							try {
								// Moves the cursor once; getTransforms is called only when a first
								// row exists, and an empty result gives an empty list. In both
								// cases the response passes true where the not-found case passes
								// false.
								transforms = resultSetProcessor.getResultSet()
									.next() ? resultSetProcessor.getTransforms() : Collections.emptyList();
							} catch (SQLException e) {
								listener.onFailure(
									new ElasticsearchException("Could not read the result set from the datasource query [{}].", e,
										query));
								return;
							}
							listener.onResponse(new SuggestTransformResponse(datasourceId, version, true, transforms));
						}

						@Override
						public void onFailure(Exception e) {
							// Execution failures are wrapped in a generic message; the query text
							// is not included here, unlike the read-error path above.
							listener.onFailure(new ElasticsearchException("Could not execute the datasource query.", e));
						}
					});
			}

			@Override
			public void onFailure(Exception e) {
				listener.onFailure(new ElasticsearchException("Could not read the datasource record [{}].", e, datasourceId));
			}

		});
	}

	/**
	 * Follows the same lookup and run pattern as queryTransforms, with a not-found datasource
	 * reported through SampleResponse.notFound.
	 */
	public void queryPreview(final String datasourceId, final Long version, final String query,
		final int rowLimit, final int maxTextSize, ActionListener<SampleResponse> listener) {
		getDecryptedDatasource(datasourceId, version, new ActionListener<Datasource>() {

			@Override
			public void onResponse(Datasource decryptedDatasource) {
				if (decryptedDatasource == null) {
					listener.onResponse(SampleResponse.notFound(datasourceId, version));
					return;
				}
				handlerFor(decryptedDatasource.getConfiguration().getType()).runQuery(query, 1, null,
					decryptedDatasource, new ActionListener<ResultSetProcessor>() {

						@Override
						public void onResponse(ResultSetProcessor resultSetProcessor) {
							final Map<String, String> types;
							final List<Map<String, Object>> results;
							try {
								// Column types are read before any rows. The LinkedHashMap keeps
								// insertion order, so the types come back in the order readTypes
								// adds them.
								types = resultSetProcessor.readTypes(new LinkedHashMap<>());
								// Rows are read into a fresh list, bounded by rowLimit and
								// maxTextSize as readRows applies them.
								results = resultSetProcessor.readRows(rowLimit, maxTextSize, new ArrayList<>());
							} catch (SQLException e) {
								listener.onFailure(
									new ElasticsearchException("Could not read the result set from the datasource query [{}].", e,
										query));
								return;
							}
							listener.onResponse(SampleResponse.found(datasourceId, version, types, results));
						}

						@Override
						public void onFailure(Exception e) {
							listener.onFailure(new ElasticsearchException("Could not execute the datasource query.", e));
						}
					});
			}

			@Override
			public void onFailure(Exception e) {
				listener.onFailure(new ElasticsearchException("Could not read the datasource record [{}].", e, datasourceId));
			}

		});
	}

	/**
	 * These virtual-index calls get a resolved Datasource and do no lookup or enabled check;
	 * target and its configuration must be non-null, and a handlerFor error throws to the caller,
	 * not the listener.
	 */
	public void search(ConnectorSearchRequest connectorRequest, Datasource target, VirtualIndex index,
		ActionListener<ConnectorSearchResponse> listener, @Nullable CancellableTask task) {
		handlerFor(target.getConfiguration().getType()).search(connectorRequest, target, index, listener, task);
	}

	public void aggregate(ConnectorSearchRequest connectorRequest, Datasource target, VirtualIndex index,
		ActionListener<ConnectorSearchResponse> listener, @Nullable CancellableTask cancellableTask) {
		handlerFor(target.getConfiguration().getType()).aggregate(connectorRequest, target, index, listener,
			cancellableTask);
	}

	/**
	 * The effective target index name is passed through as given; the handler decides how to use
	 * it.
	 */
	public void scroll(SearchScrollRequest scrollRequest, Datasource target, String effectiveTargetIndex,
		ActionListener<SearchResponse> listener, @Nullable CancellableTask cancellableTask) {
		handlerFor(target.getConfiguration().getType()).scroll(scrollRequest, target, effectiveTargetIndex, listener,
			cancellableTask);
	}

	public void clearScroll(ClearScrollRequest clearScrollRequest, Datasource target,
		ActionListener<ClearScrollResponse> listener) {
		handlerFor(target.getConfiguration().getType()).clearScroll(clearScrollRequest, target, listener);
	}

	public void getMappings(String[] types, Datasource datasource, VirtualIndex index,
		ActionListener<GetMappingsResponse> getMappingsResponseActionListener) {
		handlerFor(datasource.getConfiguration().getType()).getMappings(types, datasource, index,
			getMappingsResponseActionListener);
	}

	public void getFieldMappings(IndicesOptions indicesOptions, String[] types, String[] fields,
		Datasource datasource, VirtualIndex index, ActionListener<GetFieldMappingsResponse> listener) {
		handlerFor(datasource.getConfiguration().getType()).getFieldMappings(indicesOptions, types, fields, datasource,
			index, listener);
	}

	public void bulkWrite(FieldCapsRequest fieldCapsRequest, Datasource datasource, VirtualIndex index,
		ActionListener<VirtualFieldCapabilitiesResponse> listener) {
		handlerFor(datasource.getConfiguration().getType()).bulkWrite(fieldCapsRequest, datasource, index, listener);
	}

	/**
	 * Dispatches like the methods above; the resolved name reaches the caller only through the
	 * listener.
	 */
	public void resolveIndexName(Datasource datasource, VirtualIndex index, ActionListener<String> listener) {
		handlerFor(datasource.getConfiguration().getType()).resolveIndexName(datasource, index, listener);
	}

	/**
	 * Loading org.apache.calcite.jdbc.Driver runs its static initializer, which under the JDBC
	 * driver convention registers it with DriverManager. A missing class is logged and its stack
	 * trace printed, but startup carries on.
	 */
	@Override
	protected void doStart() {
		logger.info("Starting connector query service");
		try {
			// Make sure that the Calcite driver is registered.
			Class.forName("org.apache.calcite.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			logger.error("Could not load Calcite JDBC driver.");
			e.printStackTrace();
		}
	}

	@Override
	protected void doStop() {
		// Closes the Calcite provider service on stop; doClose below has nothing further to
		// release.
		logger.info("Stopping connector query service");
		calciteProviderService.close();
	}

	@Override
	protected void doClose() {
	}

}
