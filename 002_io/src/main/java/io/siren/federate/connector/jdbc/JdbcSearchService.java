/*
 * Runs SQL against remote JDBC datasources and turns the outcome into search-engine responses:
 * validating a datasource, running ingestion or templated queries, browsing catalogs, schemas,
 * tables and columns through DatabaseMetaData, answering mapping and field-capability requests,
 * and executing searches. A search is handed to the "federate.connector.query" executor, builds a
 * per-request Calcite QueryContext, converts the SearchRequest into a VirtualSearchPlan,
 * optionally waits for empty searches on indices the plan references, then runs the search, count
 * and aggregation steps in sendSearchResponse. The injected services and the jdbcEnabled flag are
 * the only shared state. All results and most failures travel back through ActionListener
 * callbacks, usually from an executor thread rather than the caller's.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.FieldCapability;
import io.siren.federate.connector.action.FieldMappingsResponseBuilder;
import io.siren.federate.connector.action.GetMappingsResponseBuilder;
import io.siren.federate.connector.action.IndexFieldCapabilitiesResponse;
import io.siren.federate.connector.action.admin.describe.DescribeDatasourceResponse;
import io.siren.federate.connector.action.indices.fieldcaps.FieldCapsRequestConverter;
import io.siren.federate.connector.action.metadata.CatalogMetadata;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.metadata.DatasourceQueryRequest;
import io.siren.federate.connector.action.metadata.DatasourceQueryResponse;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.action.plan.VirtualSearchPlan;
import io.siren.federate.connector.action.search.SearchConnectorResponse;
import io.siren.federate.connector.action.search.VirtualSearchExecutor;
import io.siren.federate.connector.action.search.VirtualSearchRequest;
import io.siren.federate.connector.aggregation2.AggregationContext;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceFactory;
import io.siren.federate.connector.datasource.JdbcDriverType;
import io.siren.federate.connector.dialect.CustomSqlDialect;
import io.siren.federate.connector.ingestion.IngestionProperties;
import io.siren.federate.connector.ingestion.IngestionSection;
import io.siren.federate.connector.transport.tables.TableRequest;
import io.siren.federate.connector.transport.tables.TableResponse;
import io.siren.federate.connector.settings.ConnectorSettings;
import io.siren.federate.connector.provider.JdbcDriverLoader;
import io.siren.federate.connector.virtualindex2.VirtualField;
import io.siren.federate.connector.virtualindex2.VirtualIndex;
import io.siren.federate.connector.virtualindex2.VirtualIndexMapping;
import io.siren.federate.connector.virtualindex2.VirtualIndexResolver;
import io.siren.federate.core.util.ThreadClassLoaderUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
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
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.dialect.SybaseSqlDialect;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.search.TotalHits;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.ClearScrollResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.ContextPreservingActionListener;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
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
 * Each operation either answers its listener directly or schedules work on the connector executor;
 * no connection is kept between calls, each step opens and closes its own.
 */
public class JdbcSearchService extends AbstractQueryExecutor {

    /**
     * The logger is obtained under QueryLogger's class name, and this same instance is handed to
     * every QueryContext and to each aggregation's execute call.
     */
    private static final Logger LOG = LogManager.getLogger(QueryLogger.class);

    /**
     * Read once from node settings in the constructor, so it does not follow dynamic changes;
     * searches and mapping fetches throw synchronously when it is false, before any work is
     * scheduled.
     */
    private final boolean jdbcEnabled;

    private final ClusterService clusterService;

    /**
     * Decrypts a stored datasource before it is used; the search, mapping and index-name paths
     * receive encrypted datasources and decrypt them on the executor thread.
     */
    private final DatasourceFactory datasourceService;

    /**
     * Passed unchanged into every QueryContext built by newQueryContext.
     */
    private final VirtualIndexResolver virtualIndexResolver;

    /**
     * Supplies the javax.sql.DataSource, SQL dialect, JDBC convention and Calcite schema for a
     * datasource; every connection in this class comes from its getDataSource.
     */
    private final JdbcDriverLoader calciteProviderService;

    /**
     * Used only to issue the size-0 match_none searches against indices referenced by a search
     * plan.
     */
    private final Client internalClient;

    /**
     * Provides the named connector executor and the thread context that is preserved across the
     * referenced-index search callbacks.
     */
    private final ThreadPool threadPool;

    /**
     * Placeholder catalog or schema name when the database reports none, and the grouping key for
     * primary keys whose PK_NAME is null.
     */
    private static final String EMPTY_STRING = "";

    private static final int MAX_ATTEMPTS = 3;

	private static final int FETCH_ATTEMPTS = 4;


    /**
     * Only stores dependencies and reads the node attribute; no connection or executor is touched
     * here.
     */
    @Inject
    public JdbcSearchService(final Settings settings
			, final VirtualIndexResolver virtualIndexResolver
			, final DatasourceFactory datasourceService
			, final ClusterService clusterService
			, final JdbcDriverLoader calciteProviderService
			, final Client internalClient
			, final ThreadPool threadPool) {


    	// Taken from node Settings, unlike the query timeout and project max size, which are
    	// looked up in cluster settings on each request.
    	this.jdbcEnabled = ConnectorSettings.jdbcNodeAttributeSetting.get(settings);

    	this.clusterService = clusterService;
    	this.datasourceService = datasourceService;
    	this.virtualIndexResolver = virtualIndexResolver;
    	this.calciteProviderService = calciteProviderService;
        this.internalClient = internalClient;
        this.threadPool = threadPool;

    }

    /**
     * Looks the executor up by name on each call; the runnable must report its own failures to a
     * listener, because nothing here catches what it throws.
     */
    private void runAsync(final Runnable runnable) {
        final Executor queryExecutor = this.threadPool.executor("federate.connector.query");
		queryExecutor.execute(runnable);
    }

    /**
     * Opens a connection and statement, applies timeout and fetch size, asks the provider for the
     * dialect of that connection, builds the SQL from it and executes it. The ResultSetProcessor
     * given to the listener wraps a live ResultSet that is closed, along with the statement and
     * connection, as soon as onResponse returns, so listeners must consume it synchronously.
     */
    private void runQuery(final Datasource decryptedDatasource, final Integer fetchSize, final Function<SqlDialect, String> queryProvider,
            final ActionListener<ResultSetProcessor> listener) {

        runAsync(() -> {

            try {
                final DataSource dataSource = calciteProviderService.getDataSource(decryptedDatasource);
                try (Connection targetConnection = dataSource.getConnection()) {

                        // The statement is in its own try-with-resources so it is closed before
                        // the connection even when query building or execution fails.
                        try (Statement statement = QueryContext.createStatementWithFallback(LOG, targetConnection)) {
                            try {
                                // Read from cluster settings on every query, so a dynamic change
                                // applies to the next one; JDBC interprets this value in seconds.
                                statement.setQueryTimeout(clusterService.getClusterSettings().get(ConnectorSettings.queryTimeoutSetting));
                            } catch (final SQLException e) {
                                // the JDBC driver may not implement Statement#setQueryTimeout
                                LOG.debug("The JDBC driver does not support timeout", e);
                            }

                            // set the fetch size for this statement, if any
                            if (fetchSize != null) {
                                // A null fetch size leaves the driver default; validation passes
                                // null while ingestion passes its configured batch size.
                                statement.setFetchSize(fetchSize);
                            }

                            // build the query for the target dialect
                            final SqlDialect dialect = calciteProviderService.getDialect(targetConnection.getMetaData());
                            // The dialect is given to the provider so the SQL can differ per
                            // database, as the validation query does; templated and ingestion
                            // queries ignore it.
                            final String query = queryProvider.apply(dialect);

                            try (ResultSet resultSet = statement.executeQuery(query)) {
                                // The dialect is known but no zone id is given to this processor,
                                // unlike the search path, which passes the context's zone.
                                listener.onResponse(new ResultSetProcessor(resultSet, dialect, null));
                            }

                        }

                }
            } catch (final Exception e) {
                // Checked exceptions and runtime failures reach the listener unchanged; callers
                // wrap them with the datasource id.
                listener.onFailure(e);
            } catch (final Throwable t) {
                // Errors and other non-Exception throwables are wrapped because onFailure only
                // accepts an Exception.
                listener.onFailure
                        (new Exception("Could not execute datasource query.", t));
            }

        });
    }

    /**
     * Builds a fresh Calcite root schema per request, registers the datasource's JDBC schema in it
     * under the datasource id, and wraps it in a framework config for that id. The connection here
     * is only used to read metadata for the dialect and is closed before returning; later queries
     * open connections through the context. Any failure becomes an ElasticsearchException naming
     * datasource and index.
     */
    private QueryContext createQueryContext(final Datasource datasource, final VirtualIndex index, final @Nullable CancellableTask task) {

        // createRootSchema(true, false) adds Calcite's metadata schema and disables schema
        // caching, so nothing is reused between requests.
        final SchemaPlus rootSchema = CalciteSchema.createRootSchema(true, false).plus();

        // create the query convention for this datasource
        try (Connection connection = calciteProviderService.getDataSource(datasource).getConnection()) {
            final DatabaseMetaData metaData = connection.getMetaData();
            final SqlDialect sqlDialect = calciteProviderService.getDialect(metaData);
            // The convention is created against this root schema with the detected dialect; it
            // later turns plan nodes into native SQL for this database.
            final JdbcConvention2 jdbcConvention = calciteProviderService.getConvention(rootSchema, datasource, sqlDialect);
            final JdbcSchema datasourceSchema = calciteProviderService.getSchema(datasource, index, jdbcConvention);
            // The same datasource id is then passed to FrameworkConfigs.create, so the
            // registration name and the config's schema name must stay equal.
            rootSchema.add(datasource.getId(), datasourceSchema);

            final FrameworkConfig config = FrameworkConfigs.create(rootSchema, datasource.getId());
            return newQueryContext(config, datasource, datasourceSchema, jdbcConvention, virtualIndexResolver, clusterService.getClusterSettings(), task);
        } catch (final Exception e) {
            throw new ElasticsearchException("Could not create query context for datasource {} and index {}", e, datasource.getId(), index.getName());
        }
    }

    /**
     * Protected factory so a subclass can supply its own QueryContext; the default just forwards
     * all arguments plus this class's logger.
     */
    protected QueryContext newQueryContext(final FrameworkConfig frameworkConfig, final Datasource datasource,
            final JdbcSchema schema, final JdbcConvention2 convention, final VirtualIndexResolver virtualIndexResolver,
            final ClusterSettings clusterSettings, @Nullable final CancellableTask task) {

        return new QueryContext(frameworkConfig, datasource, schema, convention, virtualIndexResolver, clusterSettings, LOG, task);
    }

    /**
     * Renders the mustache template on the caller's thread, then runs the result verbatim. The
     * processor handed to the listener is only readable during onResponse, because runQuery closes
     * the result set right after it returns.
     */
    @Override
    public void executeRequest(final String ingestionQuery, final int fetchSize, final Map<String, Object> mustacheContext,
            final Datasource decryptedDatasource,
            final ActionListener<ResultSetProcessor> listener) {

        final String transformedQuery;
        try {
            transformedQuery = this.renderTemplate(ingestionQuery, mustacheContext);
        } catch (final IOException e) {
            // A template error is thrown to the caller synchronously, not passed to the listener.
            throw new ElasticsearchException("Could not compile the mustache template [{}].", e, ingestionQuery);
        }

        // The dialect argument is ignored; the rendered SQL is sent exactly as produced.
        runQuery(decryptedDatasource, fetchSize, dialect -> transformedQuery, new ActionListener<ResultSetProcessor>() {
            @Override
            public void onResponse(final ResultSetProcessor resultSetProcessor) {
                listener.onResponse(resultSetProcessor);
            }

            @Override
            public void onFailure(final Exception e) {
                // Every query failure is wrapped with the datasource id; the original exception is
                // kept as the cause.
                listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", e, decryptedDatasource.getId()));
            }
        });

    }

    /**
     * First validates the datasource with executeQuery, and only on success runs the ingestion SQL
     * with the ingestion batch size as fetch size. Success means the query executed: the returned
     * rows are not read here, and the response carries the ingestion id, not the datasource id.
     */
    @Override
    void executeIngestion(final Datasource decryptedDatasource, final IngestionSection decryptedIngestion, final ActionListener<DescribeDatasourceResponse> listener) {

    	final IngestionProperties ingestionProperties = decryptedIngestion.getProperties();
        final String queryTemplate = ingestionProperties.getQuery();

        final String transformedQuery;
        try {
			// Rendered with an empty context, so the stored ingestion query receives no variables.
			transformedQuery = this.renderTemplate(queryTemplate, Collections.emptyMap());
		} catch (final IOException e) {
			throw new ElasticsearchException("Could not compile the mustache template [{}].", e, queryTemplate);
		}

        // A validation failure is forwarded as produced by executeQuery, already wrapped with
        // "Could not validate datasource"; the ingestion query is then never run.
        this.executeQuery(decryptedDatasource, ActionListener.wrap((DescribeDatasourceResponse describeResponse) -> {
        	this.runQuery(decryptedDatasource, decryptedIngestion.getProperties().getBatchSize(), sdialect -> transformedQuery,
                    ActionListener.wrap((ResultSetProcessor resultSetProcessor) -> {
                        listener.onResponse(new DescribeDatasourceResponse(decryptedIngestion.getId(), true, true));
                    }, (Exception exception) -> {
                        listener.onFailure(new ElasticsearchException("Could not execute datasource query [{}].", exception, decryptedDatasource.getId()));
                    }));
        }, listener::onFailure));

    }


    /**
     * Validation runs the dialect-specific query from JdbcDriverType with the driver's default
     * fetch size; reaching onResponse means the database accepted it, and the rows are ignored.
     */
    @Override
    void executeQuery(final Datasource decryptedDatasource, final ActionListener<DescribeDatasourceResponse> listener) {
    	this.runQuery(decryptedDatasource, null, JdbcDriverType::validationQueryFor,
    			ActionListener.wrap((ResultSetProcessor resultSetProcessor) -> {
                    listener.onResponse(new DescribeDatasourceResponse(decryptedDatasource.getId(), true, true));
                }, (Exception exception) -> {
                    listener.onFailure(new ElasticsearchException("Could not validate datasource [{}].", exception, decryptedDatasource.getId()));
                }));
    }

    /**
     * Walks catalogs, then schemas, then tables, going one level deeper only when the filter above
     * pins a single level. Counters tally every non-empty name seen, matching or not, so they tell
     * whether a level exists at all. Example: catalogs A and B with catalog null returns just [A,
     * B]; catalog "B" keeps B, count 2, and continues into B's schemas. With no catalogs at all,
     * "" is used and schema discovery runs even for a null catalog.
     */
    private DatasourceMetadata fetchDatasourceMetadata(final Datasource datasource, final String catalog, final String schema) {
		try {

			// load the datasource metadata
			final DataSource dataSource = calciteProviderService.getDataSource(datasource);
			try (Connection targetConnection = dataSource.getConnection()) {
				final DatabaseMetaData metadata = targetConnection.getMetaData();
				final SqlDialect sqlDialect = calciteProviderService.getDialect(metadata);

				// Counts all non-empty catalog names, including those skipped by the filter below.
				int currentCatalogCount = 0;
				final DatasourceMetadata.DatasourceMetadataBuilder datasourceMetadataBuilder = DatasourceMetadata.builder();

				// catalogs are not fetched for the custom dialect
				if (!(sqlDialect instanceof CustomSqlDialect)) {
					try (ResultSet catalogResultSet = metadata.getCatalogs()) {
						while (catalogResultSet.next()) {
							final String catalogName = catalogResultSet.getString(1);
							if (StringUtils.isEmpty(catalogName)) {
								continue;
							}

							currentCatalogCount += 1;

							// skip all catalogs except catalog filter
							if (catalog != null && !catalogName.equals(catalog)) {
								continue;
							}

							datasourceMetadataBuilder.addCatalog(catalogName);
						}
					} catch (final Throwable t) {
						throw new ElasticsearchException("An error occurred while fetching catalogs in datasource [{}].", t, datasource.getId());
					}
				}

				// check if no catalogs were found, then add a default catalog
				if (currentCatalogCount == 0) {
					datasourceMetadataBuilder.addCatalog(EMPTY_STRING);
				}

				// check if no catalog name was specified with multiple catalogs
				if (catalog == null && currentCatalogCount > 0) {
					// Returns just the catalog list; schemas and tables are only loaded once a
					// catalog is chosen or none exist.
					return datasourceMetadataBuilder.build();
				}

				if (catalog != null && !datasourceMetadataBuilder.hasCatalog(catalog)) {
					// With catalogs present, a filter that matched none of them fails here instead
					// of returning an empty tree.
					throw new ElasticsearchParseException("Catalog [{}] not found.", catalog);
				}

				// start fetching schemas
				final CatalogMetadata.CatalogMetadataBuilder catalogMetadataBuilder;
				if (currentCatalogCount == 0) {
					// The catalog filter may still be null here; the placeholder name is used for
					// the builder either way.
					catalogMetadataBuilder = datasourceMetadataBuilder.catalogBuilder(EMPTY_STRING);
				} else {
					// catalog is non-null here, because a null filter with at least one catalog
					// already returned.
					catalogMetadataBuilder = datasourceMetadataBuilder.catalogBuilder(catalog);
				}

				int currentSchemaCount = 0;

				// for sybase and microsoft the schemas are read from getTables instead of getSchemas
				if (sqlDialect instanceof SybaseSqlDialect || sqlDialect instanceof MssqlSqlDialect) {

					// A null catalog means the catalog is not used to narrow the table search.
					try (ResultSet schemaResultSet = metadata.getTables(catalog, null, null, null)) {
						while (schemaResultSet.next()) {
							final String schemaName = schemaResultSet.getString(2);
							if (StringUtils.isEmpty(schemaName) || catalogMetadataBuilder.hasSchema(schemaName)) {
								continue;
							}

							currentSchemaCount += 1;

							// skip all schema except schema filter
							if ((schema != null && !schemaName.equals(schema))) {
								continue;
							}

							catalogMetadataBuilder.addSchema(schemaName);
						}
					} catch (final Throwable t) {
						throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
					}
				} else {
					// if there are no catalogs then load the default catalog
					if (currentCatalogCount == 0) {
						// No catalog exists, so the no-argument getSchemas lists every schema the
						// driver reports.
						try (ResultSet schemaResultSet = metadata.getSchemas()) {
							currentSchemaCount = addSchemas(schema, catalogMetadataBuilder, currentSchemaCount, schemaResultSet);
						} catch (final Throwable t) {
							throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
						}
					} else {

						// else load the schema for the given catalog
						try (ResultSet schemaResultSet = metadata.getSchemas(catalog, null)) {
							currentSchemaCount = addSchemas(schema, catalogMetadataBuilder, currentSchemaCount,
									schemaResultSet);
						} catch (final Throwable t) {
							throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
						}
					}
				}

				// check if no schema are found then load the default schema
				if (currentSchemaCount == 0) {
					// A database without schemas gets the "" placeholder so tables can still be
					// attached under it.
					catalogMetadataBuilder.addSchema(EMPTY_STRING);
				}

				// check if no schema name is specified with multiple schemas
				if (schema == null && currentSchemaCount > 0) {
					// Returns the catalog with its schema list and no tables until a schema is
					// chosen.
					return datasourceMetadataBuilder.build();
				}

				if (schema != null && !catalogMetadataBuilder.hasSchema(schema)) {
					// A schema filter that matched nothing, or any filter on a database without
					// schemas, fails here.
					throw new ElasticsearchParseException("Schema [{}] not found.", schema);
				}

				// start fetching resources for the given catalog and schema
				final SchemaMetadata.SchemaMetadataBuilder schemaMetadataBuilder;
				if (schema == null) {
					// schema is null here only when no schema was found, since a null filter with
					// schemas already returned.
					schemaMetadataBuilder = catalogMetadataBuilder.schemaBuilder(EMPTY_STRING);
				} else {
					schemaMetadataBuilder = catalogMetadataBuilder.schemaBuilder(schema);
				}

				// Without schemas the table search is not narrowed by schema; otherwise schema is
				// the non-null filter checked above. Example: catalog "B", schema "sales" gives
				// getTables("B", "sales", null, null).
				final String schemaPattern = currentSchemaCount == 0 ? null : schema;
				try (ResultSet resourcesResultSet = metadata.getTables(catalog, schemaPattern, null, null)) {
					while (resourcesResultSet.next()) {

						// Columns 3 and 4 of getTables are TABLE_NAME and TABLE_TYPE in the JDBC
						// metadata layout.
						final String resourceName = resourcesResultSet.getString(3);
						final String resourceType = resourcesResultSet.getString(4);

						if (StringUtils.isEmpty(resourceName) || StringUtils.isEmpty(resourceType)) {
							continue;
						}

						// Any type containing TABLE or VIEW is kept, such as "SYSTEM TABLE" or
						// "MATERIALIZED VIEW"; types such as "SYNONYM" are left out of the
						// resource list.
						final String normalizedResourceType = resourceType.replace(' ', '_');
						if (StringUtils.contains(normalizedResourceType, "TABLE")
								|| StringUtils.contains(normalizedResourceType, "VIEW")) {
							schemaMetadataBuilder.addResource(resourceName);
						}
					}
				}

				return datasourceMetadataBuilder.build();
			}
		} catch (final ElasticsearchException e) {
			// just directly raise it to listener
			throw e;
		} catch (final Throwable t) {
			throw new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId());
		}
	}

	/**
	 * Reads TABLE_SCHEM from column 1 of a getSchemas result and applies the same counting and
	 * filtering rule as the Sybase branch; the count is returned because the int parameter is a
	 * copy.
	 */
	private int addSchemas(final String schema, final CatalogMetadata.CatalogMetadataBuilder catalogMetadataBuilder,
			int currentSchemaCount, final ResultSet schemaResultSet) throws SQLException {
		while (schemaResultSet.next()) {
			final String schemaName = schemaResultSet.getString(1);
			if (StringUtils.isEmpty(schemaName)) {
				continue;
			}

			currentSchemaCount += 1;

			// skip all schema except schema filter
			if ((schema != null && !schemaName.equals(schema))) {
				continue;
			}

			catalogMetadataBuilder.addSchema(schemaName);
		}
		return currentSchemaCount;
	}

    /**
     * A null datasource yields a response marked unsuccessful with null metadata rather than a
     * failure.
     */
    @Override
	void getTables(final TableRequest request,
			final Datasource datasource, final ActionListener<TableResponse> listener) {
    	if (datasource == null) {
			listener.onResponse(new TableResponse(request.getDatasourceName(), false , null));
			return;
		}

		// Blank or whitespace-only filters become null, so "  " means no filter and the listing
		// stops at the first level with several entries.
		final String catalog = StringUtils.trimToNull(request.getCatalog());
		final String schema = StringUtils.trimToNull(request.getSchema());

		// The metadata walk runs on the connector executor; its ElasticsearchExceptions reach the
		// listener unchanged, anything else is wrapped with the datasource id.
		this.runAsync(() -> {
			try {
				final DatasourceMetadata metadata = fetchDatasourceMetadata(datasource, catalog, schema);
				listener.onResponse(new TableResponse(datasource.getId(), true, metadata));
			} catch (final ElasticsearchException e) {
				// just directly raise it to listener
				listener.onFailure(e);
			} catch (final Throwable t) {
				listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId()));
			}
		});

	}

	/**
	 * Resolves one table or view: its column names and its single-column primary keys. The
	 * metadata walk uses the request's catalog and schema as given, while the existence checks use
	 * them trimmed to empty so the "" placeholders match. Example: a database with catalogs but a
	 * null request catalog returns a catalog-only tree, and hasCatalog("") then fails with
	 * "Catalog [] not found".
	 */
	@Override
	void executeDatasourceRequest(final DatasourceQueryRequest request, final Datasource datasource,
			final ActionListener<DatasourceQueryResponse> listener) {
		if (datasource == null) {
			listener.onResponse(new DatasourceQueryResponse(request.getDatasourceName(), false, request.getCatalog(), request.getSchema(),
					request.getResource(), null));
			return;
		}

		this.runAsync(() -> {
			// Any metadata failure, not only an ElasticsearchException, is forwarded as is and
			// ends the request.
			final DatasourceMetadata datasourceMetadata;
			try {
				datasourceMetadata = fetchDatasourceMetadata(datasource, request.getCatalog(), request.getSchema());
			} catch (final Exception e1) {
				// forward the exception back to caller
				listener.onFailure(e1);
				return;
			}

			final String catalog = StringUtils.trimToEmpty(request.getCatalog());
			final String schema = StringUtils.trimToEmpty(request.getSchema());
			// The resource is trimmed to null, while catalog and schema become empty strings when
			// absent.
			final String resource = StringUtils.trimToNull(request.getResource());

			// A second connection is opened here; the one used by fetchDatasourceMetadata has
			// already been closed.
			try (Connection targetConnection = calciteProviderService.getDataSource(datasource).getConnection()) {

				final DatabaseMetaData dbMetadata = targetConnection.getMetaData();

				// verify that the catalog exists
				if (!datasourceMetadata.hasCatalog(catalog)) {
					throw new ElasticsearchException("Catalog [{}] not found in datasource [{}].", catalog, datasource.getId());
				}

				// verify that the schema exists
				final CatalogMetadata catalogMetadata = datasourceMetadata.getCatalog(catalog);
				if (!catalogMetadata.hasSchema(schema)) {
					throw new ElasticsearchException("Schema [{}] not found in datasource [{}].", schema, datasource.getId());
				}

				// verify that the resource exists
				final SchemaMetadata schemaMetadata = catalogMetadata.getSchema(schema);
				// Only tables and views listed by the metadata walk can pass this check.
				if (!schemaMetadata.getResources().contains(resource)) {
					throw new ElasticsearchException("Resource [{}] not found in datasource [{}].", resource, datasource.getId());
				}

				// compute datasource resource columns
				final ResourceMetadata resourceMetadata = new ResourceMetadata(resource);
				// The resource name is used as a JDBC pattern where "_" and "%" are wildcards, so
				// TABLE_NAME is compared exactly below; for example "ORDER_1" also matches a table
				// named "ORDERX1".
				try (ResultSet columnsResultSet = dbMetadata.getColumns(catalog, schema, resource, null)) {
					while (columnsResultSet.next()) {
						if (resource.equals(columnsResultSet.getString("TABLE_NAME")) == false) {
							continue;
						}
						resourceMetadata.addColumn(columnsResultSet.getString("COLUMN_NAME"));
					}
				}

				// compute datasource resource table primary keys, grouped by key name
				final Map<String, List<String>> primaryKeys = new HashMap<>();
				try {
					try (ResultSet primaryKeysResultSet = dbMetadata.getPrimaryKeys(catalog, schema, resource)) {
						while (primaryKeysResultSet.next()) {
							final String primaryKeyColumn = primaryKeysResultSet.getString("COLUMN_NAME");
							String primaryKeyName = primaryKeysResultSet.getString("PK_NAME");
							if (primaryKeyName == null) {
								primaryKeyName = EMPTY_STRING;
							}

							// add only columns that exists in the resource
							if (!resourceMetadata.getColumns().contains(primaryKeyColumn)) {
								continue;
							}

							final List<String> primaryKeyColumnList;
							if (primaryKeys.containsKey(primaryKeyName)) {
								primaryKeyColumnList = primaryKeys.get(primaryKeyName);
							} else {
								primaryKeyColumnList = new ArrayList<>();
								primaryKeys.put(primaryKeyName, primaryKeyColumnList);
							}
							primaryKeyColumnList.add(primaryKeyColumn);
						}
					}
				} catch (final SQLFeatureNotSupportedException e) {
					// primary keys are not supported by the jdbc driver
				}

				// only add single valued key columns
				for (final Map.Entry<String, List<String>> entry : primaryKeys.entrySet()) {
					if (entry.getValue().size() != 1) {
						continue;
					}

					resourceMetadata.addPrimaryKey(entry.getValue().get(0));
				}

				// return the response back
				listener.onResponse(new DatasourceQueryResponse(datasource.getId(), true, catalog, schema, resource, resourceMetadata));
			} catch (final ElasticsearchException e) {
				// just directly raise it to listener
				listener.onFailure(e);
			} catch (final Throwable t) {
				listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId()));
			}
		});
	}

    @Override
    void executeScrollSearch(final SearchScrollRequest request, final Datasource encryptedDatasource, final String virtualIndexName,
            final ActionListener<SearchResponse> listener, final CancellableTask task) {
        // Fails at once through the listener without decrypting or contacting the datasource.
        listener.onFailure(new ElasticsearchException("Scroll operations are not supported on remote JDBC datasources"));
    }

    @Override
	void executeClearScroll(final ClearScrollRequest request,
			final Datasource encryptedDatasource, final ActionListener<ClearScrollResponse> listener) {
		 // Same immediate failure as scroll search; no scroll state exists for JDBC datasources.
		 listener.onFailure(new ElasticsearchException("Scroll operations are not supported on remote JDBC datasources"));
	}

    /**
     * Replaces the caller's size in place with the project max size before running the search, so
     * every JDBC search fetches up to that many rows.
     */
    @Override
    void executeSearchAsync(final VirtualSearchRequest request, final Datasource targetDatasource, final VirtualIndex index,
            final ActionListener<SearchConnectorResponse> listener, final CancellableTask task) {
        // set the size to the max. value
        final ClusterSettings clusterSettings = clusterService.getClusterSettings();
        final Integer maxValues = clusterSettings.get(ConnectorSettings.projectMaxSizeSetting);
        // sendSearchResponse compares this size with the returned row count to decide whether a
        // count query is needed.
        request.getSearchRequest().source().size(maxValues);

        this.executeSearchTask(request, targetDatasource, index, listener, task);
    }

    /**
     * Checks the node flag synchronously, then on the executor decrypts the datasource, builds the
     * query context and converts the request into a plan, timing each step at debug level. The
     * response is produced by sendSearchResponse either directly or after every referenced index
     * has answered.
     */
    @Override
    protected void executeSearchTask(final VirtualSearchRequest virtualSearchRequest,
            final Datasource targetDatasource, final VirtualIndex index, final ActionListener<SearchConnectorResponse> listener,
            @Nullable final CancellableTask task) {

        if (!this.jdbcEnabled) {
            // Thrown to the caller, not sent to the listener, because no work has been scheduled
            // yet.
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }

        runAsync(() -> {
            // Start time of the whole request; the reported took value is measured from here.
            final long start = System.currentTimeMillis();

            final Datasource datasource;
	        try {
				datasource = this.datasourceService.decrypt(targetDatasource);
			} catch (final Exception e) {
				// A decryption failure ends the task before the class loader is changed.
				listener.onFailure(e);
				return;
			}

            // The thread's context class loader is switched to the one that loaded Calcite's
            // JdbcSchema while the context is built and the request converted, and restored in
            // finally because executor threads are reused by other tasks.
            final ClassLoader oldCCL = ThreadClassLoaderUtil.getClassLoader(Thread.currentThread());
            try {
                ThreadClassLoaderUtil.setClassLoader(Thread.currentThread(), JdbcSchema.class.getClassLoader());
                long intermediate;

                /** creating query context */
                intermediate = System.currentTimeMillis();
                final QueryContext context = this.createQueryContext(datasource, index, task);
                // Durations are floored at 1 ms so a fast step never logs 0.
                LOG.debug("Created query context in {} ms", Math.max(1L, System.currentTimeMillis() - intermediate));

                /** converting search request */
                intermediate = System.currentTimeMillis();
                final SearchRequest request = virtualSearchRequest.getSearchRequest();
                final SearchConverter converter = new SearchConverter(index, context);
                // The plan carries the search, count and aggregation nodes plus sort fields and
                // referenced index names used later.
                final VirtualSearchPlan plan = converter.convert(request);
                LOG.debug("Converted search request in {} ms", Math.max(1L, System.currentTimeMillis() - intermediate));

                // check if the plan references other indices
                if (plan.getIndexNames().size() > 0) {
                    // With referenced indices, the response waits until every size-0 match_none
                    // search has answered. Their hits are discarded and only completion matters; the
                    // first failure goes to the listener. The else branch is required because with no
                    // indices the counter would never be incremented.
                    final int expectedResponseCount = plan.getIndexNames().size();
                    final AtomicInteger responseCount = new AtomicInteger(0);
                    final AtomicBoolean failed = new AtomicBoolean(false);

                    for (final String indexName : plan.getIndexNames()) {

                        final SearchRequest emptySearch = this.internalClient.prepareSearch(indexName).setSize(0)
                                .setQuery(new MatchNoneQueryBuilder()).request();
                        final VirtualSearchExecutor builder = new VirtualSearchExecutor(this.internalClient, emptySearch);
                        // Preserves the caller's thread context, so the callback runs with the
                        // same headers as the request that started it.
                        builder.execute(ContextPreservingActionListener.wrapPreservingContext(
                                ActionListener.wrap(searchResponse -> {

                                    // send response if this was the last index response arrived
                                    if (responseCount.incrementAndGet() == expectedResponseCount) {
                                        // sendSearchResponse reschedules itself on the connector
                                        // executor, so the callback thread only triggers it; with
                                        // three indices it runs once, after the third success.
                                        sendSearchResponse(start, request, plan, context, index, listener);
                                    }

                                }, e -> {
                                    // The compare-and-set lets only the first failure reach the
                                    // listener; after a failure the counter can never reach the
                                    // expected count, so no response follows.
                                    if (failed.compareAndSet(false, true)) {
                                        listener.onFailure(e);
                                    }
                                }), this.threadPool.getThreadContext()));

                    }

                } else {

                    // return query response
                    sendSearchResponse(start, request, plan, context, index, listener);

                }

            } catch (final Exception e) {
                listener.onFailure(e);
            } catch (final Throwable t) {
                // Non-Exception throwables are wrapped so the listener always gets an Exception.
                listener.onFailure(new Exception(t));
            } finally {
                // restore the ccl as it was before
                ThreadClassLoaderUtil.setClassLoader(Thread.currentThread(), oldCCL);
            }
        });
    }

    /**
     * Builds the count SQL from the plan's count node with the context's convention, runs it on a
     * new connection and reads column 1 of the first row. Returns 0 when the plan has no count
     * node or the query returns no row.
     */
    private Long countRows(final VirtualSearchPlan plan, final QueryContext context) throws SQLException {

        // execute count query
        final RelNode countNode = plan.getCountNode();
        long hits = 0;
        if (countNode != null) {
            final String countQuery = ElasticSqlUtils.buildNativeQuery(countNode, context.getConvention(), null, null);
            LOG.debug("Generated count query: {}", countQuery);

            final long start = System.currentTimeMillis();
            try (Connection connection = context.openConnection();
                    Statement statement = context.createStatement(connection)) {

                // The task's cancellation is checked just before the statement runs, after the
                // connection has been opened.
                context.checkCancelled();
                context.executeStatement(statement, countQuery);

                try (ResultSet resultSet = statement.getResultSet()) {
                    if (resultSet.next()) {
                        hits = resultSet.getLong(1);
                    }
                }

                LOG.debug("Processed count query in {} ms", Math.max(1L, System.currentTimeMillis() - start));
            }
        }

        return hits;
    }

    /**
     * Checks cancellation on the calling thread, then on the executor runs one of two paths: count
     * only, when the plan has no search node, or search plus an optional count. Aggregations then
     * run over the resulting processor, and everything is packed into a single-shard
     * SearchResponse. Failures of any step go to the listener.
     */
    private void sendSearchResponse(final long start, final SearchRequest request, final VirtualSearchPlan plan,
            final QueryContext context, final VirtualIndex index, final ActionListener<SearchConnectorResponse> listener) {

        // check if the task was cancelled
        context.checkCancelled();

        runAsync(() -> {

            final ClassLoader oldCCL = ThreadClassLoaderUtil.getClassLoader(Thread.currentThread());
            try {
                ThreadClassLoaderUtil.setClassLoader(Thread.currentThread(), JdbcSchema.class.getClassLoader());

                // execute search query
                final RelNode searchNode = plan.getSearchNode();
                final SearchHits hits;
                final ResultSetProcessor resultSetProcessor;
                if (searchNode == null) {

                    // Without a search node the hits are empty and the total comes only from the
                    // count query.
                    final long totalHits = this.countRows(plan, context);
                    hits = new SearchHits(new SearchHit[0], new TotalHits(totalHits, TotalHits.Relation.EQUAL_TO), 0.0f);
                    // The processor has no result set here but still carries the dialect and zone
                    // id for the aggregations.
                    resultSetProcessor = new ResultSetProcessor(null, context.getConvention().getDialect(), context.getZoneId());
                } else {
                    // The virtual index's primary-key field is passed to the SQL builder along
                    // with the convention.
                    final String searchQuery = ElasticSqlUtils.buildNativeQuery(searchNode, context.getConvention(), null,
                            index.getPkField());
                    LOG.debug("Generated search query: {}", searchQuery);

                    long intermediate = System.currentTimeMillis();
                    try (Connection connection = context.openConnection();
                            Statement statement = context.createStatement(connection)) {

                        context.checkCancelled();
                        context.executeStatement(statement, searchQuery);

                        final FetchSourceContext fetchSourceContext = request.source().fetchSource();

                        try (ResultSet resultSet = statement.getResultSet()) {
                            // The processor wraps the open result set; it is built before the hits
                            // are read from that same result set.
                            resultSetProcessor = new ResultSetProcessor(resultSet, context.getConvention().getDialect(), context.getZoneId());

                            context.checkCancelled();

                            // The zone id string is used as the timezone when timestamps are
                            // formatted into each hit's source.
                            final SearchHit[] hitsArray = this.buildHits(index, context.getZoneId().toString(), resultSetProcessor,
                                    resultSet, plan.getSortFields(), fetchSourceContext);

                            // take the result size from the hits array when there is no "from" and the page
                            // was not filled, otherwise run a count query
                            final long totalHits;
                            // With size set to the project max by executeSearchAsync, say 10000,
                            // and 42 rows returned at from 0, the page was not filled and the
                            // total is 42. A full page or a positive from means more rows may
                            // exist, so a count query runs.
                            if (request.source().from() <= 0 && request.source().size() > hitsArray.length) {
                                // no count query needed
                                totalHits = hitsArray.length;
                            } else {
                                // close the connection before running the count query
                                connection.close();

                                totalHits = this.countRows(plan, context);
                            }

                            hits = new SearchHits(hitsArray, new TotalHits(totalHits, TotalHits.Relation.EQUAL_TO), 0.0f);
                        }

                        LOG.debug("Processed search query in {} ms", Math.max(1L, System.currentTimeMillis() - intermediate));
                    }
                }

                // Aggregations run one by one in the plan's map order, with a cancellation check
                // before each.
                final List<InternalAggregation> results = new ArrayList<>();

                if (plan.getAggregations().size() > 0) {
                    for (final Map.Entry<String, AggregationContext> entry : plan.getAggregations().entrySet()) {
                        LOG.debug("Processing {} aggregation {}", entry.getValue().getAggregationBuilder().getWriteableName(),
                                entry.getValue().getAggregationBuilder().getName());
                        long intermediate = System.currentTimeMillis();
                        context.checkCancelled();
                        results.add(entry.getValue().execute(LOG, resultSetProcessor).getAggregation());
                        LOG.debug("Processed aggregation in {} ms", Math.max(1L, System.currentTimeMillis() - intermediate));
                    }
                }

                // Suggest and profile results are null, terminatedEarly is false and one reduce
                // phase is reported; the timed-out flag comes from the plan.
                final InternalSearchResponse internal = new InternalSearchResponse(hits, new InternalAggregations(results), null, null,
                        plan.isTimedOut(), false, 1);
                final long stop = System.currentTimeMillis();
                // Measured from the start passed in, so it includes decryption, context creation
                // and any wait for referenced-index searches, floored at 1 ms.
                final long took = Math.max(1L, stop - start);
                // Reported as one total, one successful and one skipped shard, with no scroll id
                // and no failures.
                listener.onResponse(new SearchConnectorResponse(context.getDatasource().getId(), new SearchResponse(internal, null, 1, 1, 1,
                        took, new ShardSearchFailure[0], SearchResponse.Clusters.EMPTY), null, start, stop));
            } catch (final Exception e) {
                listener.onFailure(e);
            } catch (final Throwable t) {
                listener.onFailure(new Exception(t));
            } finally {
                // restore ccl as it was before
                ThreadClassLoaderUtil.setClassLoader(Thread.currentThread(), oldCCL);
            }
        });
    }

    /**
     * Fetch mapping
     *
     * @param encryptedDatasource the encrypted datasource to fetch the mapping from
     * @param index               the virtual index
     * @param listener            notified with the computed mapping
     */
    private void fetchMapping(final Datasource encryptedDatasource, final VirtualIndex index,
            final ActionListener<VirtualIndexMapping> listener) {
        // Thrown synchronously, so getMappings2 and executeDescribe throw to their caller on a
        // node without JDBC enabled.
        if (!this.jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }

        // Runs on the same named executor as runAsync; decryption and mapping computation happen
        // off the caller's thread.
        final Executor queryExecutor = this.threadPool.executor("federate.connector.query");
        queryExecutor.execute(() -> {

        	final Datasource datasource;
	        try {
				datasource = this.datasourceService.decrypt(encryptedDatasource);
			} catch (final Exception e) {
				listener.onFailure(e);
				return;
			}

            try {
                // compute the index mapping
                final VirtualIndexMapping mapping = VirtualIndexMapping.create(this.calciteProviderService, datasource, index);

                // return the response
                listener.onResponse(mapping);
            } catch (final ElasticsearchException e) {
                listener.onFailure(e);
            } catch (final Throwable t) {
                // Non-Elasticsearch failures are wrapped with a generic message;
                // ElasticsearchExceptions keep their own.
                listener.onFailure(new ElasticsearchException("Query execution failed.", t));
            }

        });

    }

    /**
     * Turns the virtual mapping into a single "_doc" type under the index's indexName. Example:
     * field "price" of type "double" gives {"_doc": {"properties": {"price": {"type":
     * "double"}}}}.
     */
    @Override
    protected void getMappings2(final Datasource encryptedDatasource, final VirtualIndex index, final ActionListener<GetMappingsResponse> l) {
        final ImmutableOpenMap.Builder<String, ImmutableOpenMap<String, MappingMetaData>> indexMappingBuilder = ImmutableOpenMap.builder();
        final ImmutableOpenMap.Builder<String, MappingMetaData> typeMappingBuilder = ImmutableOpenMap.builder();
        this.fetchMapping(encryptedDatasource, index, ActionListener.wrap((VirtualIndexMapping virtualIndexMapping) -> {

            final Map<String, Object> types = new HashMap<>();
            for (final VirtualField field : virtualIndexMapping.getFields()) {
                final Map<String, String> fieldType = new HashMap<>();
                fieldType.put("type", field.getType());
                types.put(field.getName(), fieldType);
            }

            final Map<String, Object> properties = new HashMap<>();
            properties.put("properties", types);

            final MappingMetaData mappingMetaData = new MappingMetaData("_doc", properties);
            typeMappingBuilder.put("_doc", mappingMetaData);
            indexMappingBuilder.put(index.getIndexName(), typeMappingBuilder.build());

            // Reached on the executor thread that computed the mapping; a failure there is
            // forwarded unchanged through l::onFailure.
            l.onResponse(GetMappingsResponseBuilder.create(indexMappingBuilder.build()));
        }, l::onFailure));
    }

    /**
     * Runs entirely on the calling thread: decrypts, computes the mapping and answers with one
     * entry per mapping field under "_doc". Only an IOException is passed to the listener;
     * unchecked exceptions leave this method.
     */
    @Override
    protected void getFieldMappings2(final IndicesOptions indicesOptions, final String[] fields, final Datasource encryptedDatasource,
            final VirtualIndex index, final ActionListener<GetFieldMappingsResponse> l) {

        // fetch the field mappings and return the response
        final Map<String, Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>>> indexMappings = new HashMap<>();
        final Map<String, Map<String, GetFieldMappingsResponse.FieldMappingMetaData>> typeMappings = new HashMap<>();

        try {

        	final Datasource datasource = this.datasourceService.decrypt(encryptedDatasource);

        	final VirtualIndexMapping mapping = VirtualIndexMapping.create(calciteProviderService, datasource, index);

        	final Map<String, GetFieldMappingsResponse.FieldMappingMetaData> result = new HashMap<>();
            for (final VirtualField field : mapping.getFields()) {
                final Map<String, String> typeMapping = new HashMap<>();
                typeMapping.put("type", field.getType());
                final Map<String, Map<String, String>> fieldMapping = new HashMap<>();
                fieldMapping.put(field.getName(), typeMapping);
                // Each field's source is its own small JSON object, for example
                // {"price":{"type":"double"}}.
                final XContentBuilder mappingBuilder = XContentFactory.jsonBuilder();
                mappingBuilder.map(fieldMapping);
                final BytesReference source = BytesReference.bytes(mappingBuilder);
                final GetFieldMappingsResponse.FieldMappingMetaData fieldMeta = new GetFieldMappingsResponse.FieldMappingMetaData(
                        field.getName(), source);
                result.put(field.getName(), fieldMeta);
            }

            typeMappings.put("_doc", result);
            indexMappings.put(index.getIndexName(), typeMappings);

            l.onResponse(FieldMappingsResponseBuilder.create(indexMappings));
        } catch (final IOException e) {
            l.onFailure(e);
        }
    }

    /**
     * Converts through Instant, so sub-millisecond nanos are dropped.
     */
    private long toEpochMillis(final Timestamp timestamp) {
        return timestamp.toInstant().toEpochMilli();
    }

    /**
     * Formats an epoch-millisecond value in the given timezone with ElasticSqlUtils and the
     * formatter constant.
     */
    private String formatUtcTimestamp(final long utcTimestamp, final String timezone) {
        return ElasticSqlUtils.formatTimestamp(utcTimestamp, timezone, SirenConstants.DATETIME_FORMATTER_UTC);
    }

    /**
     * Reads every remaining row of the result set into one SearchHit: a JSON source of escaped
     * column names, a fields map holding only timestamp columns, an id from the key column or a
     * random UUID, and sort values for the plan's sort fields. A missing configured key column or
     * a duplicate id aborts the whole page with an exception.
     */
    private SearchHit[] buildHits(final VirtualIndex index, final String timezone, final ResultSetProcessor resultSetProcessor, final ResultSet resultSet,
            final List<String> sortFields, @Nullable final FetchSourceContext fetchSourceContext) throws SQLException, IOException {
        final List<SearchHit> hits = new ArrayList<>();
        final String keyFieldName = index.getPkField();

        // Checked once before the loop; the key field may be empty, in which case hits get random
        // ids.
        final boolean keyFound = resultSetProcessor.hasColumn(keyFieldName);

        // build the filter function to apply to the hits
        final Function<Map<String, ?>, Map<String, Object>> sourceFilter;
        if (fetchSourceContext == null) {
            sourceFilter = null;
        } else {
            sourceFilter = fetchSourceContext.getFilter();
        }

        // null means every column goes into the source; an empty set means none do when source
        // fetching is disabled. Otherwise the include/exclude filter is applied once to the
        // processor's column map, and the escaped surviving keys decide which columns each row
        // writes.
        final Set<String> filteredColumnNames;
        if (sourceFilter == null) {
            filteredColumnNames = null;
        } else if (!fetchSourceContext.fetchSource()) {
	        filteredColumnNames = Collections.emptySet();
		} else {
            final Map<String, Object> filteredColumnMap = sourceFilter.apply(resultSetProcessor.toMap());

            // escape field names
            filteredColumnNames = filteredColumnMap.keySet().stream().map(ElasticSqlUtils::escapeFieldName).collect(Collectors.toSet());
        }

        // A configured key that the result set lacks fails before any row is read.
        if (!StringUtils.isEmpty(keyFieldName) && !keyFound) {
            throw new ElasticsearchException(String.format("Key field %s not found.", keyFieldName));
        }

        // Every hit reports shard 1 of an index whose name is also used as its uuid.
        final ShardId shardId = new ShardId(index.getName(), index.getName(), 1);
        final String nodeId = this.clusterService.localNode().getId();

        // Duplicate ids are detected only within this result set.
        final Set<String> keys = new HashSet<>();
        while (resultSet.next()) {

            // Pre-filled with null for every sort field so the containsKey check below records
            // only sort columns and a missing sort column sorts as null.
            final Map<String, Object> sortFieldValues = new HashMap<>();
            for (final String fieldName : sortFields) {
                sortFieldValues.put(fieldName, null);
            }

            final Map<String, DocumentField> fields = new HashMap<>();
            final Map<String, Object> hitMap = new HashMap<>();
            final XContentBuilder sourceBuilder = JsonXContent.contentBuilder();

            sourceBuilder.startObject();
            for (int c = 0; c < resultSetProcessor.getColumnCount(); c++) {
                // Columns whose type the processor does not report are left out of source, fields
                // and sort values.
                if (resultSetProcessor.getColumnType(c) == null) {
                    continue;
                }

                final String fieldName = resultSetProcessor.getColumnName(c);
                final String encodedFieldName = ElasticSqlUtils.escapeFieldName(fieldName);

                if (filteredColumnNames != null && !filteredColumnNames.contains(encodedFieldName)) {
                    continue;
                }

                // Internal columns are checked after the filter and never appear in the source or
                // sort values.
                if (fieldName.startsWith("_SIREN_INTERNAL")) {
                    continue;
                }

                // compute the field value
                final Object fieldValue = resultSetProcessor.getValue(c + 1);

                // timestamps are kept as epoch millis in the fields and formatted in the query timezone in the source
                if (fieldValue instanceof Timestamp) {
                    // convert the timestamp to epoch millis
                    final long utcTimestamp = toEpochMillis((Timestamp) fieldValue);

                    // update the fields section
                    fields.put(encodedFieldName, new DocumentField(encodedFieldName, Collections.singletonList(utcTimestamp)));

                    // update the sort field values
                    sortFieldValues.putIfAbsent(fieldName, utcTimestamp);

                    // update hit map
                    sourceBuilder.field(encodedFieldName, this.formatUtcTimestamp(utcTimestamp, timezone));
                } else {
                    // Non-timestamp values are recorded only for declared sort fields, as their
                    // raw JDBC value.
                    if (sortFieldValues.containsKey(fieldName)) {
                        sortFieldValues.put(fieldName, fieldValue);
                    }

                    // put the field value in the source
                    sourceBuilder.field(encodedFieldName, fieldValue);
                }
            }

            sourceBuilder.endObject();

            final String id;
            if (keyFound) {
                // The id is the key column read as a string by name, not escaped like the source
                // field names.
                id = resultSet.getString(keyFieldName);
            } else {
                // generate a random id
                id = UUID.randomUUID().toString();
            }

            // sanity check on keyFieldName
            if (keys.contains(id)) {
                throw new ElasticsearchParseException(
                        "Found duplicate primary key {} in resultset, please check the primary key setting for the virtual index {}.", id,
                        index.getName());
            }

            keys.add(id);

            // compute hit
            hitMap.put("_id", id);
            hitMap.put("_index", index.getIndexName());
            hitMap.put("_score", 1.0f);
            hitMap.put("_version", 1L);
            hitMap.put("_shard", shardId);
            hitMap.put("_node", nodeId);
            // With source fetching disabled the hit's source is null, even though an empty object
            // was built.
            if (fetchSourceContext != null && !fetchSourceContext.fetchSource()) {
                hitMap.put("_source", null);
            } else {
                hitMap.put("_source", BytesReference.bytes(sourceBuilder));
            }
            // Only timestamp columns appear here; other values are available only through the
            // source.
            hitMap.put("fields", fields);

            if (sortFields.size() > 0) {
                final Object[] sortFieldList = new Object[sortFields.size()];
                final DocValueFormat[] docValueFormats = new DocValueFormat[sortFields.size()];
                for (int i = 0; i < sortFields.size(); ++i) {
                    final Object value = sortFieldValues.get(sortFields.get(i));
                    // Boolean sort values become 1 or 0, so true sorts as 1; every sort value uses
                    // the RAW format.
                    if (value instanceof Boolean) {
                        if (((Boolean) value).booleanValue()) {
                            sortFieldList[i] = 1;
                        } else {
                            sortFieldList[i] = 0;
                        }
                    } else {
                        sortFieldList[i] = value;
                    }
                    docValueFormats[i] = DocValueFormat.RAW;
                }
                hitMap.put("sort", new SearchSortValues(sortFieldList, docValueFormats));
            }

            // The hit is assembled from the map keys in one call instead of through setters.
            hits.add(SearchHit.createFromMap(hitMap));

        }

        return hits.toArray(new SearchHit[0]);
    }

    /**
     * Answers a field-capabilities request from the virtual mapping: a "*" anywhere in the field
     * list selects every field, otherwise only exact names that exist are kept. With
     * include-unmapped the response is keyed by field name, each mapping its type to the
     * capability; without it one entry keyed by the index name holds all selected fields.
     */
    @Override
    protected void executeDescribe(final FieldCapsRequestConverter request, final Datasource encryptedDatasource, final VirtualIndex index,
            final ActionListener<IndexFieldCapabilitiesResponse> l) {

        this.fetchMapping(encryptedDatasource, index, ActionListener.wrap((VirtualIndexMapping virtualIndexMapping) -> {

            final Map<String, Map<String, FieldCapability>> responseMap = new HashMap<>();

            final Map<String, FieldCapability> indexMap = new HashMap<>();

            // check if we match any field in the request
            final Map<String, VirtualField> fieldMap = virtualIndexMapping.getFields().stream()
                    .collect(Collectors.toMap(VirtualField::getName, Function.identity()));

            final Set<String> fieldNames = new HashSet<>();
            final String[] requestFields = request.getFields();

            for (final String fieldName : requestFields) {
                // The loop stops at "*", so ["a", "*"] and ["*", "zzz"] both select all fields,
                // and unknown names are simply dropped.
                if (fieldName.equals("*")) {
                    // copy all fields
                    fieldNames.addAll(fieldMap.keySet());
                    break;
                }

                if (fieldMap.containsKey(fieldName)) {
                    // add only matching fields
                    fieldNames.add(fieldName);
                }
            }

            for (final String name : fieldNames) {
                final VirtualField field = fieldMap.get(name);
                // Searchable and aggregatable flags are copied from the virtual field, together
                // with its name and type.
                indexMap.put(name, new FieldCapability(field.getName(), field.getType(), field.isSearchable(), field.isAggregatable()));
            }

            // Each type map holds a single entry, since a virtual field has exactly one type.
            if (request.isIncludeUnmapped()) {
                for (final Map.Entry<String, FieldCapability> entry : indexMap.entrySet()) {
                    final Map<String, FieldCapability> typeMap = new HashMap<>();
                    typeMap.put(entry.getValue().getType(), entry.getValue());
                    responseMap.put(entry.getKey(), typeMap);
                }
            } else {
                // put the overall index map
                responseMap.put(index.getName(), indexMap);
            }

            // notify caller
            l.onResponse(new IndexFieldCapabilitiesResponse(new String[] { index.getName() }, responseMap));

        }, l::onFailure));

    }

    /**
     * On the executor, decrypts the datasource, detects the dialect from a fresh connection and
     * hands the listener the string JdbcDriverType.selectQueryFor produces for that dialect and
     * virtual index. Every failure, decryption included, is wrapped with the encrypted
     * datasource's id.
     */
    @Override
    public void getIndexNames(final Datasource encryptedDatasource, final VirtualIndex virtualIndex, final ActionListener<String> listener) {
        this.runAsync(() -> {

            try {

            	final Datasource decryptedDatasource = this.datasourceService.decrypt(encryptedDatasource);

                final DataSource dataSource = calciteProviderService.getDataSource(decryptedDatasource);
                try (Connection targetConnection = dataSource.getConnection()) {
                    final DatabaseMetaData metaData = targetConnection.getMetaData();
                    final SqlDialect sqlDialect = calciteProviderService.getDialect(metaData);

                    listener.onResponse(JdbcDriverType.selectQueryFor(sqlDialect, virtualIndex));
                }

            } catch (final Throwable t) {
                listener.onFailure(new ElasticsearchException("Could not retrieve default query for datasource [{}].", t, encryptedDatasource.getId()));
            }

        });
    }

}
