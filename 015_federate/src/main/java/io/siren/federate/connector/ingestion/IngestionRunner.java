/*
 * Runs the SQL query of an ingestion, or an ad-hoc query, against a datasource over JDBC and hands
 * back the open result set wrapped in a ResultSetProcessor. Ingestion and datasource records are
 * fetched through client actions and decrypted, and a missing record is passed on as null. The
 * query text is rendered as a Mustache template and then executed on the
 * "federate.connector.query" thread pool by queryDatasource. The listener receives the processor
 * inside the try-with-resources that owns the connection, so it must read rows before its
 * onResponse returns. Only runIngestionRequest checks that JDBC is enabled on this node.
 */
package io.siren.federate.connector.ingestion;

import io.siren.federate.connector.action.configdocument.get.ConfigDocumentGetRequest;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;

import io.siren.federate.connector.action.common.get.ActionRequestBuilder2;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.datasource.get.DatasourceAction;
import io.siren.federate.connector.action.datasource.get.DatasourceGetResponse;
import io.siren.federate.connector.action.ingestion.get.GetIngestionAction;
import io.siren.federate.connector.action.ingestion.get.IngestionGetResponse;
import io.siren.federate.connector.action.sample.SampleIngestionResponse;
import io.siren.federate.connector.suggest.SuggestTransformResponse;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.ingestion.transform.TransformConfiguration;
import io.siren.federate.connector.jdbc2.JdbcStatements;
import io.siren.federate.connector.jdbc2.ResultSetProcessor;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.provider.CalciteProvider;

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

public class IngestionRunner {
    private static final Logger logger = LogManager.getLogger(IngestionRunner.class);
    private final Settings settings;
    /**
     * Read once from node settings in the constructor; runIngestionRequest consults it through
     * checkEnabled.
     */
    private final boolean jdbcEnabled;
    private final ClusterService clusterService;
    private final CalciteProvider calciteProvider;
    private final DatasourceService datasourceService;
    private final IngestionStore ingestionService;
    private final ThreadPool threadPool;
    private final Client client;
    /**
     * One factory shared by every renderQuery call on this instance.
     */
    private final DefaultMustacheFactory mustacheFactory;

    @Inject
    public IngestionRunner(Settings settings, AuthenticatedClient clientService, ClusterService clusterService,
                           CalciteProvider calciteProviderService,
                           DatasourceService datasourceService, IngestionStore ingestionService, ThreadPool threadPool) {
        this.settings = settings;
        this.jdbcEnabled = ConnectorSettings.JDBC_ENABLED.get(settings);
        this.clusterService = clusterService;
        this.calciteProvider = calciteProviderService;
        this.datasourceService = datasourceService;
        this.ingestionService = ingestionService;
        this.threadPool = threadPool;
        this.client = clientService.getClient();
        this.mustacheFactory = new DefaultMustacheFactory();
    }

    /**
     * Throws on the calling thread rather than through a listener, so the caller of
     * runIngestionRequest gets the exception directly.
     */
    private void checkEnabled() {
        if(!jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
    }

    /**
     * Looks up the ingestion's datasource asynchronously and, once it is found, renders the query
     * with the given Mustache context and runs it.
     */
    public void executeIngestion(IngestionProperties ingestionProperties, Map<String, Object> mustacheContext,
                                 ActionListener<ResultSetProcessor> listener) {

        // Set the fetch size. Either from the ingestion settings or the default value.
        Integer targetFetchSize = ingestionProperties.getBatchSize();
        int fetchSize;
        // A positive batch size wins; null, 0 or a negative value falls back to the FETCH_SIZE
        // setting, so a batch size of 500 gives 500 and -5 gives the setting.
        if (targetFetchSize != null && targetFetchSize > 0) {
            fetchSize = targetFetchSize;
        } else {
            fetchSize = ConnectorSettings.FETCH_SIZE.get(settings);
        }

        String ingestionQuery = ingestionProperties.getQuery();
        fetchDatasource(ingestionProperties.getDatasourceId(), ActionListener.wrap(targetDatasource -> {
            // A missing datasource is a failure here, whereas previewQuery and listTransforms
            // answer with a not-found response instead.
            if (targetDatasource == null) {
                listener.onFailure(new ElasticsearchException(
                    "Datasource not found: {}.", ingestionProperties.getDatasourceId()));
                return;
            }

            runQuery(ingestionQuery, fetchSize, mustacheContext, targetDatasource, listener);
        }, exception -> {
            listener.onFailure(new ElasticsearchException(
                "Could not read the datasource record [{}].", exception, ingestionProperties.getDatasourceId()));
        }));
    }

    /**
     * A missing ingestion is passed on as a null document, so the listener must test for null
     * rather than expect a failure.
     */
    private void handleIngestionResponse(IngestionGetResponse getIngestionResponse, ActionListener<IngestionDocument> listener) {
        if (!getIngestionResponse.isFound()) {
            listener.onResponse(null);
        } else {
            IngestionDocument decryptedIngestion = ingestionService.decryptIfEnabled(getIngestionResponse.getSource());
            listener.onResponse(decryptedIngestion);
        }
    }

    private void fetchIngestion(String id, ActionListener<IngestionDocument> listener) {
        ActionRequestBuilder2 <IngestionGetResponse> builder = new ActionRequestBuilder2<>(this.client, GetIngestionAction.INSTANCE);
        builder.setId(id);
        builder.execute(ActionListener.wrap(getIngestionResponse -> handleIngestionResponse(getIngestionResponse, listener), listener::onFailure));
    }

    /**
     * Same contract as fetchIngestion: null on not found, the decrypted datasource otherwise, and
     * transport errors go to onFailure.
     */
    private void fetchDatasource(String id, ActionListener<Datasource> listener) {
        ActionRequestBuilder2<DatasourceGetResponse> builder = new ActionRequestBuilder2<>(client, DatasourceAction.INSTANCE).setId(id);
        builder.execute(ActionListener.wrap(getDatasourceResponse -> {
            if (!getDatasourceResponse.isFound()) {
                listener.onResponse(null);
            } else {
                Datasource decryptedDatasource = datasourceService.decryptIfEnabled(getDatasourceResponse.getSource());
                listener.onResponse(decryptedDatasource);
            }
        }, listener::onFailure));
    }

    /**
     * Renders the template, then runs the query asynchronously; a template that fails to compile
     * is thrown to the caller instead of going to the listener.
     */
    public void runQuery(String ingestionQuery, int fetchSize, Map<String, Object> mustacheContext, Datasource targetDatasource, ActionListener<ResultSetProcessor> listener) {
        String query;
        try {
            query = renderQuery(ingestionQuery, mustacheContext);
        } catch (IOException e) {
            throw new ElasticsearchException("Could not compile the mustache template [{}].", e, ingestionQuery);
        }

        queryDatasource(targetDatasource, fetchSize, query, new ActionListener<>() {
            @Override
            public void onResponse(ResultSetProcessor resultSetProcessor) {
                listener.onResponse(resultSetProcessor);
            }

            @Override
            public void onFailure(Exception e) {
                // Query errors are wrapped with the datasource id so the caller can tell which
                // source failed.
                listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", e, targetDatasource.getId()));
            }
        });
    }

    /**
     * Validates a stored ingestion by actually executing its query. A missing ingestion yields a
     * response with both flags false rather than a failure.
     */
    public void runIngestionRequest(ConfigDocumentGetRequest request, ActionListener<ConfigValidateResponse> listener) {
        checkEnabled();
        String targetId = request.getId();
        fetchIngestion(targetId, ActionListener.wrap(targetIngestion -> {
            if (targetIngestion == null) {
                listener.onResponse(new ConfigValidateResponse(targetId, false, false));
                return;
            }

            String targetDatasourceId = targetIngestion.getProperties().getDatasourceId();
            fetchDatasource(targetDatasourceId, ActionListener.wrap(targetDatasource -> {
                if (targetDatasource == null) {
                    // ActionListener.wrap catches an exception thrown from its response handler
                    // and routes it to listener::onFailure, so this throw reaches the caller's
                    // listener.
                    throw new ElasticsearchException("Datasource not found: {}.", targetIngestion.getProperties().getDatasourceId());
                }
                runIngestion(targetDatasource, targetIngestion, listener);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * Renders the query with an empty context and executes it; the rows are never read, and
     * reaching the result set is what yields a response with both flags true.
     */
    public void runIngestion(Datasource targetDatasource, IngestionDocument targetIngestion, ActionListener<ConfigValidateResponse> listener) {
        IngestionProperties ingestionSettings = targetIngestion.getProperties();
        String mustacheQuery = ingestionSettings.getQuery();
        String query;
        try {
            query = renderQuery(mustacheQuery, Collections.emptyMap());
        } catch (IOException e) {
            throw new ElasticsearchException("Could not compile the mustache template [{}].", e, mustacheQuery);
        }

        // The batch size is passed as stored, so null leaves the driver's default fetch size in
        // place.
        queryDatasource(targetDatasource, targetIngestion.getProperties().getBatchSize(), query, ActionListener.wrap(resultSetProcessor -> {
            listener.onResponse(new ConfigValidateResponse(targetIngestion.getId(), true, true));
        }, exception -> {
            listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", exception, targetDatasource.getId()));
        }));
    }

    /**
     * Compiles the template text, using the text itself as the template name, and writes the
     * output to a string. For example, "SELECT * FROM t WHERE id > {{last}}" with last=10 renders
     * as "SELECT * FROM t WHERE id > 10".
     */
    private String renderQuery(String mustacheQuery, Map<String, Object> mustacheContext) throws IOException {
        String query;

        try (StringReader stringReader = new StringReader(mustacheQuery);
             StringWriter writer = new StringWriter()) {

            Mustache mustacheTemplate = this.mustacheFactory.compile(stringReader, mustacheQuery);
            // Template execution runs inside doPrivileged, so it uses this code's own permissions
            // rather than those of the callers on the stack.
            AccessController.doPrivileged((PrivilegedAction<Writer>) () -> mustacheTemplate.execute(writer, mustacheContext));
            writer.flush();
            query = writer.toString();
        }
        return query;
    }

    /**
     * Moves the blocking JDBC work off the calling thread onto the connector query pool.
     */
    private void executeAsync(Runnable runnable) {
        this.threadPool.executor("federate.connector.query").execute(runnable);
    }

    /**
     * Gets a DataSource for the record from the Calcite provider, opens a connection and a
     * statement, sets the timeout and fetch size, runs the query and passes a ResultSetProcessor
     * to the listener. Every error thrown inside the task goes to onFailure.
     */
    private void queryDatasource(Datasource targetDatasource, Integer fetchSize, String query, ActionListener<ResultSetProcessor> listener) {
        executeAsync(() -> {
            try {
                DataSource dataSource = this.calciteProvider.getDataSource(targetDatasource);
                try (@SuppressWarnings("squid:S2095") Connection targetConnection = dataSource.getConnection();
                     @SuppressWarnings("squid:S2095") Statement statement = JdbcStatements.createStatement(logger, targetConnection)) {
                    try {
                        // The timeout is read from the cluster settings on each call, so a dynamic
                        // update applies to the next query.
                        int queryTimeout = clusterService.getClusterSettings().get(ConnectorSettings.QUERY_TIMEOUT);
                        statement.setQueryTimeout(queryTimeout);
                    } catch (SQLException e) {
                        // We log it and allow to continue.
                        logger.debug("The JDBC driver does not support timeout", e);
                    }

                    // Null keeps the driver's default fetch size.
                    if (fetchSize != null) {
                        statement.setFetchSize(fetchSize);
                    }
                    // The dialect comes from the live connection's metadata and is handed to the
                    // processor together with the result set.
                    SqlDialect dialect = this.calciteProvider.getDialect(targetConnection.getMetaData());
                    // The result set, statement and connection close as soon as
                    // listener.onResponse returns, so any reading must happen synchronously inside
                    // that call.
                    try (ResultSet resultSet = statement.executeQuery(query)) {
                        ResultSetProcessor resultSetProcessor = new ResultSetProcessor(resultSet, dialect, null);
                        listener.onResponse(resultSetProcessor);
                    }
                }
            } catch (Exception ex) {
                listener.onFailure(ex);
            } catch (Throwable throwable) {
                listener.onFailure(new Exception("Could not execute datasource query.", throwable));
            }
        });
    }

    /**
     * Samples a query. It runs the query with a fetch size of 1 and no Mustache context, then
     * returns the column types and up to rowLimit rows, with text values bounded by maxTextSize.
     */
    public void previewQuery(String datasourceId, String query, int rowLimit, int maxTextSize, ActionListener<SampleIngestionResponse> listener) {
        fetchDatasource(datasourceId, new ActionListener<>() {
            @Override
            public void onResponse(Datasource targetDatasource) {
                if (targetDatasource == null) {
                    listener.onResponse(SampleIngestionResponse.notFound(datasourceId));
                    return;
                }
                // A fetch size of 1 is used for the sample.
                runQuery(query, 1, null, targetDatasource, new ActionListener<ResultSetProcessor>() {
                    @Override
                    public void onResponse(ResultSetProcessor resultSetProcessor) {
                        // Updating the map with the types
                        final Map<String, String> esTypes = resultSetProcessor.fillEsTypes(new LinkedHashMap<>());
                        // Rows are read under doPrivileged, and the listener is answered from
                        // inside it while the result set is still open.
                        AccessController.doPrivileged((PrivilegedAction<Void>) ()-> {
                            try {
                                final List<Map<String,Object>> rows = resultSetProcessor.readRows(rowLimit, maxTextSize, new ArrayList<>());
                                listener.onResponse(SampleIngestionResponse.foundWith(datasourceId, esTypes, rows));
                            } catch (SQLException e) {
                                listener.onFailure(new ElasticsearchException("Could not read the result set from the datasource query [{}].", e, query));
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

    /**
     * Suggests transforms for a query's columns by running it with a fetch size of 1. An unknown
     * datasource yields found=false with no transforms.
     */
    public void listTransforms(String datasourceId, String query, ActionListener<SuggestTransformResponse> listener) {
        fetchDatasource(datasourceId, new ActionListener<>() {
            @Override
            public void onResponse(Datasource targetDatasource) {
                if (targetDatasource == null) {
                    listener.onResponse(new SuggestTransformResponse(datasourceId, false, null));
                    return;
                }
                // A fetch size of 1 is used for the sample.
                runQuery(query, 1, null, targetDatasource, new ActionListener<ResultSetProcessor>() {
                    @Override
                    public void onResponse(ResultSetProcessor resultSetProcessor) {
                        List<TransformConfiguration> transforms;
                        try {
                            // Do it only if we could read a row.
                            transforms = resultSetProcessor.getResultSet().next() ? resultSetProcessor.getTransforms() : Collections.emptyList();
                        } catch (SQLException e) {
                            listener.onFailure(new ElasticsearchException("Could not read the result set from the datasource query [{}].", e, query));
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
