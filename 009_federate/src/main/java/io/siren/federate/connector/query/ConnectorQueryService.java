/*
 * Runs Elasticsearch-style operations against external JDBC datasources. It can check a stored
 * datasource with a trivial query, list its catalogs, schemas and tables, answer search requests
 * on virtual indices by translating them to SQL through Calcite, and derive mappings and field
 * capabilities from table structure. Most entry points decrypt the datasource through the
 * datasource service and then move blocking JDBC work onto the "federate.connector.query" executor
 * inside a privileged block, reporting only through the supplied listener. Search runs in two
 * stages: search converts the request and waits on empty searches against any referenced indices,
 * then runSearchQuery executes SQL and builds hits, counts and aggregations. resolveMapping feeds
 * both getMapping and getFieldCapabilities.
 */
package io.siren.federate.connector.query;

import io.siren.federate.connector.action.FieldCapability;
import io.siren.federate.connector.action.FieldCapsResponse;
import io.siren.federate.connector.action.check.EmptySearchExecutor;
import io.siren.federate.connector.action.datasource.get.GetDatasourceBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.action.datasource.validate.ConnectorQueryResponse;
import io.siren.federate.connector.action.datasource.validate.DatasourceRequest;
import io.siren.federate.connector.action.indices.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.client.AuthenticatedClient;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.metadata.catalog.CatalogRequest;
import io.siren.federate.connector.metadata.catalog.CatalogResponse;
import io.siren.federate.connector.provider.CalciteProviderService;
import io.siren.federate.connector.aggregation.histogram.AggregationTranslator;
import io.siren.federate.connector.query.dialect.Dialect;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.virtualindex2.IndexInfo;
import io.siren.federate.connector.virtualindex2.VirtualIndexField;
import io.siren.federate.connector.virtualindex2.VirtualIndexMapping;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.commons.lang.StringUtils;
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
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchSortValues;
import org.elasticsearch.search.aggregations.InternalAggregation;
import org.elasticsearch.search.aggregations.InternalAggregations;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.internal.InternalSearchResponse;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Lifecycle component: start loads the Calcite JDBC driver, and stop closes the Calcite provider
 * service. Everything else is request-driven through the public methods.
 */
public class ConnectorQueryService extends AbstractLifecycleComponent {

  /**
   * Name of the extra keyword field that getFieldMappings adds to every virtual index so the
   * owning datasource id can be exposed alongside the table columns.
   */
  public static final String SIREN_DATASOURCE_FIELD = "_siren_datasource";
  /**
   * Validation statement for every dialect except Oracle, which needs a FROM clause and gets its
   * own variant in validateDatasource.
   */
  private static final String VALIDATION_QUERY = "SELECT 1 AS N";
  /**
   * Placeholder key used in the metadata response when the datasource reports no catalogs or no
   * schemas, so the nested map always has a level to hang schemas and tables on.
   */
  private static final String EMPTY_NAME = "";

  /**
   * Read once from the node setting at construction. The JDBC entry points throw synchronously
   * when it is false, before any listener is called.
   */
  private final boolean jdbcEnabled;
  private final DatasourceService datasourceService;
  private final ClusterService clusterService;
  /**
   * Client obtained from the authenticated client service; it is used for the datasource lookups
   * in validateDatasource and fetchDatasourceMetadata.
   */
  private final Client client;
  /**
   * Separate client used only to send the empty pre-check searches before a virtual search runs.
   */
  private final Client internalClient;
  private final CalciteProviderService calciteProviderService;
  private final ThreadPool threadPool;
  private final VirtualIndexResolver virtualIndexResolver;

  @Inject
  public ConnectorQueryService(final Settings settings, final VirtualIndexResolver virtualIndexResolver, final AuthenticatedClient clientService, final DatasourceService datasourceService,
      final ClusterService clusterService, final CalciteProviderService calciteProviderService, final Client internalClient, final ThreadPool threadPool) {
    super(settings);
    this.jdbcEnabled = ConnectorSettings.JDBC_NODE_ATTR_SETTING.get(settings);
    this.virtualIndexResolver = virtualIndexResolver;
    this.client = clientService.getClient();
    this.internalClient = internalClient;
    this.datasourceService = datasourceService;
    this.clusterService = clusterService;
    this.calciteProviderService = calciteProviderService;
    this.threadPool = threadPool;
  }

  /**
   * Looks the datasource up by id and version, decrypts it, then opens a connection and runs a
   * one-row query on the query executor. A missing datasource is answered with a response whose
   * two flags are false, not with a failure. Decryption errors go to the listener unchanged, and
   * any error during the JDBC round trip is wrapped with the datasource id.
   */
  public void validateDatasource(final DatasourceRequest request, final ActionListener<ConnectorQueryResponse> listener) {
    if (!jdbcEnabled) {
      // Thrown directly to the caller rather than passed to the listener, so callers must be ready
      // for an exception before any callback.
      throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
    }
    ClusterSettings clusterSettings = clusterService.getClusterSettings();
    GetDatasourceBuilder getDatasourceRequest = new GetDatasourceBuilder(client);
    getDatasourceRequest.setId(request.getId());
    getDatasourceRequest.setVersion(request.getVersion());
    getDatasourceRequest.execute(new ActionListener<GetDatasourceResponse>() {
      @Override
      public void onResponse(final GetDatasourceResponse getDatasourceResponse) {
        if (getDatasourceResponse.isFound()) {
          Datasource datasource;
          try {
            datasource = datasourceService.decrypt(getDatasourceResponse.getDatasource());
          } catch (Exception e) {
            listener.onFailure(e);
            return;
          }
          // Connection and query work is moved off the calling thread because JDBC calls block;
          // the lookup callback itself may run on a transport thread.
          Executor queryExecutor = threadPool.executor("federate.connector.query");
          queryExecutor.execute(() -> {
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
              try {
                SqlDialect dialect = calciteProviderService.getDialect(datasource, clusterSettings);
                // Oracle rejects a SELECT without FROM, so it gets the DUAL form; every other
                // dialect uses VALIDATION_QUERY.
                String validationQuery = dialect.getDatabaseProduct() == SqlDialect.DatabaseProduct.ORACLE ? "SELECT 1 AS N FROM DUAL" : VALIDATION_QUERY;
                DataSource dataSource = calciteProviderService.getDataSource(datasource, clusterSettings);
                try (Connection targetConnection = dataSource.getConnection(); Statement statement = targetConnection.createStatement()) {
                  // Timeout is read from cluster settings at execution time, so a dynamic change
                  // applies to the next validation without restarting.
                  statement.setQueryTimeout(clusterService.getClusterSettings().get(ConnectorSettings.QUERY_TIMEOUT_SETTING));
                  statement.execute(validationQuery);
                }
                // Both flags are true only after the statement executed without throwing; the
                // result set content is never inspected.
                ConnectorQueryResponse response = new ConnectorQueryResponse(datasource.getId(), datasource.getVersion(), true, true);
                listener.onResponse(response);
              } catch (Throwable e) {
                // Catches Throwable so that driver errors such as linkage problems still reach the
                // listener instead of dying silently on the executor thread.
                listener.onFailure(new ElasticsearchException("Could not validate datasource [{}].", e, datasource.getId()));
              }
              return null;
            });
          });
        } else {
          listener.onResponse(new ConnectorQueryResponse(request.getId(), request.getVersion(), false, false));
        }
      }

      @Override
      public void onFailure(Exception e) {
        listener.onFailure(e);
      }
    });
  }

  /**
   * Drills down one level per request. With no catalog requested it returns the catalog names.
   * With a catalog but no schema it returns that catalog's schemas. With both it returns the
   * tables and views of that schema. Datasources without catalogs or schemas get an empty-name
   * level instead, so the result is always a map of catalog to schema to table names. A requested
   * catalog or schema that does not exist fails with a parse exception.
   */
  public void fetchDatasourceMetadata(final CatalogRequest request, final ActionListener<CatalogResponse> listener) {
    if (!jdbcEnabled) {
      throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
    }
    ClusterSettings clusterSettings = clusterService.getClusterSettings();
    GetDatasourceBuilder getDatasourceRequest = new GetDatasourceBuilder(client);
    getDatasourceRequest.setId(request.getDatasourceId());
    getDatasourceRequest.execute(new ActionListener<GetDatasourceResponse>() {
      @Override
      public void onResponse(GetDatasourceResponse getDatasourceResponse) {
        if (getDatasourceResponse.isFound()) {
          Datasource datasource;
          try {
            datasource = datasourceService.decrypt(getDatasourceResponse.getDatasource());
          } catch (Exception e) {
            listener.onFailure(e);
            return;
          }
          Executor queryExecutor = threadPool.executor("federate.connector.query");
          queryExecutor.execute(() -> {
            AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
              try {
                Dialect sqlDialect = calciteProviderService.getDialect(datasource, clusterSettings);
                try {
                  DataSource dataSource = calciteProviderService.getDataSource(datasource, clusterSettings);
                  try (Connection connection = dataSource.getConnection()) {
                    DatabaseMetaData sqlMetadata = connection.getMetaData();

                    // catalogs
                    String currentCatalog = null;
                    // Some drivers throw from getCatalog or getSchema; failures here are swallowed
                    // so the metadata walk can continue, and empty strings are normalised to null.
                    try {
                      currentCatalog = connection.getCatalog();
                    } catch (Throwable t) {
                      // ignore failures when reading the current catalog
                    }
                    if (StringUtils.isEmpty(currentCatalog)) {
                      currentCatalog = null;
                    }
                    String currentSchema = null;
                    try {
                      currentSchema = connection.getSchema();
                    } catch (Throwable t) {
                      // ignore failures when reading the current schema
                    }
                    if (StringUtils.isEmpty(currentSchema)) {
                      currentSchema = null;
                    }
                    // trimToNull makes blank request values count as "not requested", so a catalog
                    // of "  " behaves like no catalog at all.
                    String catalog = StringUtils.trimToNull(request.getCatalog());
                    String schema = StringUtils.trimToNull(request.getSchema());

                    // Counts every non-empty catalog, including ones filtered out by the requested
                    // name. This distinguishes "datasource has no catalogs" (zero) from "requested
                    // catalog did not match" (positive count but missing key).
                    int numberOfCatalogs = 0;
                    Map<String, Map<String, List<String>>> response = new HashMap<>();
                    if (sqlDialect.supportsCatalogs()) {
                      try (ResultSet catalogResultSet = sqlMetadata.getCatalogs()) {
                        while (catalogResultSet.next()) {
                          String currentCatalogName = catalogResultSet.getString(1);
                          if (StringUtils.isEmpty(currentCatalogName)) continue;
                          numberOfCatalogs++;
                          if (catalog != null && !currentCatalogName.equals(catalog)) continue;
                          response.put(currentCatalogName, new HashMap<>());
                        }
                      } catch (Throwable t) {
                        // Thrown inside the try so the surrounding catch for
                        // ElasticsearchException passes it to the listener as is.
                        throw new ElasticsearchException("An error occurred while fetching catalogs in datasource [{}].", t, datasource.getId());
                      }
                    }
                    // Example: a driver returning no catalogs yields {"": {}}, and the walk
                    // continues into schemas under that empty key.
                    if (numberOfCatalogs == 0) {
                      // no catalog found, use an empty catalog name
                      response.put(EMPTY_NAME, new HashMap<>());
                    }

                    // shortcut if no catalog is requested
                    if (catalog == null && numberOfCatalogs > 0) {
                      // Early exit for the top level: the response maps each catalog name to an
                      // empty schema map.
                      listener.onResponse(new CatalogResponse(datasource.getId(), true, response));
                      return null;
                    }
                    // if a catalog is specified, check it exists
                    if (catalog != null && !response.containsKey(catalog)) {
                      // Only reachable when the datasource has catalogs; with zero catalogs a
                      // non-null catalog would also land here, because the only key is the empty
                      // name and trimToNull never yields an empty string.
                      throw new ElasticsearchParseException("Catalog [{}] not found.", catalog);
                    }

                    // schemas
                    Map<String, List<String>> catalogMap;
                    // When there are no catalogs the requested catalog is necessarily null, so the
                    // schemas go under the empty-name entry; otherwise they go under the requested
                    // catalog, which the check above guarantees exists.
                    if (numberOfCatalogs == 0) {
                      catalogMap = response.get(EMPTY_NAME);
                    }
                    else {
                      catalogMap = response.get(catalog);
                    }

                    int numberOfSchemas = 0;
                    // MSSQL is sent to the table-derivation branch even when its dialect reports
                    // schema support, as are dialects without schemas.
                    if (sqlDialect.supportsSchemas() && !sqlDialect.getDatabaseProduct().equals(SqlDialect.DatabaseProduct.MSSQL)) {
                      if (numberOfCatalogs == 0) {
                        // Without catalogs the unfiltered getSchemas() is used; with catalogs the
                        // schemas are restricted to the requested catalog.
                        try (ResultSet schemaResultSet = sqlMetadata.getSchemas()) {
                          while (schemaResultSet.next()) {
                            String currentSchemaName = schemaResultSet.getString(1);
                            if (StringUtils.isEmpty(currentSchemaName)) continue;
                            numberOfSchemas++;
                            if (schema != null && !currentSchemaName.equals(schema)) continue;
                            // Only the requested schema, or every schema when none was requested,
                            // gets an empty table list; numberOfSchemas still counts all non-empty
                            // names.
                            catalogMap.put(currentSchemaName, new ArrayList<String>());
                          }
                        } catch (Throwable t) {
                          throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
                        }
                      } else {
                        try (ResultSet schemaResultSet = sqlMetadata.getSchemas(catalog, null)) {
                          while (schemaResultSet.next()) {
                            String currentSchemaName = schemaResultSet.getString(1);
                            if (StringUtils.isEmpty(currentSchemaName)) continue;
                            numberOfSchemas++;
                            if (schema != null && !currentSchemaName.equals(schema)) continue;
                            catalogMap.put(currentSchemaName, new ArrayList<String>());
                          }
                        } catch (Throwable t) {
                          throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
                        }
                      }
                    } else {
                      // derive the schemas from the tables
                      try (ResultSet schemaResultSet = sqlMetadata.getTables(catalog, null, null, null)) {
                        while (schemaResultSet.next()) {
                          String currentSchemaName = schemaResultSet.getString(2);
                          if (StringUtils.isEmpty(currentSchemaName) || catalogMap.containsKey(currentSchemaName)) continue;
                          numberOfSchemas++;
                          if (schema != null && !currentSchemaName.equals(schema)) continue;
                          catalogMap.put(currentSchemaName, new ArrayList<String>());
                        }
                      } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
                      }
                    }

                    List<String> resourceList;
                    // With no schemas the tables go into a fresh list under the empty-name schema;
                    // otherwise into the requested schema's list. That list is null only when no
                    // schema was requested, a case that returns below before the list is used.
                    if (numberOfSchemas == 0) {
                      // no schema found, use an empty schema name
                      resourceList = new ArrayList<String>();
                      catalogMap.put(EMPTY_NAME, resourceList);
                    } else {
                      resourceList = catalogMap.get(schema);
                    }

                    // shortcut if no schema is requested
                    if (schema == null && numberOfSchemas > 0) {
                      // Early exit for the middle level: the catalog entry maps each schema name
                      // to an empty table list.
                      listener.onResponse(new CatalogResponse(datasource.getId(), true, response));
                      return null;
                    }
                    // if a schema is specified, check it exists
                    if (schema != null && !catalogMap.containsKey(schema)) {
                      // Like the catalog case, this surfaces through the ElasticsearchException
                      // catch as a parse failure naming the schema.
                      throw new ElasticsearchParseException("Schema [{}] not found.", schema);
                    }

                    // fetch resources
                    String schemaPattern = numberOfSchemas == 0 ? null : schema;
                    // Passing null as schema pattern when there are no schemas lists tables
                    // regardless of schema; catalog is null when there are no catalogs, which
                    // likewise does not restrict the catalog.
                    try (ResultSet resourcesResultSet = sqlMetadata.getTables(catalog, schemaPattern, null, null)) {
                      while (resourcesResultSet.next()) {
                        String currentResourceName = resourcesResultSet.getString(3);
                        String currentResourceType = resourcesResultSet.getString(4);
                        if (StringUtils.isEmpty(currentResourceName) || StringUtils.isEmpty(currentResourceType)) continue;
                        // Spaces become underscores before the type test, so "SYSTEM TABLE"
                        // becomes "SYSTEM_TABLE" and is accepted, "MATERIALIZED VIEW" is accepted,
                        // and types such as "SEQUENCE" or "SYNONYM" are dropped.
                        currentResourceType = currentResourceType.replace(' ', '_');
                        // accept only TABLE* and VIEW* types
                        if (!StringUtils.contains(currentResourceType, "TABLE") && !StringUtils.contains(currentResourceType, "VIEW")) {
                          continue;
                        }
                        resourceList.add(currentResourceName);
                      }
                    } catch (Throwable t) {
                      throw new ElasticsearchException("An error occurred while fetching resources for datasource [{}].", t, datasource.getId());
                    }

                    // Full drill-down result: one catalog entry containing one schema entry whose
                    // list holds the accepted table and view names.
                    listener.onResponse(new CatalogResponse(datasource.getId(), true, response));
                  }
                } catch (ElasticsearchException e) {
                  // Metadata errors raised above are already ElasticsearchExceptions with a
                  // message and are forwarded unchanged; anything else is wrapped with the
                  // datasource id.
                  listener.onFailure(e);
                } catch (Throwable t) {
                  listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId()));
                }
              } catch (ElasticsearchException e) {
                // Outer handlers cover failures from getDialect, which runs before the inner try.
                listener.onFailure(e);
              } catch (Throwable t) {
                listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId()));
              }
              return null;
            });
          });
        } else {
          // Unknown datasource id is reported as not found with a null map rather than as a
          // failure.
          listener.onResponse(new CatalogResponse(request.getDatasourceId(), false, null));
        }
      }

      @Override
      public void onFailure(Exception e) {
        listener.onFailure(e);
      }
    });
  }

  /**
   * First stage of a virtual index search. It decrypts the datasource, builds a per-request
   * Calcite root schema holding the datasource's JDBC schema, and converts the Elasticsearch
   * request into SQL plans. Any indices the converted request refers to are checked with empty
   * searches first. The second stage, runSearchQuery, starts only after all checks succeed, or
   * immediately when there are none. Failures anywhere go to the listener.
   */
  public void search(final SearchRequest request, final Datasource targetDatasource, final IndexInfo index, final ActionListener<SearchResponse> listener) {
    if (!jdbcEnabled) {
      throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
    }
    ClusterSettings clusterSettings = clusterService.getClusterSettings();

    Executor queryExecutor = threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        // Elasticsearch requires plugins to hold SpecialPermission before entering a privileged
        // block; the check only applies when a security manager is installed.
        sm.checkPermission(new SpecialPermission());
      }
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {

        // start is carried into runSearchQuery, so the reported took time covers decryption,
        // conversion and the empty pre-check searches as well as the SQL work.
        long start = System.currentTimeMillis();
        long intermediate = System.currentTimeMillis();
        Datasource datasource;
        try {
          datasource = datasourceService.decrypt(targetDatasource);
        } catch (Exception e) {
          listener.onFailure(e);
          return null;
        }
        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
        try {

          // Calcite loads its generated and adapter classes through the context class loader, so
          // it is switched to the loader of JdbcSchema for the conversion and restored in the
          // finally block.
          Thread.currentThread().setContextClassLoader(JdbcSchema.class.getClassLoader());

          // A fresh root schema per request, so schemas registered here never leak between
          // searches or datasources.
          final SchemaPlus rootSchema = CalciteSchema.createRootSchema(true, false).plus();
          CalciteConvention jdbcConvention = calciteProviderService.getConvention(rootSchema, datasource, clusterSettings);
          JdbcSchema datasourceSchema = calciteProviderService.getSchema(datasource, index, jdbcConvention, clusterSettings);
          // Registered under the datasource id, the same name handed to the framework config
          // below, so converted plans resolve tables under that schema.
          rootSchema.add(datasource.getId(), datasourceSchema);

          logger.debug("Created schemas in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));
          final FrameworkConfig config = FrameworkConfigFactory.create(rootSchema, datasource.getId());
          QueryContext context = new QueryContext(config, datasource, datasourceSchema, jdbcConvention, virtualIndexResolver, clusterSettings);

          SearchConverter converter = new SearchConverter(index, context);
          intermediate = System.currentTimeMillis();
          VirtualSearchRequest virtualSearchRequest = converter.convert(request);
          logger.debug("Converted search request in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));
          // The pre-check search goes through the internal client for each index name the
          // conversion reports, presumably to surface errors such as missing indices. A shared
          // counter releases the SQL stage only when every check has answered; a single failure
          // reports to the listener and the SQL stage never starts.
          if (virtualSearchRequest.getIndexNames().size() > 0) {
            // run an empty search on each index before executing the query
            int expectedResponseCount = virtualSearchRequest.getIndexNames().size();
            AtomicInteger responseCount = new AtomicInteger(0);
            AtomicBoolean failed = new AtomicBoolean(false);
            for (String indexName : virtualSearchRequest.getIndexNames()) {
              // Size 0 with match_none touches the index without returning any documents.
              SearchRequest emptySearch = internalClient.prepareSearch(indexName).setSize(0).setQuery(new MatchNoneQueryBuilder()).request();
              EmptySearchExecutor builder = new EmptySearchExecutor(internalClient, emptySearch);
              // Wrapping preserves the current thread context, such as request headers, for the
              // callbacks that later run the SQL stage.
              builder.execute(ContextPreservingActionListener.wrapPreservingContext(new ActionListener<SearchResponse>() {
                @Override
                public void onResponse(final SearchResponse checkResponse) {
                  int check = responseCount.incrementAndGet();
                  // Example: with three indices, only the third successful response sees check ==
                  // 3 and starts runSearchQuery, exactly once.
                  if (check == expectedResponseCount) {
                    // all empty searches answered, execute the search
                    runSearchQuery(start, request, virtualSearchRequest, context, index, listener);
                  }
                }

                @Override
                public void onFailure(Exception e) {
                  // compareAndSet lets only the first failing check notify the listener, so
                  // several failures never produce several failure callbacks.
                  if (failed.compareAndSet(false, true)) {
                    listener.onFailure(e);
                  }
                }
              }, threadPool.getThreadContext()));
            }
          } else {
            runSearchQuery(start, request, virtualSearchRequest, context, index, listener);
          }
        } catch (Exception e) {
          listener.onFailure(e);
        } catch (Throwable t1) {
          // Non-Exception throwables such as errors from Calcite are wrapped because the listener
          // accepts only Exception.
          listener.onFailure(new Exception(t1));
        } finally {
          Thread.currentThread().setContextClassLoader(oldCCL);
        }
        return null;
      });
    });
  }

  /**
   * Runs the converted count plan as SQL and returns the first column of the first row. It returns
   * 0 when there is no count plan or the query yields no rows. The connection and statement are
   * closed before returning; SQL errors propagate to the caller.
   */
  private Long countHits(final VirtualSearchRequest virtualSearchRequest, final QueryContext context) throws SQLException {
    RelNode countNode = virtualSearchRequest.getCountNode();
    Long hits = 0L;
    if (countNode != null) {
      // SQL is generated against the request's JDBC schema so the target dialect's syntax is used.
      String countQuery = DateKeyFormatter.toSql(countNode, context.getJdbcSchema(), null);
      logger.debug("Generated count query: {}", countQuery);
      Long start = System.currentTimeMillis();
      try (Connection connection = context.getConnection(); Statement statement = context.createStatement(connection)) {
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
   * Second stage of a search, run on the query executor. It executes the search plan and turns the
   * rows into hits, determines the total hit count, translates each aggregation, and assembles a
   * single-shard SearchResponse. Any failure, including SQL errors from countHits, reaches the
   * listener. The context class loader is swapped here too because this runs on a different thread
   * than search.
   */
  private void runSearchQuery(final long start, final SearchRequest request, final VirtualSearchRequest virtualSearchRequest,
      final QueryContext context, final IndexInfo index, final ActionListener<SearchResponse> listener) {
    // perform search in the thread pool
    Executor queryExecutor = threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkPermission(new SpecialPermission());
      }
      AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
        ClassLoader oldCCL = Thread.currentThread().getContextClassLoader();
        try {
          // Configured timezone drives how ResultSetProcessor reads date values; ZoneId.of throws
          // for an invalid id, which is then reported as a failure.
          final String timezone = context.getConfig().getSettings().getTimezone();
          Thread.currentThread().setContextClassLoader(JdbcSchema.class.getClassLoader());

          final ResultSetProcessor resultSetProcessor = new ResultSetProcessor(context.getJdbcSchema().getDialect(), ZoneId.of(timezone));

          SearchHits hits;
          long totalHits = 0;
          RelNode searchNode = virtualSearchRequest.getSearchNode();
          if (searchNode != null) {
            // Without a search plan there are no hits to fetch, and only the count is computed in
            // the else branch.
            String searchQuery = DateKeyFormatter.toSql(searchNode, context.getJdbcSchema(), null);
            logger.debug("Generated search query: {}", searchQuery);

            long intermediate = System.currentTimeMillis();
            try (Connection connection = context.getConnection(); Statement statement = context.createStatement(connection)) {
              context.execute(statement, searchQuery);
              FetchSourceContext fetchSourceContext = request.source().fetchSource();
              try (ResultSet resultSet = statement.getResultSet()) {
                // Hits are built while the result set is open because buildSearchHits reads it row
                // by row.
                SearchHit[] hitsArray = buildSearchHits(index, totalHits, context.getZoneId().toString(), resultSetProcessor, resultSet,
                    virtualSearchRequest.getSortFields(), fetchSourceContext);
                // Row count is trusted as the total only when it is the first page and not full.
                // Example: size 10, from 0 and 7 rows gives 7 total without a count query. 10
                // rows, or any from above 0, runs the count query because more matches may exist.
                if (request.source().from() > 0 || request.source().size() <= hitsArray.length) {
                  totalHits = countHits(virtualSearchRequest, context);
                } else {
                  totalHits = hitsArray.length;
                }
                // Max score is reported as 0 while each hit carries a score of 1.
                hits = new SearchHits(hitsArray, totalHits, 0f);
              }
              logger.debug("Processed search query in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));
            }

          } else {
            // Count-only path, such as a size-zero request, still reports the total through an
            // empty hit array.
            totalHits = countHits(virtualSearchRequest, context);
            hits = new SearchHits(new SearchHit[0], totalHits, 0f);
          }

          // process aggregations
          List<InternalAggregation> results = new ArrayList<>();
          // Each aggregation translator builds its own result; results keep the map's iteration
          // order.
          if (virtualSearchRequest.getAggregations().size() > 0) {
            for (Map.Entry<String, AggregationTranslator> entry : virtualSearchRequest.getAggregations().entrySet()) {
              logger.debug("Processing {} aggregation {}", entry.getValue().getAggregation().getWriteableName(), entry.getValue().getAggregation()
                  .getName());
              long intermediate = System.currentTimeMillis();
              results.add(entry.getValue().translate(logger, resultSetProcessor).build());
              logger.debug("Processed aggregation in {} ms", Math.max(1, System.currentTimeMillis() - intermediate));
            }
          }

          // Wraps hits, the translated aggregations and the converted suggest into a non-timed-out
          // response.
          InternalSearchResponse internal = new InternalSearchResponse(hits, new InternalAggregations(results), null, null,
              virtualSearchRequest.getSuggest(), false, 1);

          long took = Math.max(1, System.currentTimeMillis() - start);
          // Reported as one shard on the virtual index, with no scroll id and no shard failures.
          listener.onResponse(new SearchResponse(internal, null, 1, 1, 1, took, new ShardSearchFailure[0]));
        } catch (Exception e) {
          listener.onFailure(e);
        } catch (Throwable t) {

          listener.onFailure(new Exception(t));
        } finally {
          Thread.currentThread().setContextClassLoader(oldCCL);
        }
        return null;
      });
    });
  }

  /**
   * Decrypts the datasource and builds its virtual index mapping on the query executor, handing
   * the mapping to the listener. ElasticsearchExceptions pass through unchanged and anything else
   * is wrapped as a query failure. Like the public JDBC methods, it throws synchronously when JDBC
   * is disabled on this node.
   */
  private void resolveMapping(final Datasource encryptedDatasource, final IndexInfo index, final ActionListener<VirtualIndexMapping> listener) {
    if (!jdbcEnabled) {
      throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
    }
    Executor queryExecutor = threadPool.executor("federate.connector.query");
    queryExecutor.execute(() -> {
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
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
          VirtualIndexMapping mapping = VirtualIndexMapping.build(calciteProviderService, clusterSettings, datasource, index);
          listener.onResponse(mapping);
        } catch (ElasticsearchException e) {
          listener.onFailure(e);
        } catch (Throwable t) {
          listener.onFailure(new ElasticsearchException("Query execution failed.", t));
        }
        return null;
      });
    });
  }

  /**
   * Converts the resolved mapping into a mapping for the single type "record". Example: an INTEGER
   * column mapped to long becomes {"record": {"properties": {"id": {"type": "long"}}}}.
   */
  public void getMapping(final Datasource encryptedDatasource, final IndexInfo index, final ActionListener<MappingMetaData> listener) {
    resolveMapping(encryptedDatasource, index, new ActionListener<VirtualIndexMapping>() {
      @Override
      public void onResponse(final VirtualIndexMapping virtualIndexMapping) {
        Map<String, Object> types = new HashMap<>();
        for (VirtualIndexField field : virtualIndexMapping.getFields()) {
          Map<String, String> fieldType = new HashMap<>();
          fieldType.put("type", field.getType());
          types.put(field.getName(), fieldType);
        }

        Map<String, Object> typeMapping = new HashMap<>();
        Map<String, Object> properties = new HashMap<>();
        properties.put("properties", types);
        typeMapping.put("record", properties);

        try {
          // The MappingMetaData constructor serialises the map and can throw IOException, which is
          // turned into a listener failure.
          listener.onResponse(new MappingMetaData("record", typeMapping));
        } catch (IOException e) {
          listener.onFailure(e);
        }
      }

      @Override
      public void onFailure(Exception e) {
        listener.onFailure(e);
      }
    });
  }

  /**
   * Builds per-field mapping metadata synchronously on the calling thread, unlike the
   * listener-based methods. Each entry's source is {name: {"type": type}}. The result also holds
   * an entry for SIREN_DATASOURCE_FIELD, which is not a table column.
   */
  public Map<String, GetFieldMappingsResponse.FieldMappingMetaData> getFieldMappings(final Datasource encryptedDatasource, final IndexInfo index) throws IOException {
    ClusterSettings clusterSettings = clusterService.getClusterSettings();
    Datasource datasource = datasourceService.decrypt(encryptedDatasource);
    VirtualIndexMapping mapping = VirtualIndexMapping.build(calciteProviderService, clusterSettings, datasource, index);
    Map<String, GetFieldMappingsResponse.FieldMappingMetaData> result = new HashMap<>();
    for (VirtualIndexField field : mapping.getFields()) {
      Map<String, String> typeMapping = new HashMap<>();
      typeMapping.put("type", field.getType());

      Map<String, Map<String, String>> fieldMapping = new HashMap<>();
      fieldMapping.put(field.getName(), typeMapping);

      XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
      mappingBuilder.map(fieldMapping);
      // Each field's mapping is serialised separately, so every entry carries only its own field
      // definition.
      BytesReference source = mappingBuilder.bytes();
      GetFieldMappingsResponse.FieldMappingMetaData fieldMeta = new GetFieldMappingsResponse.FieldMappingMetaData(field.getName(), source);
      result.put(field.getName(), fieldMeta);
    }
    result.put(SIREN_DATASOURCE_FIELD, new GetFieldMappingsResponse.FieldMappingMetaData(SIREN_DATASOURCE_FIELD, buildDatasourceMapping(datasource.getId())));
    return result;
  }

  /**
   * Produces {"_siren_datasource": {"datasource_id": <id>, "type": "keyword"}}. Serialisation
   * errors become an ElasticsearchException naming the field.
   */
  private BytesReference buildDatasourceMapping(final String datasourceId) {
    try {
      XContentBuilder builder = XContentFactory.contentBuilder(XContentType.JSON);
      builder.startObject();
      builder.startObject(SIREN_DATASOURCE_FIELD);
      builder.field("datasource_id", datasourceId);
      builder.field("type", "keyword");
      builder.endObject();
      builder.endObject();
      return builder.bytes();
    } catch (IOException e) {
      throw new ElasticsearchException("failed to serialize XContent of field " + SIREN_DATASOURCE_FIELD, e);
    }
  }

  /**
   * Return epoch milliseconds in UTC
   */
  private long toEpochMillis(final Timestamp ts) {
    return ts.toInstant().toEpochMilli();
  }

  /**
   * Renders a UTC epoch-millisecond value as a string in the requested timezone; used only for the
   * _source form of timestamp columns.
   */
  private String formatTimestamp(final long utcTimestamp, final String timezone) {
    return DateKeyFormatter.format(utcTimestamp, timezone, DateTimeConstants.UTC_ZONE);
  }

  /**
   * Reads every remaining row of the result set into a SearchHit. Document fields go into _source,
   * timestamps also into fields as epoch millis, and the values of the requested sort fields
   * become sort values. The id comes from the index's key column when it is present in the result,
   * otherwise from a random UUID. It fails when a configured key column is missing or when two
   * rows share an id.
   */
  private SearchHit[] buildSearchHits(final IndexInfo index, final Long totalHits, final String timezone,
      final ResultSetProcessor resultSetProcessor, final ResultSet resultSet,
      final List<String> sortFields, @Nullable final FetchSourceContext fetchSourceContext) throws SQLException, IOException {
    List<SearchHit> hits = new ArrayList<>();

    String keyFieldName = index.getKeyFieldName();
    List<String> columnNames = new ArrayList<>();
    Map<String, Integer> columnMap = new HashMap<>();
    List<Integer> columnTypes = new ArrayList<>();
    List<String> columnEsTypes = new ArrayList<>();
    ResultSetMetaData metadata = resultSet.getMetaData();
    boolean keyFound = false;
    // JDBC metadata is 1-based while the parallel lists are 0-based, so list index i - 1 describes
    // column i.
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      String columnName = metadata.getColumnLabel(i);
      Integer columnType = metadata.getColumnType(i);
      if (!keyFound && columnName.equals(keyFieldName)) {
        keyFound = true;
      }
      // Values are null because the map exists only so the source filter can select column names
      // by its keys.
      columnMap.put(columnName, null);
      columnNames.add(columnName);
      columnTypes.add(columnType);
      // A null Elasticsearch type marks a column whose SQL type has no mapping; such columns are
      // skipped when building hits.
      columnEsTypes.add(DateKeyFormatter.toEsType(columnName, columnType, metadata.getPrecision(i), metadata.getScale(i)));
    }

    Function<Map<String, ?>, Map<String, Object>> sourceFilter = fetchSourceContext == null ? null : fetchSourceContext.getFilter();
    // null means no source filtering. When fetchSource is false the set is empty, so every column
    // is excluded. Otherwise the filter's surviving names are encoded the same way as the field
    // names they are compared with.
    Set<String> filteredColumnNames = sourceFilter == null ? null : (!fetchSourceContext.fetchSource() ? Collections.<String>emptySet() : sourceFilter.apply(columnMap).keySet().stream()
        .map(n -> DateKeyFormatter.encodeFieldName(n))
        .collect(Collectors.toSet()));

    // Only checked when a key field is configured; with no key configured, every row gets a random
    // id.
    if (!StringUtils.isEmpty(keyFieldName) && !keyFound) {
      throw new ElasticsearchException(String.format("Key field %s not found.", keyFieldName));
    }

    // create a fake shard id for the search response on the virtual index
    ShardId shardId = new ShardId(index.getName(), index.getName(), 1);
    String nodeId = clusterService.localNode().getId();

    // Tracks ids already emitted to detect duplicate keys within this result set.
    Set<String> keys = new HashSet<>();
    while (resultSet.next()) {
      // Pre-seeded with nulls so containsKey is true only for sort fields, and a sort field with
      // no usable column keeps a null sort value.
      Map<String, Object> sortFieldValues = new HashMap<>();
      for (String fieldName : sortFields) {
        sortFieldValues.put(fieldName, null);
      }

      Map<String, SearchHitField> fields = new HashMap<>();
      Map<String, Object> hitMap = new HashMap<>();
      XContentBuilder sourceBuilder = JsonXContent.contentBuilder();
      sourceBuilder.startObject();

      // Loop index is 0-based for the lists, while readValue takes the 1-based column index i + 1.
      for (int i = 0; i < metadata.getColumnCount(); i++) {
        if (columnEsTypes.get(i) == null) {
          continue;
        }
        String fieldName = columnNames.get(i);
        String encodedFieldName = DateKeyFormatter.encodeFieldName(fieldName);
        // filter hidden and filtered out fields
        if ((filteredColumnNames != null && !filteredColumnNames.contains(encodedFieldName)) ||
            fieldName.startsWith("_SIREN_INTERNAL")) {
          continue;
        }
        Object fieldValue = resultSetProcessor.readValue(resultSet, columnTypes.get(i), i + 1);
        // Timestamps are normalised to UTC epoch millis. The millis value goes into fields and the
        // sort values, while _source gets the formatted string in the request timezone.
        if (fieldValue instanceof Timestamp) {
          long utcTimestamp = toEpochMillis((Timestamp) fieldValue);
          fields.put(encodedFieldName, new SearchHitField(encodedFieldName, Collections.singletonList(utcTimestamp)));
          if (sortFieldValues.containsKey(fieldName)) {
            sortFieldValues.put(fieldName, utcTimestamp);
          }
          sourceBuilder.field(encodedFieldName, formatTimestamp(utcTimestamp, timezone));
        }
        else {
          if (sortFieldValues.containsKey(fieldName)) {
            sortFieldValues.put(fieldName, fieldValue);
          }
          sourceBuilder.field(encodedFieldName, fieldValue);
        }
      }
      sourceBuilder.endObject();

      String id;
      if (keyFound) {
        // Read by column label, which must match the key field name exactly, as checked during the
        // metadata scan.
        id = resultSet.getString(keyFieldName);
      } else {
        //fall back when there's no key found
        id = UUID.randomUUID().toString();
      }
      if (keys.contains(id)) {
        // Duplicate ids are rejected because hits on the same index with the same id would be
        // indistinguishable to consumers.
        throw new ElasticsearchParseException("Found duplicate primary key {} in resultset, please check the primary key setting for the virtual index {}.", id, index.getName());
      }
      keys.add(id);

      hitMap.put("_id", id);
      hitMap.put("_index", index.getName());
      hitMap.put("_score", 1f);
      hitMap.put("_version", 1L);
      hitMap.put("_type", new Text("record"));
      hitMap.put("_shard", shardId);
      hitMap.put("_node", nodeId);
      // With fetchSource explicitly false the hit carries no source at all rather than an empty
      // object.
      if (fetchSourceContext != null && !fetchSourceContext.fetchSource()) {
        hitMap.put("_source", null);
      }
      else {
        hitMap.put("_source", sourceBuilder.bytes());
      }
      hitMap.put("fields", fields);

      if (sortFields.size() > 0) {
        Object[] sortFieldList = new Object[sortFields.size()];
        DocValueFormat[] docValueFormats = new DocValueFormat[sortFields.size()];
        for (int i = 0; i < sortFields.size(); i++) {
          Object value = sortFieldValues.get(sortFields.get(i));
          // Boolean sort values are turned into 1 or 0, so true sorts after false. Other values,
          // including null for missing columns, pass through unchanged with RAW formatting.
          if (value != null && value instanceof Boolean) {
            if ((boolean) value) {
              sortFieldList[i] = 1;
            }
            else {
              sortFieldList[i] = 0;
            }
          }
          else {
            sortFieldList[i] = value;
          }
          docValueFormats[i] = DocValueFormat.RAW;
        }
        hitMap.put("sort", new SearchSortValues(sortFieldList, docValueFormats));
      }

      hits.add(SearchHit.createFromMap(hitMap));
    }
    return hits.toArray(new SearchHit[0]);
  }

  /**
   * Reports field capabilities for the virtual index from its resolved mapping. Requested names
   * are matched exactly; "*" selects every field and unknown names are ignored. With includeTypes
   * false the capabilities are grouped under the index name. Otherwise each field name maps to a
   * single entry keyed by its type.
   */
  public void getFieldCapabilities(final FieldCapsRequest request, final Datasource encryptedDatasource, final IndexInfo index, final ActionListener<FieldCapsResponse> listener) {
    resolveMapping(encryptedDatasource, index, new ActionListener<VirtualIndexMapping>() {

      @Override
      public void onResponse(final VirtualIndexMapping virtualIndexMapping) {
        // prepare the field capabilities response
        Map<String, Map<String, FieldCapability>> responseMap = new HashMap<>();

        // calculate included fields
        Map<String, FieldCapability> indexMap = new HashMap<>();
        Map<String, VirtualIndexField> fieldMap = virtualIndexMapping.getFields().stream().collect(Collectors.toMap(VirtualIndexField::getName, Function.identity()));
        Set<String> fieldNames = new HashSet<>();
        for (String fieldName : request.getFields()) {
          // Stops at the first "*" since every field is then already selected; later names cannot
          // add anything.
          if (fieldName.equals("*")) {
            fieldNames.addAll(fieldMap.keySet());
            break;
          }
          else {
            if (fieldMap.containsKey(fieldName)) {
              fieldNames.add(fieldName);
            }
          }
        }
        for (String name : fieldNames) {
          // Lookup cannot miss because fieldNames only holds keys taken from fieldMap.
          VirtualIndexField field = fieldMap.get(name);
          indexMap.put(name, new FieldCapability(field.getName(), field.getType(), field.isSearchable(), field.isAggregatable()));
        }

        // either add all the fields (no types) or stratify them by types
        if (!request.isIncludeTypes()) {
          responseMap.put(index.getName(), indexMap);
        }
        else {
          // Example: a field "age" of type long yields {"age": {"long": capability}}, and the
          // index name does not appear in this form.
          for (Map.Entry<String, FieldCapability> entry : indexMap.entrySet()) {
            Map<String, FieldCapability> typeMap = new HashMap<>();
            typeMap.put(entry.getValue().getType(), entry.getValue());
            responseMap.put(entry.getKey(), typeMap);
          }
        }

        FieldCapsResponse capsResponse = new FieldCapsResponse(responseMap);
        listener.onResponse(capsResponse);
      }

      @Override
      public void onFailure(Exception e) {
        listener.onFailure(e);
      }

    });
  }

  @Override
  protected void doStart() {
    logger.info("Starting connector query service");
    try {
      // Loading the class registers Calcite's JDBC driver with DriverManager. On failure the error
      // is only logged and startup continues.
      Class.forName("org.apache.calcite.jdbc.Driver");
    } catch (ClassNotFoundException e) {
      logger.error("Could not load Calcite JDBC driver.");
      e.printStackTrace();
    }
  }

  @Override
  protected void doStop() {
    logger.info("Stopping connector query service");
    // Releases resources held by the Calcite provider service when the node stops the component.
    calciteProviderService.close();
  }

  @Override
  protected void doClose() {}
}
