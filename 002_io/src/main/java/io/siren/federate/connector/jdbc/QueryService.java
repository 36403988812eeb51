package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.IndexFieldCapabilitiesResponse;
import io.siren.federate.connector.action.common.describe.DescribeDatasourceResponse;
import io.siren.federate.connector.action.common.get.DatasourceRequest;
import io.siren.federate.connector.action.common.get.GetDatasourceRequestBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.action.datasource.preview.SchemaResponse;
import io.siren.federate.connector.action.datasource.run.QueryResponse;
import io.siren.federate.connector.action.fieldcaps.request.FieldCapsRequestConverter;
import io.siren.federate.connector.action.ingestion.common.IngestionDocumentResponse;
import io.siren.federate.connector.action.ingestion.get.GetIngestionAction;
import io.siren.federate.connector.action.ingestion.get.GetIngestionResponse;
import io.siren.federate.connector.action.query.DatasourceQueryRequest;
import io.siren.federate.connector.action.query.DatasourceQueryResponse;
import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.auth.AuthorizedClientProvider;
import io.siren.federate.connector.datasource.ConfigurationType;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceFactory;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.ingestion.IngestionService;
import io.siren.federate.connector.ingestion.IngestionSection;
import io.siren.federate.connector.ingestion.transform.TransformConfiguration;
import io.siren.federate.connector.provider.JdbcDriverLoader;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.tables.fetch.TableRequest;
import io.siren.federate.connector.tables.fetch.TableResponse;
import io.siren.federate.connector.virtualindex2.VirtualIndex;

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

/**
 * Service that handles queries on the datasource.
 */
public class QueryService extends AbstractLifecycleComponent {

    private static final Logger LOGGER = LogManager.getLogger(QueryService.class);

    private final boolean jdbcEnabled;

    private final DatasourceFactory datasourceService;

    private final IngestionService ingestionService;

    private final Client client;

    private final JdbcDriverLoader calciteProviderService;

    private final JdbcSearchService jdbcHandler;

    private final ElasticVirtualQueryHandler elasticHandler;

    private final Settings settings;

    /**
     * Creates the query service.
     * @param settings the settings.
     * @param clientService the client.
     * @param datasourceService the datasource service.
     * @param ingestionService the ingestion service.
     * @param calciteProviderService the calcite provider.
     * @param jdbcVirtualQueryHandler the handler for JDBC virtual queries.
     * @param elasticVirtualQueryHandler the handler for Elastic virtual queries.
     */
    @Inject
    public QueryService(Settings settings, AuthorizedClientProvider clientService, DatasourceFactory datasourceService,
                        IngestionService ingestionService, JdbcDriverLoader calciteProviderService,
                        JdbcSearchService jdbcVirtualQueryHandler,
                        ElasticVirtualQueryHandler elasticVirtualQueryHandler) {
        this.settings = settings;
        // The setting is read once, at construction. The checks below use this cached value.
        this.jdbcEnabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        this.client = clientService.getClient();
        this.datasourceService = datasourceService;
        this.ingestionService = ingestionService;
        this.calciteProviderService = calciteProviderService;
        this.jdbcHandler = jdbcVirtualQueryHandler;
        this.elasticHandler = elasticVirtualQueryHandler;
    }

    /**
     * Verifies the JDBC is enabled for the current node.
     */
    private void ensureJdbcEnabled() {
        if (!jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
    }

    /**
     * Retrieves an active datasource.
     * @param id the datasource identifier.
     * @param listener the result listener.
     */
    private void getDatasource(String id,
                               ActionListener<Datasource> listener) {
        GetDatasourceRequestBuilder<GetDatasourceResponse> builder =
                new GetDatasourceRequestBuilder<>(client, GetDatasourceAction.INSTANCE).setId(id);
        builder.execute(ActionListener.wrap(
            response -> {
                final GetDatasourceResponse getDatasourceResponse = (GetDatasourceResponse) response;
                if (!getDatasourceResponse.isFound()) {
                    listener.onResponse(null);
                } else {
                    listener.onResponse(datasourceService.create(getDatasourceResponse.getSource()));
                }
            },
            listener::onFailure
        ));
    }

    /**
     * Dispatch depends only on the configuration type. A null or unknown type throws. Inside a
     * wrapped callback that exception reaches the listener's onFailure; in search, count, scroll
     * and the mapping methods it reaches the caller directly.
     */
    @Nonnull
    private AbstractQueryExecutor handlerFor(ConfigurationType configurationType) {
        if (configurationType == null) {
            throw new ElasticsearchException("The configuration type is null.");
        }
        switch (configurationType) {
            case JDBC:
                return jdbcHandler;
            case ELASTIC:
                return elasticHandler;
            default:
                throw new ElasticsearchException("Unsupported configuration type: {}.", configurationType);
        }
    }

    /**
     * Describe the datasource by using the datasource identifier to retrieve the datasource information.
     * @param request the request.
     * @param listener the result listener.
     */
    public void describeDatasource(DatasourceRequest request,
                                   ActionListener<DescribeDatasourceResponse> listener) {
        // The enabled check runs before the lookup, so a disabled node never reads the datasource
        // record.
        ensureJdbcEnabled();

        final String id = request.getId();
        getDatasource(id, ActionListener.wrap(
                datasource -> {
                    Datasource decryptedDatasource = (Datasource) datasource;
                    // An unknown id is answered as a normal response with both flags false, not as
                    // a failure.
                    if (decryptedDatasource == null) {
                        listener.onResponse(new DescribeDatasourceResponse(id, false, false));
                    } else {
                        handlerFor(decryptedDatasource.getConfiguration().getConfigurationType())
                                .executeQuery(decryptedDatasource, listener);
                    }

                },
                listener::onFailure
        ));
    }

    /**
     * Executes a query to the datasource by using the datasource identifier to retrieve the datasource.
     * @param request the request.
     * @param listener the result listener.
     */
    public void executeDatasourceRequest(DatasourceQueryRequest request,
                                         ActionListener<DatasourceQueryResponse> listener) {
        ensureJdbcEnabled();
        getDatasource(request.getDatasourceId(), ActionListener.wrap(
                datasource -> {
                    Datasource decryptedDatasource = (Datasource) datasource;
                    if (decryptedDatasource == null) {
                        // The not-found response echoes the request's query, row limit and text
                        // size, with null results.
                        listener.onResponse(
                                new DatasourceQueryResponse(request.getDatasourceId(), false, request.getQuery(), request.getRowLimit(), request.getMaxTextSize(), null));
                    } else {
                        handlerFor(decryptedDatasource.getConfiguration().getConfigurationType())
                                .executeCount(request, decryptedDatasource, listener);
                    }
                },
                listener::onFailure
        ));
    }

    /**
     * Executes a query to the datasource by using the datasource identifier to retrieve the datasource.
     * @param request the request.
     * @param listener the result listener.
     */
    public void executeFetch(TableRequest request,
                             ActionListener<TableResponse> listener) {
        ensureJdbcEnabled();
        getDatasource(request.getDatasourceId(), ActionListener.wrap(
                datasource -> {
                    Datasource decryptedDatasource = (Datasource) datasource;
                    if (decryptedDatasource == null) {
                        // An unknown id produces a normal response marked not found, with no table
                        // data.
                        listener.onResponse(new TableResponse(request.getDatasourceId(), false, null));
                    } else {
                        handlerFor(decryptedDatasource.getConfiguration().getConfigurationType())
                                .executeAggregation(request, decryptedDatasource, listener);
                    }
                },
                listener::onFailure
        ));
    }

    // ============
    // Ingestion
    // ============


    /**
     * Handles the ingestion response.
     *
     * @param getIngestionResponse the ingestion response.
     * @param listener             the result listener.
     */
    private void handleIngestionResponse(IngestionDocumentResponse getIngestionResponse,
                                         ActionListener<IngestionSection> listener) {
        // A missing ingestion document is reported as null, in the same way getDatasource reports
        // a missing datasource.
        if (!getIngestionResponse.isFound()) {
            listener.onResponse(null);
        } else {
            listener.onResponse(ingestionService.fromDocument(getIngestionResponse.getSource()));
        }
    }

    /**
     * Retrieves an ingestion configuration.
     *
     * @param id       the ingestion identifier.
     * @param listener the result listener.
     */
    private void getIngestion(String id,
                              ActionListener<IngestionSection> listener) {
        GetDatasourceRequestBuilder<GetIngestionResponse> builder =
                new GetDatasourceRequestBuilder<>(client, GetIngestionAction.INSTANCE);
        builder.setId(id);
        builder.execute(ActionListener.wrap(
                response -> {
                    handleIngestionResponse((GetIngestionResponse) response, listener);
                },
                listener::onFailure
        ));
    }

    /**
     * Reads the ingestion data by using the datasource query.
     *
     * @param ingestionProperties  the ingestion properties.
     * @param mustacheContext      the context to apply to the mustache.
     * @param listener             the result listener.
     */
    public void readIngestionData(IngestionProperties ingestionProperties,
                                  Map<String, Object> mustacheContext,
                                  ActionListener<ResultSetProcessor> listener) {
        // A positive batch size is used as the fetch size. A null, zero or negative value falls
        // back to the FETCH_SIZE setting. For example, 500 gives 500, and 0 gives the configured
        // default.
        Integer batchSize = ingestionProperties.getBatchSize();
        int fetchSize = (batchSize == null || batchSize <= 0) ? ConnectorSettings.fetchSizeSetting.get(settings) : batchSize;
        String ingestionQuery = ingestionProperties.getQuery();
        getDatasource(ingestionProperties.getDatasource(),
                ActionListener.wrap(
                        datasource -> {
                            Datasource decryptedDatasource = (Datasource) datasource;
                            // Unlike the describe methods, a missing datasource is a failure here,
                            // because the listener needs a ResultSetProcessor.
                            if (decryptedDatasource == null) {
                                listener.onFailure(new ElasticsearchException("Datasource not found: {}.", ingestionProperties.getDatasource()));
                            } else {
                                handlerFor(decryptedDatasource.getConfiguration().getConfigurationType()).
                                        executeRequest(ingestionQuery, fetchSize, mustacheContext, decryptedDatasource, listener);
                            }
                        },
                        exception ->  listener.onFailure(
                                new ElasticsearchException("Could not read the datasource record [{}].",
                                        exception, ingestionProperties.getDatasource())
                                        )
                ));
    }

    /**
     * Describe the ingestion configuration by using the ingestion id to retrieve the ingestion information.
     *
     * @param request the request.
     * @param listener the result listener.
     */
    public void describeIngestion(DatasourceRequest request,
                                  ActionListener<DescribeDatasourceResponse> listener) {
        ensureJdbcEnabled();
        final String id = request.getId();
        getIngestion(id, ActionListener.wrap(
                ingestion -> {
                    IngestionSection decryptedIngestion = (IngestionSection) ingestion;
                    // A missing ingestion is a normal not-found response. A missing datasource
                    // referenced by an existing ingestion is a failure instead.
                    if (decryptedIngestion == null) {
                        listener.onResponse(new DescribeDatasourceResponse(id, false, false));
                    } else {
                        String dataSourceId = decryptedIngestion.getProperties().getDatasource();
                        getDatasource(dataSourceId, ActionListener.wrap(
                                datasource -> {
                                    Datasource decryptedDatasource = (Datasource) datasource;
                                    if (decryptedDatasource == null) {
                                        // Throwing inside the wrapped callback sends this
                                        // exception to listener.onFailure.
                                        throw new ElasticsearchException("Datasource not found: {}.", decryptedIngestion.getProperties().getDatasource());
                                    } else {
                                        handlerFor(decryptedDatasource.getConfiguration().getConfigurationType())
                                                .executeIngestion(decryptedDatasource, decryptedIngestion, listener);
                                    }
                                },
                                listener::onFailure
                        ));
                    }
                },
                listener::onFailure
        ));
    }


    // ============
    // RunRequest
    // ============

    /**
     * Executes the run request on the datasource by using the datasource identifier to retrieve the datasource.
     * @param datasourceId the datasource identifier.
     * @param query the query.
     * @param listener the result listener.
     */
    public void queryDatasource(final String datasourceId,
                                final String query,
                                final ActionListener<QueryResponse> listener) {

        // An exception thrown by handlerFor inside onResponse is caught by the wrap in
        // getDatasource. It then reaches this listener's onFailure and is reported as "Could not
        // read the datasource record".
        getDatasource(datasourceId, new ActionListener<Datasource>() {
            @Override
            public void onResponse(Datasource datasource) {
                if (datasource == null) {
                    listener.onResponse(new QueryResponse(datasourceId, false, null));
                } else {
                    // The fetch size is 1 and there is no mustache context, because only the first
                    // row is inspected.
                    handlerFor(datasource.getConfiguration().getConfigurationType())
                            .executeRequest(query, 1, null, datasource,
                                    new ActionListener<ResultSetProcessor>() {
                                        @Override
                                        public void onResponse(ResultSetProcessor resultSetProcessor) {
                                            List<TransformConfiguration> transforms;
                                            try {
                                                // Transforms are read only after next() confirms at
                                                // least one row. A query that returns no rows is
                                                // answered with an empty list, not with a failure.
                                                if (resultSetProcessor.getResultSet().next()) {
                                                    transforms = resultSetProcessor.getTransforms();
                                                } else {
                                                    transforms = Collections.emptyList();
                                                }
                                            }
                                            catch (SQLException e) {
                                                listener.onFailure(new ElasticsearchException("Could not read the result set from the datasource query [{}].", e, query));
                                                // The return stops a second listener call after the
                                                // failure has been reported.
                                                return;
                                            }
                                            listener.onResponse(new QueryResponse(datasourceId, true, transforms));
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            listener.onFailure(
                                                    new ElasticsearchException("Could not execute the datasource query.", e)
                                            );
                                        }
                                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(
                        new ElasticsearchException("Could not read the datasource record [{}].", e, datasourceId)
                );
            }
        });
    }


    // ============
    // Preview schema request
    // ============

    /**
     * Preview the query result on the datasource by using the datasource identifier to retrieve the datasource.
     * @param datasourceId the datasource identifier.
     * @param query the query.
     * @param rowLimit the maximum number of rows to process.
     * @param maxTextSize the maximum size for a text field.
     * @param listener the result listener.
     */
    public void sampleDatasourceQuery(final String datasourceId,
                                      final String query,
                                      final int rowLimit,
                                      final int maxTextSize,
                                      final ActionListener<SchemaResponse> listener) {

        getDatasource(datasourceId, new ActionListener<Datasource>() {
            @Override
            public void onResponse(Datasource datasource) {
                if (datasource == null) {
                    listener.onResponse(SchemaResponse.notFound(datasourceId));
                } else {
                    // The fetch size is 1 here even though up to rowLimit rows are read; the
                    // number of rows returned is bounded by rowLimit.
                    handlerFor(datasource.getConfiguration().getConfigurationType())
                            .executeRequest(query, 1, null, datasource,
                                    new ActionListener<ResultSetProcessor>() {
                                        @Override
                                        public void onResponse(ResultSetProcessor resultSetProcessor) {
                                            final Map<String, String> types;
                                            final List<Map<String, Object>> results;
                                            try {
                                                // A LinkedHashMap keeps the column types in the
                                                // order readTypes adds them.
                                                types = resultSetProcessor.readTypes(new LinkedHashMap<String, String>());
                                                // Records are capped at rowLimit rows, and text
                                                // values are capped by maxTextSize.
                                                results = resultSetProcessor.readRecords(rowLimit, maxTextSize, new ArrayList<Map<String, Object>>());
                                            }
                                            catch (SQLException e) {
                                                // Any SQLException from either read fails the whole
                                                // preview, and the return stops a second response.
                                                listener.onFailure(new ElasticsearchException("Could not read the result set from the datasource query [{}].", e, query));
                                                return;
                                            }
                                            listener.onResponse(SchemaResponse.create(datasourceId, types, results));
                                        }

                                        @Override
                                        public void onFailure(Exception e) {
                                            listener.onFailure(new ElasticsearchException("Could not execute the datasource query.", e));
                                        }
                                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(
                        new ElasticsearchException("Could not read the datasource record [{}].", e, datasourceId)
                );
            }
        });
    }


    // ============
    // RUN SEARCH QUERIES
    // ============

    /**
     * Executes a search on the datasource.
     * @param request the search request.
     * @param targetDatasource the datasource that the search is targeted on.
     * @param index the target index.
     * @param listener the result listener.
     * @param task the task.
     */
    public void search(VirtualSearchRequest request,
                                                Datasource targetDatasource,
                                                VirtualIndex index,
                                                ActionListener<SearchConnectorResponse> listener,
                                                @Nullable CancellableTask task) {
        // There is no enabled check and no lookup here. The caller supplies the datasource, and a
        // bad configuration type throws on the caller's thread.
        handlerFor(targetDatasource.getConfiguration().getConfigurationType())
                .executeSearchTask(request, targetDatasource, index, listener, task);
    }

    /**
     * Executes a count query on the datasource.
     * @param request the search request.
     * @param targetDatasource the datasource that the search is targeted on.
     * @param index the target index.
     * @param listener the result listener.
     * @param task the task.
     */
    public void count(VirtualSearchRequest request,
                      Datasource targetDatasource,
                      VirtualIndex index,
                      ActionListener<SearchConnectorResponse> listener,
                      @Nullable CancellableTask task) {
        handlerFor(targetDatasource.getConfiguration().getConfigurationType())
                .executeSearchAsync(request, targetDatasource, index, listener, task);
    }


    // ============
    // SCROLL SEARCH
    // ============

    /**
     * Executes a scroll query.
     * @param request the scroll request.
     * @param targetDatasource the target datasource.
     * @param virtualIndexName the virtual index name.
     * @param listener the result listener.
     * @param task the task.
     */
    public void scroll(SearchScrollRequest request,
                       Datasource targetDatasource,
                       String virtualIndexName,
                       ActionListener<SearchResponse> listener,
                       @Nullable CancellableTask task) {
        handlerFor(targetDatasource.getConfiguration().getConfigurationType())
                .executeScrollSearch(request, targetDatasource, virtualIndexName, listener, task);
    }

    /**
     * Clearing a scroll is dispatched to the same handler type that served the scroll.
     */
    public void clearScroll(ClearScrollRequest request,
                            Datasource targetDatasource,
                            ActionListener<ClearScrollResponse> listener) {
        handlerFor(targetDatasource.getConfiguration().getConfigurationType())
                .executeClearScroll(request, targetDatasource, listener);
    }


    /**
     * Gets the datasource mappings matching the virtual index.
     * @param encryptedDatasource the encrypted datasource.
     * @param index the virtual index.
     * @param listener the mappings response.
     */
    public void getMappings(Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetMappingsResponse> listener) {
        // The datasource is passed through to the handler unchanged.
        handlerFor(encryptedDatasource.getConfiguration().getConfigurationType())
                .getMappings2(encryptedDatasource, index, listener);
    }

    public void getFieldMappings(IndicesOptions indicesOptions,
                                 String[] fields,
                                 Datasource encryptedDatasource,
                                 VirtualIndex index,
                                 ActionListener<GetFieldMappingsResponse> listener) {
        handlerFor(encryptedDatasource.getConfiguration().getConfigurationType())
                .getFieldMappings2(indicesOptions, fields, encryptedDatasource, index, listener);
    }

    /**
     * Executes a field caps request on the datasource.
     * @param request the field caps request.
     * @param encryptedDatasource the encrypted datasource.
     * @param index the virtual index.
     * @param listener the field caps response listener.
     */
    public void executeIndexRequest(FieldCapsRequestConverter request,
                                    Datasource encryptedDatasource,
                                    VirtualIndex index,
                                    ActionListener<IndexFieldCapabilitiesResponse> listener) {
        handlerFor(encryptedDatasource.getConfiguration().getConfigurationType())
                .executeDescribe(request, encryptedDatasource, index, listener);
    }

    /**
     * Resolve the index names for the datasource targeted by the virtual index.
     * @param encryptedDatasource the encrypted datasource.
     * @param virtualIndex the virtual index.
     * @param listener the index name responses listener.
     */
    public void resolveIndexName(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        handlerFor(encryptedDatasource.getConfiguration().getConfigurationType())
                .getIndexNames(encryptedDatasource, virtualIndex, listener);
    }


    @Override
    protected void doStart() {
        LOGGER.info("Starting connector query service");
        try {
            // Loading the Calcite driver class registers it with DriverManager as a JDBC driver.
            // If the class is missing, the error is logged and startup continues.
            Class.forName("org.apache.calcite.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            LOGGER.error("Could not load Calcite JDBC driver.");
            e.printStackTrace();
        }
    }

    @Override
    protected void doStop() {
        LOGGER.info("Stopping connector query service");
        // The driver loader is released on stop. doClose does nothing, so stop is the only point
        // where it is closed.
        calciteProviderService.close();
    }

    @Override
    protected void doClose() {

    }



}
