/*
 * Looks up datasource and ingestion config documents through the client, renders an ingestion's
 * SQL as a mustache template, and runs it over JDBC on the federate.connector.query thread pool.
 * runIngestion, sampleIngestion and suggestTransforms fetch and decrypt the datasource, then go
 * through runQuery to executeDatasourceQuery. validateIngestion first fetches the ingestion and
 * then its datasource before running the query. Results reach a listener as a ResultSetProcessor
 * while the connection, statement and result set are still open, so each listener reads what it
 * needs before returning. A missing document reaches the inner listeners as null, which each
 * public method turns into its own not-found answer or failure.
 */
package io.siren.federate.connector.ingestion;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetAction;
import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.datasource.internalget.DatasourceGetAction;
import io.siren.federate.connector.action.datasource.internalget.DatasourceGetResponse;
import io.siren.federate.connector.action.ingestion.get.IngestionGetResponse;
import io.siren.federate.connector.action.ingestion.internalget.InternalGetIngestionAction;
import io.siren.federate.connector.action.ingestion.internalget.InternalGetIngestionResponse;
import io.siren.federate.connector.action.ingestion.sample.SampleResponse;
import io.siren.federate.connector.suggest.SuggestTransformResponse;
import io.siren.federate.connector.client.AuthClient;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.datasource.DataSourceStore;
import io.siren.federate.connector.ingestion.transform.TransformConfiguration;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.jdbc2.ResultSetProcessor;
import io.siren.federate.connector.jdbc.StatementFactory;
import io.siren.federate.connector.provider.SettingsAwareProvider;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.calcite.sql.SqlDialect;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Service for executing ingestion queries against a datasource and returning a processor for the result set.
 */
public class IngestionQueryRunner {

    /**
     * Read once from the node settings at construction. Only validateIngestion checks it.
     */
    private final boolean jdbcEnabled;
    private static final Logger logger = LogManager.getLogger(IngestionQueryRunner.class);
    private final Settings settings;
    private final ClusterService clusterService;
    private final SettingsAwareProvider calciteProvider;
    private final DataSourceStore datasourceService;
    /**
     * Used only to decrypt ingestion documents after they are read.
     */
    private final IngestionManager ingestionService;
    private final ThreadPool threadPool;
    private final Client client;
    /**
     * One factory is shared by all template renders.
     */
    private final DefaultMustacheFactory mustacheFactory;

    @Inject
    public IngestionQueryRunner(Settings settings,
                                AuthClient clientService,
                                ClusterService clusterService,
                                SettingsAwareProvider calciteProviderService,
                                DataSourceStore datasourceService,
                                IngestionManager ingestionService,
                                ThreadPool threadPool) {
        super();
        this.settings = settings;
        this.jdbcEnabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);
        this.clusterService = clusterService;
        this.calciteProvider = calciteProviderService;
        this.datasourceService = datasourceService;
        this.ingestionService = ingestionService;
        this.threadPool = threadPool;

        // All config lookups go through this client taken from the AuthClient.
        this.client = clientService.getClient();
        this.mustacheFactory = new DefaultMustacheFactory();
    }

    private void checkJdbcEnabled() {
        if (!jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
    }

    public void runIngestion(IngestionProperties ingestionProperties,
                             Map<String, Object> params,
                             ActionListener<ResultSetProcessor> listener) {
        // Fetch size
        Integer batchSize = ingestionProperties.getBatchSize();
        // E.g. a batch size of 500 gives 500, while null, 0 or -5 fall back to the node's fetch
        // size setting.
        int fetchSize = (batchSize != null && batchSize > 0) ? batchSize : ConnectorSettings.fetchSizeSetting.get(settings);

        // Get datasource
        String ingestionQuery = ingestionProperties.getQuery();
        // wrap sends any exception thrown by the response handler to the failure handler, so an
        // error thrown by runQuery, such as a template that does not compile, reaches the listener
        // under the datasource-read message.
        getDatasource(ingestionProperties.getDatasource(), ActionListener.<DataSource2>wrap(
            (DataSource2 decryptedDatasource) -> {
                // getDatasource reports a missing record as null rather than as a failure.
                if (decryptedDatasource == null) {
                    listener.onFailure(new ElasticsearchException("Datasource not found: {}.", ingestionProperties.getDatasource()));
                    return;
                }
                runQuery(ingestionQuery, fetchSize, params, decryptedDatasource, listener);
    }, e -> listener.onFailure(new ElasticsearchException("Could not read the datasource record [{}].", e,
                                                          ingestionProperties.getDatasource()))));
    }

    private void getIngestion(String ingestionId, ActionListener<IngestionDocument> listener) {
        ConfigDocumentGetAction<InternalGetIngestionResponse> builder =
            new ConfigDocumentGetAction<>(client, InternalGetIngestionAction.INSTANCE);
        builder.withId(ingestionId);

        builder.execute(
            ActionListener.<InternalGetIngestionResponse>wrap(
                    response ->  handleIngestionResponse(response, listener),
                listener::onFailure)
        );
    }

    private void handleIngestionResponse(IngestionGetResponse getIngestionResponse, ActionListener<IngestionDocument> listener) {
        // A missing ingestion is reported as null rather than as a failure, leaving the caller to
        // decide.
        if (!getIngestionResponse.isFound()) {
            listener.onResponse(null);
            return;
        }
        // Decryption goes through the ingestion manager, which decides whether it applies.
        listener.onResponse(ingestionService.decryptIfEnabled(getIngestionResponse.getDocument()));
    }

    private void getDatasource(String datasourceId, ActionListener<DataSource2> listener) {
        // Same pattern as getIngestion: not found gives null, otherwise the decrypted datasource.
        ConfigDocumentGetAction<DatasourceGetResponse> builder = new ConfigDocumentGetAction<>(client, DatasourceGetAction.INSTANCE).withId(datasourceId);
        builder.execute(ActionListener.<DatasourceGetResponse>wrap(
                (DatasourceGetResponse response) -> {
                    if (!response.isFound()) {
                        listener.onResponse(null);
                        return;
                    }
                    listener.onResponse(datasourceService.decryptIfEnabled(response.getDocument()));
                },
                listener::onFailure
        ));
    }


    /**
     * Runs the ingestion query using the provided datasource.
     */
    public void runQuery(String ingestionQuery,
                         int fetchSize,
                         Map<String, Object> params,
                         DataSource2 decryptedDatasource,
                         ActionListener<ResultSetProcessor> listener) {
        String transformedQuery;
        try {
            // Rendering happens on the calling thread, before any work is queued.
            transformedQuery = renderTemplate(ingestionQuery, params);
        } catch (IOException e) {
            // This is thrown to the caller instead of going to the listener, so callers must
            // handle both paths.
            throw new ElasticsearchException("Could not compile the mustache template [{}].", e, ingestionQuery);
        }

        executeDatasourceQuery(decryptedDatasource,
                               fetchSize,
                               transformedQuery,
                               new ActionListener<ResultSetProcessor>() {
            @Override
            public void onResponse(ResultSetProcessor result) {
                this.handleResultSet(result);
            }

            public void handleResultSet(ResultSetProcessor result) {
                listener.onResponse(result);
            }

            @Override
            public void onFailure(Exception e) {
                // The original cause is kept inside, with the datasource id added to the message.
                listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", e, decryptedDatasource.getId()));
            }
        });
    }

    public void validateIngestion(ConfigDocumentGetRequest request, ActionListener<ConfigValidateResponse> listener) {
        // Throws at once on a node without JDBC enabled, before any lookup, so the listener is not
        // called.
        checkJdbcEnabled();

        String ingestionId = request.getId();

        getIngestion(ingestionId, ActionListener.<IngestionDocument>wrap(
                decryptedIngestion -> {
                    if (decryptedIngestion == null) {
                        // An unknown ingestion is answered with a response whose two flags are
                        // false, not with a failure.
                        listener.onResponse(new ConfigValidateResponse(ingestionId, false, false));
                        return;
                    }
                    String dataSourceId = decryptedIngestion.getProperties().getDatasource();
                    getDatasource(dataSourceId, ActionListener.<DataSource2>wrap(
                            (decryptedDatasource) -> {
                                if (decryptedDatasource == null) {
                                    // Thrown inside wrap, so it reaches listener::onFailure.
                                    throw new ElasticsearchException("Datasource not found: {}.", decryptedIngestion.getProperties().getDatasource());
                                }
                                validateAgainstDatasource(decryptedDatasource,decryptedIngestion, listener);
                            },
                            listener::onFailure
                    ));
                },
                listener::onFailure
        ));
    }

    public void validateAgainstDatasource(DataSource2 decryptedDatasource,
                                          IngestionDocument decryptedIngestion,
                                          ActionListener<ConfigValidateResponse> listener) {
        IngestionProperties decryptedIngestionProperties = decryptedIngestion.getProperties();

        String queryTemplate = decryptedIngestionProperties.getQuery();
        String sqlQuery;
        try {
            // Rendered with an empty context, so the query is checked as it reads with no
            // parameters supplied.
            sqlQuery = renderTemplate(queryTemplate, Collections.emptyMap());
        } catch (IOException e) {
            throw new ElasticsearchException("Could not compile the mustache template [{}].", e, queryTemplate);
        }

        // The batch size is passed as is. When it is null no fetch size is set on the statement.
        executeDatasourceQuery(decryptedDatasource, decryptedIngestion.getProperties().getBatchSize(),
                sqlQuery, ActionListener.wrap(
            (resultSetProcessor) -> {
                // Both flags are true once the query has run. The result set itself is not read.
                listener.onResponse(new ConfigValidateResponse(decryptedIngestion.getId(), true, true));
            },
            e -> {
                listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", e, decryptedDatasource.getId()));
            } )
        );
    }

    /**
     * Renders the ingestion query as a mustache template with the given context.
     */
    private String renderTemplate(String ingestionQuery, Map<String, Object> params) throws IOException {
        String transformedQuery;
        try (StringReader reader = new StringReader(ingestionQuery); StringWriter writer = new StringWriter()) {
            // The template text also serves as its name.
            Mustache mustache = mustacheFactory.compile(reader, ingestionQuery);
            // doPrivileged makes the render run with this code's own permissions, regardless of
            // the callers on the stack.
            AccessController.doPrivileged((PrivilegedAction<Writer>) () -> mustache.execute(writer, params));
            writer.flush();
            transformedQuery = writer.toString();
        }
        return transformedQuery;
    }

    private void executeOnQueryPool(final Runnable runnable) {
        // Blocking JDBC work runs on this named executor, not on the thread that asked for it.
        threadPool.executor("federate.connector.query").execute(runnable);
    }

    /**
     * Executes a datasource query returning a processor for the result set.
     */
    private void executeDatasourceQuery(DataSource2 decryptedDatasource,
                                        Integer fetchSize,
                                        String query,
                                        ActionListener<ResultSetProcessor> listener) {
        executeOnQueryPool(() -> {
            try {
                // Datasource
                final DataSource targetDataSource = this.calciteProvider.getDataSource(decryptedDatasource);
                try (Connection targetConnection = targetDataSource.getConnection();
                     Statement statement = StatementFactory.createStatement(logger, targetConnection)) {
                    // Query timeout
                    try {
                        // Read from the cluster settings on every query rather than cached. If the
                        // driver rejects it, the query still runs, without a timeout.
                        int queryTimeoutSeconds = this.clusterService.getClusterSettings().get(ConnectorSettings.queryTimeoutSetting);
                        statement.setQueryTimeout(queryTimeoutSeconds);
                    } catch (SQLException e) {
                        // Some JDBC drivers do not support timeout.
                        logger.debug("The JDBC driver does not support timeout", e);
                    }
                    // Fetch size
                    if (fetchSize != null) {
                        // Null keeps the driver's default.
                        statement.setFetchSize(fetchSize);
                    }
                    // The dialect is taken from the live connection's metadata and handed to the
                    // processor along with the result set.
                    final SqlDialect dialect = this.calciteProvider.getDialect(targetConnection.getMetaData());
                    try (ResultSet resultSet = statement.executeQuery(query)) {
                        // The listener runs inside these try blocks, so the result set, statement
                        // and connection close as soon as it returns. It must finish reading
                        // before then.
                        listener.onResponse(new ResultSetProcessor(resultSet, dialect, null));
                    }
                }
            } catch (Exception ex) {
                // This also catches an exception thrown by the listener's own onResponse, which is
                // then reported to the same listener's onFailure.
                listener.onFailure(ex);
            } catch (Throwable t) {
                // Errors are reported to the listener as well
                listener.onFailure(new Exception("Could not execute datasource query.", t));
            }
        });
    }

    /**
     * Executes a datasource query returning the first N rows.
     */
    public void sampleIngestion(String datasourceId, String query, int limit, int maxTextSize, ActionListener<SampleResponse> listener) {
        // Each stage wraps its failure with its own message: datasource read, query execution, or
        // result set reading.
        getDatasource(datasourceId, new ActionListener<DataSource2>() {
            @Override
            public void onResponse(DataSource2 result) {
                this.handleDatasource(result);
            }

            public void handleDatasource(final DataSource2 decryptedDatasource) {
                if (decryptedDatasource == null) {
                    listener.onResponse(SampleResponse.notFound(datasourceId));
                    return;
                }
                // The query runs with a fetch size of 1 and no parameters. The number of rows
                // returned is set by the limit passed to readRows, not by the query.
                runQuery(query, 1, null, decryptedDatasource, new ActionListener<ResultSetProcessor>() {
                    @Override
                    public void onResponse(ResultSetProcessor result) {
                        this.handleResultSet(result);
                    }

                    public void handleResultSet(final ResultSetProcessor resultSetProcessor) {
                        // Read column types
                        final Map<String, String> columnTypes = resultSetProcessor.fillEsTypes(new LinkedHashMap<String, String>());
                        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                            try {
                                // Read rows
                                final List<Map<String, Object>> rows = resultSetProcessor.readRows(limit, maxTextSize, new ArrayList<Map<String, Object>>());
                                listener.onResponse(SampleResponse.found(datasourceId, columnTypes, rows));
                            } catch (SQLException e) {
                                listener.onFailure(new ElasticsearchException(
                                    "Could not read the result set from the datasource query [{}].", e, query));
                            }
                            return null;
                        });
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

    public void suggestTransforms(String datasourceId, String query, ActionListener<SuggestTransformResponse> listener) {
        getDatasource(datasourceId, new ActionListener<DataSource2>() {
            @Override
            public void onResponse(DataSource2 result) {
                this.handleDatasource(result);
            }

            public void handleDatasource(final DataSource2 decryptedDatasource) {
                if (decryptedDatasource == null) {
                    // A missing datasource gives a response with false and no transforms, not a
                    // failure.
                    listener.onResponse(new SuggestTransformResponse(datasourceId, false, null));
                    return;
                }
                runQuery(query, 1, null, decryptedDatasource, new ActionListener<ResultSetProcessor>() {
                    @Override
                    public void onResponse(ResultSetProcessor result) {
                        this.handleResultSet(result);
                    }

                    public void handleResultSet(final ResultSetProcessor resultSetProcessor) {
                        // Read columns and detect types
                        final List<TransformConfiguration> transforms;
                        try {
                            // getTransforms is called only once the cursor is on a first row. A
                            // query with no rows gives an empty list.
                            if (resultSetProcessor.getResultSet().next()) {
                                transforms = resultSetProcessor.getTransforms();
                            } else {
                                transforms = Collections.emptyList();
                            }
                        } catch (SQLException e) {
                            listener.onFailure(new ElasticsearchException(
                                "Could not read the result set from the datasource query [{}].", e, query));
                            // Returning here keeps the listener from also getting a success
                            // response.
                            return;
                        }
                        listener.onResponse(new SuggestTransformResponse(datasourceId, true, transforms));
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
}
