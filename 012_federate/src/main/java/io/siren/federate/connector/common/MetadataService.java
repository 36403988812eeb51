/*
 * Answers metadata requests about a JDBC datasource: getMetadata lists catalogs, schemas or tables
 * and views, and getResourceMetadata lists one resource's columns and single-column primary keys.
 * Both public entry points first check the node's JDBC setting, then look up the datasource config
 * by id through getDatasource, then hand off to a private fetch method. That fetch method runs on
 * the "federate.connector.query" executor inside a privileged block. The shared JDBC walk is
 * fetchDatasourceMetadata, which narrows by catalog, then by schema. Results and errors reach the
 * caller only through the listener, and an unknown id yields a response carrying false and no
 * metadata rather than a failure.
 */
package io.siren.federate.connector.common;

import static io.siren.federate.connector.action.ActionListenerFactory.create;

import io.siren.federate.connector.get.GetConfigRequestBuilder;
import io.siren.federate.connector.action.datasource.get.GetDatasourceAction;
import io.siren.federate.connector.action.datasource.get.GetDatasourceResponse;
import io.siren.federate.connector.action.metadata.CatalogMetadata;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.action.metadata.ResourceRequest;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.api.metadata.MetadataRequest;
import io.siren.federate.connector.api.metadata.MetadataResponse;
import io.siren.federate.connector.client.ClientService;
import io.siren.federate.connector.common.dialect.FederateDialect;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.datasource.DatasourceService;
import io.siren.federate.connector.provider.JdbcDriverLoader;
import io.siren.federate.connector.settings.ConnectorSettings;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.calcite.sql.SqlDialect;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.threadpool.ThreadPool;

/**
 * Class to retrieve information about datasources.
 *
 */
public class MetadataService {

    /**
     * Read once at construction from the connector JDBC node attribute setting; when false, both
     * public methods throw instead of notifying the listener.
     */
    private final boolean jdbcEnabled;
    private final DatasourceService datasourceService;
    private final Client client;
    private final ClusterService clusterService;
    private final JdbcDriverLoader calciteProviderService;
    private final ThreadPool threadPool;
    /**
     * Name used for the placeholder catalog or schema when the source reports none, and as the
     * group key for primary-key rows that have no PK_NAME.
     */
    private static final String EMPTY = "";

    @Inject
    public MetadataService(Settings settings,
                           ClientService clientService,
                           DatasourceService datasourceService,
                           ClusterService clusterService,
                           JdbcDriverLoader calciteProviderService, ThreadPool threadPool) {
        this.jdbcEnabled = ConnectorSettings.connectorJdbcNodeAttrSetting.get(settings);
        this.client = clientService.client();
        this.calciteProviderService = calciteProviderService;
        this.datasourceService = datasourceService;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
    }

    /**
     * Fetch metadata for the specified datasource.
     *
     * @param datasource the datasource.
     * @param listener   the listener to be notified when the datasource information is ready.
     */
    private void fetchMetadata(MetadataRequest request, Datasource datasource, ActionListener<MetadataResponse> listener) {
        // A null datasource means the id lookup found nothing; the listener gets a response rather
        // than a failure, and no executor task is queued.
        if (datasource == null) {
            listener.onResponse(new MetadataResponse(request.getId(), false, null));
            return;
        }
        // Blank or whitespace-only catalog and schema become null, which fetchDatasourceMetadata
        // reads as "list everything at this level".
        final String catalog = StringUtils.trimToNull(request.getCatalog());
        final String schema = StringUtils.trimToNull(request.getSchema());

        final Executor queryExecutor = threadPool.executor("federate.connector.query");
        // JDBC calls block, so they run on the connector query executor instead of the calling
        // thread, wrapped in doPrivileged so the driver runs with the plugin's permissions.
        queryExecutor.execute(() -> AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                final DatasourceMetadata metadata = fetchDatasourceMetadata(datasource, catalog, schema);
                listener.onResponse(new MetadataResponse(datasource.getName(), true, metadata));
            } catch (final ElasticsearchException e) {
                listener.onFailure(e);
            } catch (final Throwable t) {
                listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getName()));
            }
            return null;
        }));
    }

    /**
     * Get metadata for the specified datasource.
     *
     * @param request  the {@link MetadataRequest}.
     * @param listener the listener to be notified when the datasource exists.
     */
    public void getMetadata(MetadataRequest request, ActionListener<MetadataResponse> listener) {
        // This check throws synchronously to the caller rather than going through the listener.
        if (!jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
        // The datasource config is fetched first and its listener continues into fetchMetadata, so
        // a failed lookup goes straight to listener.onFailure.
        getDatasource(request.getId(), create(d -> fetchMetadata(request, d, listener), listener::onFailure));
    }

    /**
     * Fetch metadata for the specified datasource.
     *
     * @param datasource the datasource.
     * @param listener   the listener to be notified when the datasource information is ready.
     */
    private void fetchResourceMetadata(ResourceRequest request, Datasource datasource, ActionListener<ResourceMetadataResponse> listener) {
        if (datasource == null) {
            listener.onResponse(new ResourceMetadataResponse(request.getId(), false, request.getCatalog(), request.getSchema(), request.getResource(), null));
            return;
        }

        // Cluster settings are read on the calling thread and captured by the task, which needs
        // them to open its own connection.
        final ClusterSettings clusterSettings = clusterService.getClusterSettings();
        final Executor queryExecutor = threadPool.executor("federate.connector.query");
        queryExecutor.execute(() -> AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            DatasourceMetadata datasourceMetadata;

            // The untrimmed request values are passed, so an empty catalog or schema is not
            // treated as "all". It must instead match the empty placeholder that the listing adds
            // for sources without catalogs or schemas.
            try {
                datasourceMetadata = fetchDatasourceMetadata(datasource, request.getCatalog(), request.getSchema());
            } catch (Exception e) {
                listener.onFailure(e);
                return null;
            }

            // Empty rather than null catalog and schema are used because the checks below look for
            // the placeholder names. JDBC metadata calls treat an empty catalog or schema as
            // "objects without one", not as "any". A blank resource becomes null.
            String catalog = StringUtils.trimToEmpty(request.getCatalog());
            String schema = StringUtils.trimToEmpty(request.getSchema());
            String resource = StringUtils.trimToNull(request.getResource());
            // A second connection is opened for the column and key queries, because the one used
            // by fetchDatasourceMetadata is closed when that method returns.
            try (Connection conn = calciteProviderService.getDataSource(datasource, clusterSettings).getConnection()) {
                DatabaseMetaData metaData = conn.getMetaData();
                // The three existence checks run against the listing just built, so a name missing
                // at any level fails with a message naming that level and the datasource.
                if (!datasourceMetadata.containsCatalog(catalog)) {
                    throw new ElasticsearchException("Catalog [{}] not found in datasource [{}].", catalog, datasource.getName());
                }
                CatalogMetadata catalogMetadata = datasourceMetadata.getCatalog(catalog);

                if (!catalogMetadata.containsSchema(schema)) {
                    throw new ElasticsearchException("Schema [{}] not found in datasource [{}].", schema, datasource.getName());
                }
                SchemaMetadata schemaMetadata = catalogMetadata.getSchema(schema);

                if (!schemaMetadata.getResources().contains(resource)) {
                    throw new ElasticsearchException("Resource [{}] not found in datasource [{}].", resource, datasource.getName());
                }
                ResourceMetadata resourceMetadata = new ResourceMetadata(resource);

                // columns
                try (ResultSet resultSet = metaData.getColumns(catalog, schema, resource, null)) {
                    while (resultSet.next()) {
                        if (resource.equals(resultSet.getString("TABLE_NAME")) == false) {
                            continue;
                        }
                        resourceMetadata.addColumn(resultSet.getString("COLUMN_NAME"));
                    }
                }

                // primary keys
                final Map<String, List<String>> primaryKeys = new HashMap<>();
                try (ResultSet resultSet = metaData.getPrimaryKeys(catalog, schema, resource)) {
                    while (resultSet.next()) {
                        String column = resultSet.getString("COLUMN_NAME");
                        String projectionName = resultSet.getString("PK_NAME");
                        // Drivers may leave PK_NAME null. Such columns share the empty-name group,
                        // so two unnamed key columns count as one two-column key and neither is
                        // kept.
                        if (projectionName == null) {
                            projectionName = EMPTY;
                        }
                        // Key columns that are not among the listed columns are skipped, so every
                        // primary key is also a known column.
                        if (!resourceMetadata.getColumns().contains(column))
                            continue;
                        List<String> pkColumns;
                        if (primaryKeys.containsKey(projectionName)) {
                            pkColumns = primaryKeys.get(projectionName);
                        } else {
                            pkColumns = new ArrayList<>();
                            primaryKeys.put(projectionName, pkColumns);
                        }
                        pkColumns.add(column);
                    }
                } catch (SQLFeatureNotSupportedException fns) {
                    // the driver cannot list primary keys: continue without them
                }

                // Example: a key named PK on (a) yields primary key a, while a key on (a, b)
                // yields nothing, since only one-column groups are added.
                for (Map.Entry<String, List<String>> e : primaryKeys.entrySet()) {
                    // add only single-column primary keys
                    if (e.getValue().size() == 1) {
                        resourceMetadata.addPrimaryKey(e.getValue().get(0));
                    }
                }

                // The response carries the trimmed names, not the raw request values.
                listener.onResponse(new ResourceMetadataResponse(datasource.getName(), true, catalog, schema, resource, resourceMetadata));
            } catch (final ElasticsearchException e) {
                listener.onFailure(e);
            } catch (final Throwable t) {
                listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getName()));
            }
            return null;
        }));
    }

    /**
     * Get metadata for the specified datasource.
     *
     * @param request  the {@link ResourceRequest}.
     * @param listener the listener to be notified when the datasource exists.
     */
    public void getResourceMetadata(ResourceRequest request, ActionListener<ResourceMetadataResponse> listener) {
        if (!jdbcEnabled) {
            throw new ElasticsearchException("This node is not enabled to perform JDBC queries.");
        }
        // Same flow as getMetadata: an unknown id leads to a response without metadata rather than
        // a failure.
        getDatasource(request.getId(), create(d -> fetchResourceMetadata(request, d, listener), listener::onFailure));
    }

    /**
     * Issues the get-datasource action for the id and converts its source into a Datasource; a
     * not-found result is delivered as null, which both fetch methods check for.
     */
    private void getDatasource(final String id, final ActionListener<Datasource> listener) {

        final GetConfigRequestBuilder<GetDatasourceResponse> builder = GetDatasourceAction.INSTANCE.newRequestBuilder(client);
        builder.setId(id);

        builder.execute(create(getDatasourceResponse -> {
            if (!getDatasourceResponse.isFound()) {
                listener.onResponse(null);
            } else {
                listener.onResponse(datasourceService.fromSource(getDatasourceResponse.getSource()));
            }
        }, listener::onFailure));
    }

    /**
     * Walks the JDBC metadata top-down and returns after the first level the request leaves open.
     * With no catalog it returns catalog names; with a catalog but no schema, that catalog's
     * schemas; with both, the schema's tables and views. Sources that report no catalogs or no
     * schemas get a single empty-named placeholder, so the walk continues below it.
     */
    private DatasourceMetadata fetchDatasourceMetadata(final Datasource datasource, final String catalog, final String schema) {
        final ClusterSettings clusterSettings = clusterService.getClusterSettings();
        try {
            final FederateDialect dialect = calciteProviderService.getDialect(datasource, clusterSettings);
            try (Connection conn = calciteProviderService.getDataSource(datasource, clusterSettings).getConnection()) {
                final DatabaseMetaData dbMetaData = conn.getMetaData();

                int numCatalogs = 0;
                final DatasourceMetadata.Builder builder = DatasourceMetadata.newBuilder();

                // Catalog listing is skipped for the Dremio dialect, so such sources always get
                // the empty placeholder catalog.
                if (!dialect.isDremio()) {
                    try (ResultSet catalogs = dbMetaData.getCatalogs()) {
                        while (catalogs.next()) {
                            String c = catalogs.getString(1);
                            // Empty names are neither added nor counted; numCatalogs counts every
                            // non-empty catalog, even those the requested name filters out.
                            if (!StringUtils.isEmpty(c)) {
                                numCatalogs++;
                                if (catalog == null || c.equals(catalog)) {
                                    builder.addCatalog(c);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching catalogs in datasource [{}].", t, datasource.getName());
                    }
                }

                if (numCatalogs == 0) {
                    builder.addCatalog(EMPTY);
                }

                // Example: with no catalog requested and three catalogs listed, the result holds
                // those three catalog names and nothing deeper.
                if (catalog == null && numCatalogs > 0) {
                    return builder.build();
                }

                // A requested catalog that is not listed fails here; when the source has no
                // catalogs, only the empty name passes.
                if (catalog != null && !builder.containsCatalog(catalog)) {
                    throw new ElasticsearchParseException("Catalog [{}] not found.", catalog);
                }

                final CatalogMetadata.Builder catalogBuilder;
                // With no catalogs the placeholder is the only entry, reached when the request
                // names no catalog or the empty one.
                if (numCatalogs == 0) {
                    catalogBuilder = builder.catalog(EMPTY);
                } else {
                    catalogBuilder = builder.catalog(catalog);
                }

                // add schemas
                int numSchemas = 0;
                // For Sybase and MSSQL dialects, schemas are taken from the second column of the
                // table listing. A name already added is not counted again.
                if (dialect.isSybase() || dialect.getDatabaseProduct().equals(SqlDialect.DatabaseProduct.MSSQL)) {
                    // collect the schemas from the table listing
                    try (ResultSet tables = dbMetaData.getTables(catalog, null, null, null)) {
                        while (tables.next()) {
                            String schemaName = tables.getString(2);
                            if (StringUtils.isEmpty(schemaName)) {
                                continue;
                            }
                            if (catalogBuilder.containsSchema(schemaName)) {
                                continue;
                            }
                            numSchemas++;
                            if (schema == null || schemaName.equals(schema)) {
                                catalogBuilder.addSchema(schemaName);
                            }
                        }
                    } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getName());
                    }
                } else if (numCatalogs == 0) {
                    try (ResultSet schemas = dbMetaData.getSchemas()) {
                        while (schemas.next()) {
                            String sName = schemas.getString(1);
                            if (StringUtils.isEmpty(sName)) {
                                continue;
                            }
                            numSchemas++;
                            if (schema == null || sName.equals(schema)) {
                                catalogBuilder.addSchema(sName);
                            }
                        }
                    } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getName());
                    }
                } else {
                    try (ResultSet schemas = dbMetaData.getSchemas(catalog, null)) {
                        while (schemas.next()) {
                            String sname = schemas.getString(1);
                            if (StringUtils.isEmpty(sname)) {
                                continue;
                            }
                            numSchemas++;
                            if (schema == null || sname.equals(schema)) {
                                catalogBuilder.addSchema(sname);
                            }
                        }
                    } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getName());
                    }
                }

                if (numSchemas == 0) {
                    // set empty schema name when the data source does not support schemas
                    catalogBuilder.addSchema(EMPTY);
                }

                // Example: with a catalog given, no schema given and two schemas found, the result
                // holds that catalog with those two schema names.
                if (schema == null && numSchemas > 0) {
                    return builder.build();
                }

                // A requested schema that is not listed fails here; with no schemas, only the
                // empty name passes.
                if (schema != null && !catalogBuilder.containsSchema(schema)) {
                    throw new ElasticsearchParseException("Schema [{}] not found.", schema);
                }

                final SchemaMetadata.Builder sBuilder;
                // The schema is null here only when the source listed no schemas, so the
                // placeholder receives the tables.
                if (schema == null) {
                    sBuilder = catalogBuilder.schema(EMPTY);
                } else {
                    sBuilder = catalogBuilder.schema(schema);
                }

                // add resources
                String useSchema = (numSchemas == 0) ? null : schema;
                try (ResultSet tables = dbMetaData.getTables(catalog, useSchema, null, null)) {
                    while (tables.next()) {
                        String table = tables.getString(3);
                        String type = tables.getString(4);

                        if (!StringUtils.isEmpty(table) && !StringUtils.isEmpty(type)) {
                            // Any type containing TABLE or VIEW is kept, so types such as SYSTEM
                            // TABLE, BASE TABLE or MATERIALIZED VIEW are included, while others
                            // such as SEQUENCE are skipped.
                            type = type.replace(' ', '_');
                            if (!StringUtils.contains(type, "TABLE") && !StringUtils.contains(type, "VIEW")) {
                                continue;
                            }
                            sBuilder.addResource(table);
                        }
                    }
                }

                return builder.build();
            }
        } catch (final ElasticsearchException e) {
            throw e;
        } catch (final Throwable t) {
            throw new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getName());
        }
    }

}
