/*
 * Runs SQL against configured JDBC datasources for the connector. It validates datasource and
 * ingestion configurations, runs ingestion and preview queries, answers searches on virtual
 * indices, and reports their mappings and field capabilities. Stored configurations are fetched
 * asynchronously and decrypted. Queries then run on the "federate.connector.query" thread pool
 * inside doPrivileged blocks, and results go back through ActionListener callbacks. A search is
 * converted to Calcite relational plans, rendered as SQL in the datasource's dialect, and its rows
 * become search hits, a total count and aggregations. doStart loads the Calcite driver class and
 * doStop closes the driver loader.
 */
package io.siren.federate.connector.common;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheException;

import io.siren.federate.connector.action.ActionListeners;
import io.siren.federate.connector.action.FieldCapability;
import io.siren.federate.connector.action.FieldCapabilitiesNodeResponse;
import io.siren.federate.connector.get.GetConfigRequest;
import io.siren.federate.connector.get.GetConfigRequestBuilder;
import io.siren.federate.connector.query.QueryResponse;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.action.datasource.get.transport.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.types.DatasourceTypesResponse;
import io.siren.federate.connector.action.datasource.query.DatasourceQueryResponse;
import io.siren.federate.connector.action.emptysearch.EmptySearchExecutor;
import io.siren.federate.connector.action.field.capabilities.FieldCapabilitiesRequest;
import io.siren.federate.connector.action.ingestion.config.IngestionResponse;
import io.siren.federate.connector.action.ingestion.get.GetIngestionResponse;
import io.siren.federate.connector.action.ingestion.get.transport.GetIngestionAction;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.aggregation.tree.AggregationNode;
import io.siren.federate.connector.common.dialect.FederateDialect;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.ingestion.Ingestion;
import io.siren.federate.connector.ingestion.IngestionPersistence;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.ingestion.pair.Transform;
import io.siren.federate.connector.provider.JdbcDriverLoader;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex.VirtualField;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.connector.virtualindex.VirtualIndexMapping;
import io.siren.federate.connector.index2.VirtualIndexResolver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.SpecialPermission;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.component.AbstractLifecycleComponent;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.text.Text;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;
import org.elasticsearch.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.MatchNoneQueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.DocValueFormat;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchSortValues;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Almost every operation here is asynchronous and reports only through the listener it is given.
 * The exceptions are getFieldMappings and getDialectQuery, which run synchronously on the caller's
 * thread and return or throw directly.
 */
public class QueryService extends AbstractLifecycleComponent {
  private static final Logger logger = LogManager.getLogger(QueryService.class);

  /**
   * Read once from the node settings in the constructor, so it stays fixed for this instance. It
   * gates the validation, search and mapping-resolution paths through checkJdbcEnabled.
   */
  private final boolean jdbcEnabled;
  private final DatasourceService datasourceService;
  private final IngestionPersistence ingestionService;
  private final ClusterService clusterService;
  /**
   * Taken from ClientService and used to read stored datasource and ingestion configurations. The
   * separately injected internalClient is used for the empty searches that search() sends to
   * referenced indices.
   */
  private final Client client;
  private final Client internalClient;
  /**
   * Supplies, per datasource, the SQL dialect, the JDBC DataSource, the Calcite convention and the
   * schema. It is closed in doStop, so no query should run after the component stops.
   */
  private final JdbcDriverLoader calciteProviderService;
  private final ThreadPool threadPool;
  private final VirtualIndexResolver virtualIndexResolver;
  /**
   * Shared by every template render. Each render compiles the template again, using the query text
   * itself as the template name.
   */
  private final DefaultMustacheFactory mustacheFactory;
  private final Settings settings;

  /**
   * The name of the synthetic keyword field that getFieldMappings adds next to the real columns.
   * It carries the datasource id.
   */
  public static final String DATASOURCE_FIELD = "_siren_datasource";

  @Inject
  public QueryService(Settings settings, VirtualIndexResolver virtualIndexResolver, ClientService clientService,
      DatasourceService datasourceService, ClusterService clusterService,
      JdbcDriverLoader calciteProviderService, IngestionPersistence ingestionService, Client internalClient,
      ThreadPool threadPool) {
    this.settings = settings;
    this.jdbcEnabled = ConnectorSettings.connectorJdbcNodeAttrSetting.get(settings);
    this.virtualIndexResolver = virtualIndexResolver;
    this.client = clientService.getClient();
    this.internalClient = internalClient;
    this.datasourceService = datasourceService;
    this.ingestionService = ingestionService;
    this.clusterService = clusterService;
    this.calciteProviderService = calciteProviderService;
    this.threadPool = threadPool;
    this.mustacheFactory = new DefaultMustacheFactory();
  }

  /**
   * Throws on the caller's thread instead of calling a listener. A disabled node therefore makes
   * the public call itself fail before any asynchronous work is scheduled.
   */
  private void checkJdbcEnabled() {
    if (!this.jdbcEnabled) {
      throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
    }
  }

  /*
   * Retrieves a datasource config
   */
  private void fetchDatasource(String id, Long version, ActionListener<Datasource> listener) {
    // Get the datasource
    GetConfigRequestBuilder<GetDatasourceResponse> builder = GetDatasourceAction.newRequestBuilder(client)
        .setId(id)
        .setVersion(version);

    // A missing configuration is reported as a null response rather than a failure, so every
    // caller must check for null before use. A found datasource is decrypted before it is handed
    // on.
    builder.execute(ActionListeners.create((GetDatasourceResponse getDatasourceResponse) -> {
      if (!getDatasourceResponse.isFound()) {
        listener.onResponse(null);
      } else {
        listener.onResponse(datasourceService.decrypt(getDatasourceResponse.getDatasource()));
      }
    }, listener::onFailure));
  }

  /*
   * Executes a query against a datasource config
   */
  private void executeQuery(ClusterSettings clusterSettings, Datasource decryptedDatasource, Integer fetchSize,
      Function<FederateDialect, String> queryProvider, ActionListener<ResultSetProcessor> listener) {
    // Execute the query
    Executor queryExecutor = this.threadPool.executor("federate.connector.query");
    // The whole query runs on the connector query pool, so the listener is invoked on a pool
    // thread, not on the caller's thread.
    queryExecutor.execute(() -> {
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        try {
          // The dialect is resolved first because the query provider may need it to produce the
          // SQL, as the validation query does.
          final FederateDialect dialect = calciteProviderService.getDialect(decryptedDatasource, clusterSettings);

          String query = queryProvider.apply(dialect);

          DataSource dataSource = calciteProviderService.getDataSource(decryptedDatasource, clusterSettings);
          // The connection and statement are opened per call and closed when this block exits,
          // whether it succeeds or fails.
          try (Connection targetConnection = dataSource.getConnection();
              Statement statement = QueryContext.createStatement(logger, targetConnection)) {
            try {
              // The timeout comes from the live cluster settings held by clusterService, not from
              // the clusterSettings argument. A driver that rejects timeouts lets the query run
              // without one.
              statement.setQueryTimeout((Integer) clusterService.getClusterSettings()
                  .get(ConnectorSettings.queryTimeoutSetting));
            } catch (SQLException e) {
              // ignore, driver does not support timeout
              logger.debug("The JDBC driver does not support timeout", e);
            }
            // If a batch size is declared, use it as the fetch size
            if (fetchSize != null) {
              // With a null fetchSize the driver's default fetch size stays in force. Validation
              // passes null; ingestion and previews pass a number.
              statement.setFetchSize(fetchSize);
            }
            try (ResultSet resultSet = statement.executeQuery(query)) {
              // onResponse runs while the result set is still open, and the try-with-resources
              // closes it as soon as onResponse returns. A listener must therefore read all the
              // rows it needs synchronously, inside its callback.
              listener.onResponse(new ResultSetProcessor(resultSet, dialect, null));
            }
          }
        } catch (final Exception ex) {
          // Checked and runtime exceptions reach the listener unchanged. Other throwables, such as
          // Errors, are wrapped because onFailure only accepts an Exception.
          listener.onFailure(ex);
        } catch (final Throwable throwable) {
          listener.onFailure(new Exception("Could not execute datasource query.", throwable));
        }

        // The value is ignored. Results and failures travel only through the listener.
        return null; // Void
      });
    });
  }

  /*
   * Validates a Datasource by executing the dialect's validation query
   */
  private void validateDatasource(ClusterSettings clusterSettings, Datasource decryptedDatasource,
      ActionListener<ResultSetProcessor> listener) {
    // The rows of the validation query are not inspected. Success only means the dialect's
    // validation query ran. Any failure is wrapped with the datasource id in the message.
    executeQuery(clusterSettings, decryptedDatasource, null, (FederateDialect dialect) -> dialect.getValidationQuery(),
        ActionListeners.create((result) -> listener.onResponse(result),
            (exception) -> listener.onFailure(new ElasticsearchException("Could not validate datasource [{}].",
                exception, decryptedDatasource.getId()))));
  }

  /*
   * Executes the validation query of a Datasource's dialect and return the outcome
   * in a query response
   */
  public void validateDatasourceConfig(GetConfigRequest request, ActionListener<QueryResponse> listener) {
    // This throws immediately on a node without the JDBC attribute, before the configuration is
    // fetched.
    checkJdbcEnabled();

    String id = request.getId();
    Long version = request.getVersion();

    // Datasource implicitly decrypted
    fetchDatasource(id, version, ActionListeners.create((decryptedDatasource) -> {
      if (decryptedDatasource == null) {
        // An unknown datasource id or version is a normal response with both flags false, not a
        // failure.
        listener.onResponse(new QueryResponse(id, version, false, false));
      } else {
        ClusterSettings clusterSettings = clusterService.getClusterSettings();

        // On success the response carries the id and version from the stored record. These match
        // the request when a version was given; when none was given they identify the stored
        // version.
        validateDatasource(clusterSettings, decryptedDatasource,
            ActionListeners.create(
                (resultSetProcessor) -> listener.onResponse(new QueryResponse(decryptedDatasource.getId(),
                    decryptedDatasource.getVersion(), true, true)),
                listener::onFailure));
      }
    }, listener::onFailure));
  }

  /*
   * Handles the cases when the ingestion is found or not
   */
  private void handleIngestionResponse(IngestionResponse getIngestionResponse,
      ActionListener<Ingestion> listener) {
    // Mirrors fetchDatasource. A missing ingestion yields a null response that callers must test,
    // and a found document is converted with toIngestion.
    if (!getIngestionResponse.isFound()) {
      listener.onResponse(null);
    } else {
      listener.onResponse(ingestionService.toIngestion(getIngestionResponse.getDocument()));
    }
  }

  /**
   * No decryption step happens here, unlike fetchDatasource. The datasource referenced by the
   * ingestion is fetched and decrypted separately by validateIngestionConfig.
   */
  private void fetchIngestion(String id, Long version, ActionListener<Ingestion> listener) {
    GetConfigRequestBuilder<GetIngestionResponse> builder = GetIngestionAction.newRequestBuilder(client);
    builder.setId(id);
    builder.setVersion(version);
    builder.execute(ActionListeners.create((GetIngestionResponse getIngestionResponse) -> {
      handleIngestionResponse(getIngestionResponse, listener);
    }, listener::onFailure));
  }

  /**
   * Compiles the text as a Mustache template on every call and renders it against the context. For
   * example, "SELECT * FROM t WHERE id > {{last}}" with last=5 renders "SELECT * FROM t WHERE id >
   * 5".
   */
  private String renderTemplate(final String ingestionQuery, final Map<String, Object> mustacheContext)
      throws IOException {
    try (StringReader reader = new StringReader(ingestionQuery); StringWriter writer = new StringWriter()) {
      final Mustache mustache = mustacheFactory.compile(reader, ingestionQuery);
      // The flush pushes any buffered output into the StringWriter before toString reads it.
      mustache.execute(writer, mustacheContext).flush();

      return writer.toString();
    }
  }

  /*
   * Executes a rendered query against a datasource
   */
  private void executeTemplate(final String ingestionQuery, Integer fetchSize,
      final Map<String, Object> mustacheContext, Datasource decryptedDatasource,
      ActionListener<ResultSetProcessor> listener) {

    ClusterSettings clusterSettings = clusterService.getClusterSettings();

    String transformedQuery;
    try {
      // Rendering runs privileged. Mustache and IO errors are rethrown as ElasticsearchException
      // so the catch below can turn them into a listener failure and return before any query is
      // sent.
      transformedQuery = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
        try {
          return renderTemplate(ingestionQuery, mustacheContext);
        } catch (MustacheException | IOException e1) {
          throw new ElasticsearchException("Could not execute the mustache transformation [{}].", e1,
              decryptedDatasource.getId());
        }
      });
    } catch (ElasticsearchException e) {
      listener.onFailure(e);
      return;
    }

    // The provider ignores the dialect and returns the already rendered SQL, so the text is sent
    // to the datasource exactly as the template produced it.
    executeQuery(clusterSettings, decryptedDatasource, fetchSize,
        (Function<FederateDialect, String>) (dialect) -> {
          return transformedQuery;
        }, new ActionListener<ResultSetProcessor>() {
          @Override
          public void onResponse(ResultSetProcessor resultSetProcessor) {
            listener.onResponse(resultSetProcessor);
          }

          @Override
          public void onFailure(Exception e) {
            // Every query failure reaches the caller wrapped with the datasource id. The original
            // exception is kept as its cause.
            listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", e,
                decryptedDatasource.getId()));
          }
        });
  }

  /**
   * Renders the ingestion's query with the caller's Mustache context, runs it on the ingestion's
   * datasource and hands back the open result processor. The fetch size is chosen as follows: a
   * batch size of 500 gives a fetch size of 500, while a null, 0 or negative batch size falls back
   * to the node's ingestionFetchSizeSetting.
   */
  public void executeIngestion(final IngestionProperties ingestionProperties,
      final Map<String, Object> mustacheContext, final ActionListener<ResultSetProcessor> listener) {
    final Integer batchSize = ingestionProperties.getBatchSize();
    int fetchSize = ((batchSize != null) && (batchSize > 0)) ? batchSize.intValue()
        : ConnectorSettings.ingestionFetchSizeSetting.get(settings);
    final String ingestionQuery = ingestionProperties.getQuery();

    // No version is passed, unlike the validation paths, which pass the requested version.
    fetchDatasource(ingestionProperties.getDatasourceId(),
        null, ActionListeners.create((decryptedDatasource) -> {
          if (decryptedDatasource == null) {
            // Here a missing datasource is a failure, unlike validateDatasourceConfig, which
            // answers with a not-found response.
            listener.onFailure(
                new ElasticsearchException("Datasource not found: {}.", ingestionProperties.getDatasourceId()));
          } else {
            executeTemplate(ingestionQuery, fetchSize, mustacheContext, decryptedDatasource, listener);
          }
        }, (exception) -> {
          // Failures while reading the datasource record are wrapped with the datasource id, so
          // they can be told apart from query failures, which executeTemplate wraps.
          listener.onFailure(new ElasticsearchException("Could not read the datasource record [{}].", exception,
              ingestionProperties.getDatasourceId()));
        }));
  }

  /*
   * Executes an ingestion query against the datasource (used by validation)
   */
  private void executeIngestionQuery(Datasource decryptedDatasource, Ingestion decryptedIngestion,
      ActionListener<QueryResponse> listener) {

    // Renders the ingestion template with an empty context, outside a doPrivileged block. It then
    // runs two queries in sequence: the dialect's validation query, and only after it succeeds,
    // the ingestion query itself.
    IngestionProperties ingestionProperties = decryptedIngestion.getProperties();
    String queryTemplate = ingestionProperties.getQuery();

    String transformedQuery;
    try {
      transformedQuery = renderTemplate(queryTemplate, Collections.emptyMap());
    } catch (IOException e) {
      throw new ElasticsearchException("Could not compile the mustache template [{}].", e, queryTemplate);
    }

    ClusterSettings clusterSettings = clusterService.getClusterSettings();

    // Validate the datasource first with the dialect's validation query
    validateDatasource(clusterSettings, decryptedDatasource,
        ActionListeners.create((resultSetProcessor) -> {
          // The datasource is valid, we can now execute the ingestion query against it
          executeQuery(clusterSettings, decryptedDatasource, decryptedIngestion.getProperties().getBatchSize(),
              (FederateDialect dialect) -> {
                return transformedQuery;
              }, ActionListeners.create((resultSetProcessor2) -> {
                // The response identifies the ingestion, by its id and version, rather than the
                // datasource. The rows produced by the ingestion query are not examined.
                listener.onResponse(
                    new QueryResponse(decryptedIngestion.getId(), decryptedIngestion.getVersion(), true, true));
              }, (exception) -> {
                listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", exception,
                    decryptedDatasource.getId()));
              }));
        }, listener::onFailure));
  }

  /*
   * Validates an ingestion by executing its query against its datasource.
   */
  public void validateIngestionConfig(GetConfigRequest request, ActionListener<QueryResponse> listener) {
    // The steps chain through callbacks: fetch the ingestion, then fetch its datasource without a
    // version, then validate the datasource and run the ingestion query. Each step starts only
    // after the previous one answers.
    checkJdbcEnabled();

    String id = request.getId();
    Long version = request.getVersion();
    fetchIngestion(id, version, ActionListeners.create((decryptedIngestion) -> {
      if (decryptedIngestion == null) {
        // An unknown ingestion is a normal response with both flags false, echoing the requested
        // id and version.
        listener.onResponse(new QueryResponse(id, version, false, false));
      } else {
        String dataSourceId = decryptedIngestion.getProperties().getDatasourceId();

        fetchDatasource(dataSourceId, null,
            ActionListeners.create((decryptedDatasource) -> {
              if (decryptedDatasource == null) {
                throw new ElasticsearchException("Datasource not found: {}.",
                    decryptedIngestion.getProperties().getDatasourceId());
              } else {
                executeIngestionQuery(decryptedDatasource, decryptedIngestion, listener);
              }
            }, listener::onFailure));
      }
    }, listener::onFailure));
  }

  /*
   * Runs a datasource query to get the transforms.
   */
  public void runDatasourceQuery(String datasourceId, Long version, String query,
      ActionListener<DatasourceQueryResponse> listener) {
    // Datasource implicitly decrypted
    QueryService.this.fetchDatasource(datasourceId, version, new ActionListener<Datasource>() {
      @Override
      public void onResponse(Datasource decryptedDatasource) {
        if (decryptedDatasource == null) {
          // A missing datasource is answered with found=false and no transforms, not as a failure.
          listener.onResponse(new DatasourceQueryResponse(datasourceId, version, false, null));
          return;
        }

        // Execute the query, get the first row and return the transforms.
        QueryService.this.executeTemplate(query, 1, null, decryptedDatasource, new ActionListener<ResultSetProcessor>() {
          @Override
          public void onResponse(ResultSetProcessor resultSetProcessor) {
            List<Transform> transforms;
            try {
              // next() moves the cursor onto the first row before getTransforms is called. An
              // empty result gives an empty transform list rather than a failure.
              if (resultSetProcessor.getResultSet().next()) {
                transforms = resultSetProcessor.getTransforms();
              } else {
                transforms = Collections.emptyList();
              }
            } catch (SQLException e) {
              // This runs inside executeQuery's onResponse, so the listener is told here and the
              // method returns without sending a second response.
              listener.onFailure(new ElasticsearchException(
                  "Could not read the result set from the datasource query [{}].", e, query));
              return;
            }
            listener.onResponse(new DatasourceQueryResponse(datasourceId, version, true, transforms));
          }

          @Override
          public void onFailure(Exception e) {
            listener.onFailure(new ElasticsearchException("Could not execute the datasource query.", e));
          }
        });
      }

      @Override
      public void onFailure(final Exception e) {
        listener.onFailure(new ElasticsearchException("Could not read the datasource record [{}].", e, datasourceId));
      }
    });
  }

  /*
   * Runs a datasource query to get the column types and the first rows of the result set.
   */
  public void runDatasourceQueryWithTypes(String datasourceId, Long version, String query, int rowLimit,
                                          int maxTextSize, ActionListener<DatasourceTypesResponse> listener) {
    // Datasource implicitly decrypted
    QueryService.this.fetchDatasource(datasourceId, version, new ActionListener<Datasource>() {
      @Override
      public void onResponse(Datasource decryptedDatasource) {
        if (decryptedDatasource == null) {
          listener.onResponse(new DatasourceTypesResponse(datasourceId, version, false, null, null));
          return;
        }

        // Execute the query and return the column types and the first rows.
        QueryService.this.executeTemplate(query, 1, null, decryptedDatasource, new ActionListener<ResultSetProcessor>() {
          @Override
          public void onResponse(ResultSetProcessor resultSetProcessor) {
            Map<String, String> types;
            List<Map<String, Object>> results;

            try {
              // A LinkedHashMap is passed so the column types keep the order in which the result
              // set reports them.
              types = resultSetProcessor.getTypes(new LinkedHashMap<>());
              results = resultSetProcessor.getRows(rowLimit, maxTextSize, new ArrayList<>());
            } catch (SQLException e) {
              listener.onFailure(new ElasticsearchException(
                      "Could not read the result set from the datasource query [{}].", e, query));
              return;
            }
            // found=true together with the types and rows. A missing datasource above gives
            // found=false with null types and rows.
            listener.onResponse(new DatasourceTypesResponse(datasourceId, version, true, types, results));
          }

          @Override
          public void onFailure(Exception e) {
            listener.onFailure(new ElasticsearchException("Could not execute the datasource query.", e));
          }
        });
      }

      @Override
      public void onFailure(final Exception e) {
        listener.onFailure(new ElasticsearchException("Could not read the datasource record [{}].", e, datasourceId));
      }
    });
  }

  /**
   * An overridable hook. Every search builds its query context through this method, so a subclass
   * can return its own QueryContext.
   */
  protected QueryContext createQueryContext(FrameworkConfig frameworkConfig, Datasource datasource,
      JdbcSchema schema, FederateJdbcConvention convention, VirtualIndexResolver virtualIndexResolver,
      ClusterSettings clusterSettings, @Nullable CancellableTask task) {
    return new QueryContext(frameworkConfig, datasource, schema, convention, virtualIndexResolver, clusterSettings,
        logger, task);
  }

  /**
   * Checks the JDBC attribute, then on the query pool builds a Calcite schema for the datasource
   * and converts the request into a virtual search. It waits until every index the request refers
   * to has answered an empty search, then hands off to executeSearch.
   */
  public void search(final SearchRequest request, Datasource targetDatasource, final VirtualIndex index,
      final ActionListener<SearchResponse> listener, @Nullable CancellableTask task) {
    checkJdbcEnabled();

    ClusterSettings clusterSettings = clusterService.getClusterSettings();

    Executor queryExecutor = this.threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {

      // Code without SpecialPermission is rejected here before the privileged block runs.
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        // unprivileged code such as scripts do not have SpecialPermission
        sm.checkPermission(new SpecialPermission());
      }

      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        // We measure how long it takes to run the query
        long start = System.currentTimeMillis();
        long intermediate = System.currentTimeMillis();
        Datasource datasource;
        try {
          // A decryption failure ends the search through the listener before any schema is built.
          datasource = datasourceService.decrypt(targetDatasource);
        } catch (Exception e) {
          listener.onFailure(e);
          return null;
        }

        // The previous context class loader is saved so the finally block can restore it on the
        // pool thread, whatever happens.
        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
        try {
          // Use Calcite's class loader as the context class loader
          Thread.currentThread().setContextClassLoader(org.apache.calcite.adapter.jdbc.JdbcSchema.class.getClassLoader());
          // Create the initial schema
          SchemaPlus rootSchema = CalciteSchema.createRootSchema(true, false).plus();
          FederateJdbcConvention jdbcConvention = this.calciteProviderService.getConvention(rootSchema, datasource,
              clusterSettings);
          JdbcSchema datasourceSchema = this.calciteProviderService.getSchema(datasource, index, jdbcConvention,
              clusterSettings);

          // Add the schema with the given datasource name
          rootSchema.add(datasource.getId(), datasourceSchema);
          logger.debug("Created schemas in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));

          // Build the framework from this schema
          final FrameworkConfig config = FrameworkConfigFactory.create(rootSchema, datasource.getId());

          QueryContext context = createQueryContext(config, datasource, datasourceSchema, jdbcConvention,
              virtualIndexResolver, clusterSettings, task);

          // We convert the search request
          SearchRequestConverter converter = new SearchRequestConverter(index, context);

          // Translate the search request
          intermediate = System.currentTimeMillis();
          final VirtualSearchRequest virtualSearchRequest = converter.convert(request);
          logger.debug("Converted search request in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));

          // The search runs only after every referenced index has answered its empty search. If
          // any of them fails, the listener's onFailure is called once.
          if (virtualSearchRequest.getIndexNames().size() > 0) {
            // Run an empty search on each referenced index and execute the search once all of them answered
            final int expectedResponseCount = virtualSearchRequest.getIndexNames().size();
            final AtomicInteger responseCount = new AtomicInteger(0);
            final AtomicBoolean failed = new AtomicBoolean(false);
            for (String indexName : virtualSearchRequest.getIndexNames()) {
              // A size-0 match_none search returns no documents. Its only effect here is to
              // succeed or fail for each referenced index.
              SearchRequest emptySearch = internalClient.prepareSearch(indexName)
                  .setSize(0)
                  .setQuery(new MatchNoneQueryBuilder())
                  .request();
              EmptySearchExecutor builder = new EmptySearchExecutor(this.internalClient, emptySearch);
              // The wrapper restores the caller's thread context when the response arrives. These
              // callbacks run after this method has returned and its finally block has restored
              // the class loader.
              builder.execute(ContextPreservingActionListener.wrapPreservingContext(
                ActionListeners.create((response) -> {
                  int check = responseCount.incrementAndGet();
                  if (check == expectedResponseCount) {
                    executeSearch(start, request, virtualSearchRequest, context, index, listener);
                  }
                }, (failure) -> {
                  // compareAndSet lets only the first failure reach the listener, even when
                  // several indices fail.
                  if (failed.compareAndSet(false, true)) {
                    listener.onFailure(failure);
                  }
                }), this.threadPool.getThreadContext()));
            }
          } else {
            // No other index is referenced
            executeSearch(start, request, virtualSearchRequest, context, index, listener);
          }

        } catch (Exception e1) {
          listener.onFailure(e1);
          return null;
        } catch (Throwable t) {
          listener.onFailure(new Exception(t));
          return null;
        } finally {
          // The loader is reset on every path out of the privileged block, including the early
          // returns from the catch clauses.
          Thread.currentThread().setContextClassLoader(oldCCL);
        }

        return null; // Void
      });
    });
  }

  /**
   * Returns the first column of the first row of the count query as the total. It returns 0 when
   * the request has no count node, and also when the query returns no rows.
   */
  private Long countHits(VirtualSearchRequest virtualSearchRequest, QueryContext context) throws SQLException {
    RelNode countNode = virtualSearchRequest.getCountNode();

    Long hits = 0L;
    if (countNode != null) {
      // The count plan is rendered with no key field, unlike the search plan.
      String countQuery = DateFormatter.toSql(countNode, context.getConvention(), null, null);
      logger.debug("Generated count query: {}", countQuery);
      Long start = System.currentTimeMillis();
      try (Connection connection = context.getConnection();
          Statement statement = context.createStatement(connection)) {
        // Cancellation is checked after the connection is opened and before the count query is
        // sent.
        context.throwIfCancelled();
        context.execute(statement, countQuery);
        try (ResultSet resultSet = statement.getResultSet()) {
          if (resultSet.next()) {
            hits = resultSet.getLong(1);
          }
        }
        logger.debug("Processed count query in {} ms", Math.max(1, System.currentTimeMillis() - start));
      }
    }
    return hits;
  }

  /**
   * Runs the SQL for the hits, the count when it is needed and the aggregations, then builds a
   * single-shard SearchResponse for the listener.
   */
  private void executeSearch(long start, final SearchRequest request, final VirtualSearchRequest virtualSearchRequest,
      final QueryContext context, final VirtualIndex index, final ActionListener<SearchResponse> listener) {
    Executor queryExecutor = this.threadPool.executor("federate.connector.query");
    // This check runs on the calling thread before anything is scheduled on the query pool. A
    // cancelled task throws here instead of queueing work.
    context.throwIfCancelled();
    queryExecutor.execute(() -> {

      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        // unprivileged code such as scripts do not have SpecialPermission
        sm.checkPermission(new SpecialPermission());
      }

      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
        try {
          // Use Calcite's class loader as the context class loader
          Thread.currentThread().setContextClassLoader(JdbcSchema.class.getClassLoader());
          long totalHits = 0L;

          SearchHits hits;
          ResultSetProcessor resultSetProcessor;

          RelNode searchNode = virtualSearchRequest.getSearchNode();
          if (searchNode != null) {
            // Convert the RelNode to SQL
            String searchQuery = DateFormatter.toSql(searchNode, context.getConvention(), null,
                index.getKeyField());

            logger.debug("Generated search query: {}", searchQuery);
            long intermediate = System.currentTimeMillis();
            // Now we can get the result set
            try (Connection connection = context.getConnection();
                Statement statement = context.createStatement(connection);) {
              context.throwIfCancelled();
              context.execute(statement, searchQuery);
              // fetchSource may be null. In that case buildSearchHits keeps every column and
              // always returns a source.
              FetchSourceContext fetchSourceContext = request.source().fetchSource();
              try (ResultSet resultSet = statement.getResultSet()) {
                // We process the result set
                resultSetProcessor = new ResultSetProcessor(resultSet, context.getConvention().getDialect(),
                    context.getTimeZone());
                context.throwIfCancelled();


                // All remaining rows of the result set become hits.
                SearchHit[] hitsArray = buildSearchHits(index,
                    context.getTimeZone().toString(),
                    resultSetProcessor,
                    resultSet,
                    virtualSearchRequest.getSortFields(),
                    fetchSourceContext);

                // If the first page has fewer hits than the page size, it holds all the hits.
                // Otherwise a count query is needed to get the total number of hits.
                if (request.source().from() <= 0 && request.source().size() > hitsArray.length) {
                  totalHits = hitsArray.length;
                } else {
                  // Close the connection before running the count query
                  connection.close();
                  // Here, we need to execute a full count(*) query
                  totalHits = countHits(virtualSearchRequest, context);
                }

                // The maximum score is 0.0 even though each hit carries a score of 1.0.
                hits = new SearchHits(hitsArray, totalHits, 0.0f);
              }
              logger.debug("Processed search query in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));
            }
          } else {
            // We don't have a search to execute, we only execute the count query
            totalHits = countHits(virtualSearchRequest, context);
            hits = new SearchHits(new SearchHit[0], totalHits, 0.0f);
            // With no search plan there are no rows. The aggregations still receive a processor,
            // built over a null result set with the same dialect and time zone.
            resultSetProcessor = new ResultSetProcessor(null, context.getConvention().getDialect(),
                context.getTimeZone());
          }

          // Compute the aggregations if any
          List<InternalAggregation> results = new ArrayList<>();
          // Each aggregation node computes its result from the same processor. Cancellation is
          // checked before each one, so a long list of aggregations can stop partway through.
          if (virtualSearchRequest.getAggregations().size() > 0) {
            for (Map.Entry<String, AggregationNode> entry : virtualSearchRequest.getAggregations().entrySet()) {
              logger.debug("Processing {} aggregation {}", entry.getValue().getAggregationBuilder().getWriteableName(),
                  entry.getValue().getAggregationBuilder().getName());

              long intermediate = System.currentTimeMillis();
              context.throwIfCancelled();
              results.add(entry.getValue().aggregate(logger, resultSetProcessor).toInternalAggregation());
              logger.debug("Processed aggregation in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));
            }
          }

          // Create the SearchResponse
          InternalSearchResponse internal = new InternalSearchResponse(hits,
              new InternalAggregations(results), null, null, virtualSearchRequest.isTimedOut(), false, 1);
          // The elapsed time is clamped to at least 1 ms. For example, a search measured at 0 ms
          // is reported as 1.
          long took = Math.max(1, System.currentTimeMillis() - start);
          // The response reports a single shard, no shard failures and empty cluster information.
          listener.onResponse(new SearchResponse(internal, null, 1, 1, 1, took, new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY));
        } catch (Exception e1) {
          listener.onFailure(e1);
          return null;
        } catch (Throwable t) {
          listener.onFailure(new Exception(t));
          return null;
        } finally {
          Thread.currentThread().setContextClassLoader(oldCCL);
        }

        return null; // Void
      });
    });
  }

  /**
   * Shared by getTypeMapping and getFieldCapabilities. It decrypts the datasource and builds the
   * virtual index mapping on the query pool. The JDBC check throws on the caller's thread before
   * the work is scheduled.
   */
  private void resolveMapping(Datasource encryptedDatasource, VirtualIndex index,
      final ActionListener<VirtualIndexMapping> listener) {
    checkJdbcEnabled();

    Executor queryExecutor = this.threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {

      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        // unprivileged code such as scripts do not have SpecialPermission
        sm.checkPermission(new SpecialPermission());
      }

      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        ClusterSettings clusterSettings = clusterService.getClusterSettings();

        Datasource datasource;
        try {
          datasource = datasourceService.decrypt(encryptedDatasource);
        } catch (Exception e) {
          listener.onFailure(e);
          return null;
        }

        try {
          VirtualIndexMapping mapping = VirtualIndexMapping.create(this.calciteProviderService, clusterSettings,
              datasource, index);
          listener.onResponse(mapping);
        } catch (ElasticsearchException e1) {
          listener.onFailure(e1);
        } catch (Throwable t) {
          // ElasticsearchExceptions reach the listener unchanged. Any other throwable, including
          // Errors, is wrapped in a generic query failure.
          listener.onFailure(new ElasticsearchException("Query execution failed.", t));
        }

        return null; // Void
      });
    });
  }

  /**
   * Builds a mapping under the type "record" of the shape
   * {"record":{"properties":{name:{"type":type}}}}, with one entry per virtual field. A later
   * field with the same name replaces an earlier one.
   */
  public void getTypeMapping(Datasource encryptedDatasource, VirtualIndex index, ActionListener<MappingMetaData> listener) {
    resolveMapping(encryptedDatasource, index, ActionListeners.create((virtualIndexMapping) -> {
      Map<String, Object> types = new HashMap<>();

      for (VirtualField field : virtualIndexMapping.getFields()) {
        Map<String, String> fieldType = new HashMap<>();
        fieldType.put("type", field.getType());
        types.put(field.getName(), fieldType);
      }

      Map<String, Object> typeMapping = new HashMap<>();
      Map<String, Object> properties = new HashMap<>();
      properties.put("properties", types);
      typeMapping.put("record", properties);

      listener.onResponse(new MappingMetaData("record", typeMapping));
    }, listener::onFailure));
  }

  /**
   * Runs synchronously on the caller's thread, with no JDBC attribute check. Each field's metadata
   * source is the JSON {name:{"type":type}}.
   */
  public Map<String, GetFieldMappingsResponse.FieldMappingMetaData> getFieldMappings(Datasource encryptedDatasource,
      VirtualIndex index) throws IOException {
    ClusterSettings clusterSettings = clusterService.getClusterSettings();

    Datasource datasource = datasourceService.decrypt(encryptedDatasource);

    VirtualIndexMapping mapping = VirtualIndexMapping.create(this.calciteProviderService, clusterSettings,
        datasource, index);

    Map<String, GetFieldMappingsResponse.FieldMappingMetaData> result = new HashMap<>();
    for (VirtualField field : mapping.getFields()) {
      Map<String, String> typeMapping = new HashMap<>();
      typeMapping.put("type", field.getType());
      Map<String, Map<String, String>> fieldMapping = new HashMap<>();
      fieldMapping.put(field.getName(), typeMapping);

      XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
      mappingBuilder.map(fieldMapping);
      final BytesReference source = BytesReference.bytes(mappingBuilder);

      GetFieldMappingsResponse.FieldMappingMetaData fieldMeta =
              new GetFieldMappingsResponse.FieldMappingMetaData(field.getName(), source);

      result.put(field.getName(), fieldMeta);
    }

    // Put last, so a column that is itself named _siren_datasource is replaced by the synthetic
    // entry.
    result.put(DATASOURCE_FIELD, new GetFieldMappingsResponse.FieldMappingMetaData(DATASOURCE_FIELD,
            buildDatasourceField(datasource.getId())));

    return result;
  }

  /**
   * Produces {"_siren_datasource":{"datasource_id":id,"type":"keyword"}}. The datasource id is
   * embedded in the field's mapping source.
   */
  private BytesReference buildDatasourceField(String datasourceId) {
    try {
      XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
      builder.startObject();
      builder.startObject(DATASOURCE_FIELD);
      builder.field("datasource_id", datasourceId);
      builder.field("type", "keyword");
      builder.endObject();
      builder.endObject();
      return BytesReference.bytes(builder);
    } catch (IOException e) {
      throw new ElasticsearchException("failed to serialize XContent of field " + DATASOURCE_FIELD, e);
    }
  }

  private long toEpochMillis(Timestamp timestamp) {
    // Converts through Instant, which keeps the absolute moment in time. Precision below a
    // millisecond is dropped.
    return timestamp.toInstant().toEpochMilli();
  }

  /**
   * Used only for the _source value. The fields map and the sort values keep the raw epoch
   * milliseconds.
   */
  private String formatTimestamp(long utcTimestamp, String timezone) {
    return DateFormatter.format(utcTimestamp, timezone, DateFormats.TIMESTAMP_FORMAT);
  }

  /**
   * Consumes the result set from its current position to its end, and each row becomes one hit.
   * The column filter, the key-field check, the shard id and the node id are all settled once,
   * before the first row is read.
   */
  @SuppressWarnings("unchecked")
  private SearchHit[] buildSearchHits(VirtualIndex index, String timezone, ResultSetProcessor resultSetProcessor,
      ResultSet resultSet,
      List<String> sortFields,
      @Nullable FetchSourceContext fetchSourceContext) throws SQLException, IOException {
    List<SearchHit> hits = new ArrayList<>();
    // Iterate and build the hits
    String keyFieldName = index.getKeyField();
    boolean keyFound = resultSetProcessor.hasColumn(keyFieldName);
    Function<Map<String, ?>, Map<String, Object>> sourceFilter = fetchSourceContext == null ? null : fetchSourceContext.getFilter();
    Set<String> filteredColumnNames;
    // There are three cases. With no filter, every column is kept. With fetchSource false, the set
    // is empty and every column is dropped. Otherwise the filter is applied to the processor's row
    // map, and the names it keeps are encoded so they can be compared with the encoded column
    // names.
    if (sourceFilter == null) {
      filteredColumnNames = null;
    } else if (!fetchSourceContext.fetchSource()) {
      filteredColumnNames = Collections.emptySet();
    } else {
      Map<String, Object> filteredColumnMap = sourceFilter.apply(resultSetProcessor.getRowMap());
      filteredColumnNames = filteredColumnMap.keySet().stream()
              .map(DateFormatter::encodeFieldName)
              .collect(Collectors.toSet());
    }

    // A configured key field that is missing from the columns fails the whole page. An empty key
    // field falls through to random ids below.
    if (!StringUtils.isEmpty(keyFieldName) && !keyFound) {
      throw new ElasticsearchException(String.format("Key field %s not found.", keyFieldName));
    }

    // Every hit claims shard 1 of an index whose name is also used as its uuid, on the local node.
    ShardId shardId = new ShardId(index.getName(), index.getName(), 1);
    String nodeId = this.clusterService.localNode().getId();
    String documentType = "record";
    // Duplicates are detected only within this page, not across pages.
    Set<String> keys = new HashSet<>();

    while (resultSet.next()) {
      // Each sort field is seeded with null, so containsKey marks the columns to copy into the
      // sort values. A sort field without a matching non-null column keeps a null sort value.
      Map<String, Object> sortFieldValues = new HashMap<>();
      for (String fieldName: sortFields) {
        // Note that the fieldName here is not encoded!
        sortFieldValues.put(fieldName, null);
      }

      Map<String, DocumentField> fields = new HashMap<>();
      Map<String, Object> hitMap = new HashMap<>();
      XContentBuilder sourceBuilder = JsonXContent.contentBuilder();
      sourceBuilder.startObject();

      for (int columnIndex = 0; columnIndex < resultSetProcessor.getColumnCount(); columnIndex++) {
        // A null value is left out of the source, out of the fields map and out of the sort
        // values.
        if (resultSetProcessor.getRawValue(columnIndex) == null) {
          // We skip null values
          continue;
        }
        String fieldName = resultSetProcessor.getColumnName(columnIndex);
        String encodedFieldName = DateFormatter.encodeFieldName(fieldName);

        // Skip filtered out columns and internal attributes added to the resultset
        if (((filteredColumnNames != null) && !filteredColumnNames.contains(encodedFieldName)) || fieldName.startsWith("_SIREN_INTERNAL")) {
          continue;
        }

        // getColumnValue takes the index plus one, while getRawValue and getColumnName take the
        // zero-based index.
        Object fieldValue = resultSetProcessor.getColumnValue(columnIndex + 1);

        // A timestamp appears three times: in fields and in the sort values as epoch milliseconds,
        // and in the source as a formatted string in the request's time zone.
        if (fieldValue instanceof Timestamp) {
          long utcTimestamp = toEpochMillis((Timestamp) fieldValue);
          fields.put(encodedFieldName, new DocumentField(encodedFieldName, Collections.singletonList(utcTimestamp)));
          // Add top sort field if any
          if (sortFieldValues.containsKey(fieldName)) {
            sortFieldValues.put(fieldName, utcTimestamp);
          }
          sourceBuilder.field(encodedFieldName, formatTimestamp(utcTimestamp, timezone));
        } else {
          // Add top sort field if any
          if (sortFieldValues.containsKey(fieldName)) {
            sortFieldValues.put(fieldName, fieldValue);
          }
          // Every value that is not a timestamp goes into the source unchanged and never into the
          // fields map.
          sourceBuilder.field(encodedFieldName, fieldValue);
        }
      }
      sourceBuilder.endObject();

      String id;
      // Only if there is a key field
      if (keyFound) {
        // The id is the key column's value read as a string. Without a key field, each hit gets a
        // random UUID, so its id changes on every request.
        id = resultSet.getString(keyFieldName);
      } else {
        id = UUID.randomUUID().toString();
      }

      // A repeated key fails the whole search rather than dropping the duplicate row.
      if (keys.contains(id)) {
        throw new ElasticsearchParseException(
            "Found duplicate primary key {} in resultset, please check the primary key setting for the virtual index {}.",
            id, index.getName());
      }
      keys.add(id);

      hitMap.put("_id", id);
      hitMap.put("_index", index.getName());
      hitMap.put("_score", 1.0f);
      hitMap.put("_version", 1L);
      hitMap.put("_type", new Text(documentType));
      hitMap.put("_shard", shardId);
      hitMap.put("_node", nodeId);
      // With fetchSource false the hit has no source at all. Otherwise the built source is kept,
      // which may be an empty object when the filter excluded every column.
      if (fetchSourceContext != null && !fetchSourceContext.fetchSource()) {
        hitMap.put("_source", null);
      } else {
        hitMap.put("_source", BytesReference.bytes(sourceBuilder));
      }
      hitMap.put("fields", fields);

      // Only set the sort values if there are sort fields
      if (sortFields.size() > 0) {
        Object[] sortFieldList = new Object[sortFields.size()];
        DocValueFormat[] docValueFormats = new DocValueFormat[sortFields.size()];
        for (int i = 0; i < sortFields.size(); i++) {

          Object value = sortFieldValues.get(sortFields.get(i));

          // Boolean sort values are returned as ints
          if ((value != null) && (value instanceof Boolean)) {
            if (((Boolean) value).booleanValue()) {
              sortFieldList[i] = 1;
            } else {
              sortFieldList[i] = 0;
            }
          } else {
            sortFieldList[i] = value;
          }
          // Every sort value uses the RAW format, so values are not converted for display.
          docValueFormats[i] = DocValueFormat.RAW;
        }
        hitMap.put("sort", new SearchSortValues(sortFieldList, docValueFormats));
      }

      hits.add(SearchHit.createFromMap(hitMap));
    }

    return hits.toArray(new SearchHit[0]);
  }

  public void getFieldCapabilities(FieldCapabilitiesRequest request, Datasource encryptedDatasource, VirtualIndex index,
      final ActionListener<FieldCapabilitiesNodeResponse> listener) {
    // Answers from the resolved mapping. The name "*" selects every field and ends the scan; other
    // names are kept only when they match a field exactly, and unknown names are dropped silently.
    // For example, "a*" matches only a field literally named "a*".
    resolveMapping(encryptedDatasource, index, ActionListeners.create((virtualIndexMapping) -> {
      Map<String, Map<String, FieldCapability>> responseMap = new HashMap<>();
      Map<String, FieldCapability> indexMap = new HashMap<>();

      Map<String, VirtualField> fieldMap = virtualIndexMapping.getFields().stream()
          .collect(Collectors.toMap(VirtualField::getName, Function.identity()));

      // Get the actual fields
      Set<String> fieldNames = new HashSet<>();
      String[] requestFields = request.getFields();
      for (String fieldName : requestFields) {
        if (fieldName.equals("*")) {
          fieldNames.addAll(fieldMap.keySet());
          break;
        } else if (fieldMap.containsKey(fieldName)) {
          fieldNames.add(fieldName);
        }
      }

      // create the corresponding response
      for(String name : fieldNames) {
        VirtualField field = fieldMap.get(name);
        indexMap.put(name, new FieldCapability(field.getName(), field.getType(), field.isSearchable(), field.isAggregatable()));
      }

      // Without merging, the capabilities are keyed by index name and then by field. With merging,
      // they are keyed by field name and then by field type, with exactly one type per field.
      if (!request.isMergeResults()) {
        responseMap.put(index.getName(), indexMap);
      } else {
        for (Map.Entry<String, FieldCapability> entry : indexMap.entrySet()) {
          Map<String, FieldCapability> typeMap = new HashMap<>();
          typeMap.put(entry.getValue().getType(), entry.getValue());
          responseMap.put(entry.getKey(), typeMap);
        }
      }

      listener.onResponse(new FieldCapabilitiesNodeResponse(responseMap));
    }, listener::onFailure));
  }

  /**
   * Runs synchronously on the caller's thread. It decrypts the datasource and lets its dialect
   * build the select statement for the virtual index, without opening a connection.
   */
  public String getDialectQuery(Datasource encryptedDatasource, VirtualIndex virtualIndex) throws SQLException {
    ClusterSettings clusterSettings = clusterService.getClusterSettings();

    Datasource decryptedDatasource = datasourceService.decrypt(encryptedDatasource);

    FederateDialect dialect = this.calciteProviderService.getDialect(decryptedDatasource, clusterSettings);

    return dialect.buildSelectStatement(virtualIndex);
  }

  @Override
  protected void doStart() {
    logger.info("Starting connector query service");
    // Force calcite init
    try {
      // Loading the class initializes the Calcite driver. If loading fails, the error is only
      // logged and the component still starts.
      Class.forName("org.apache.calcite.jdbc.Driver");
    } catch (ClassNotFoundException e) {
        logger.error("Could not load Calcite JDBC driver.");
        e.printStackTrace();
    }
  }

  @Override
  protected void doStop() {
    logger.info("Stopping connector query service");
    // Closing the loader happens at stop, so a search that is still running may lose its
    // datasource resources.
    this.calciteProviderService.close();
  }

  /**
   * Nothing is released here. All cleanup happens in doStop.
   */
  @Override
  protected void doClose() {
  }
}
