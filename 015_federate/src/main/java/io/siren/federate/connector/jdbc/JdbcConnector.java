/*
 * Serves datasource validation and catalog, schema, table and column metadata from a JDBC source,
 * using a javax.sql DataSource obtained from the CalciteProvider, and fails every search, lock,
 * projection, mapping, default-query and field-capability call. The supported operations run their
 * JDBC work on the federate.connector.query executor through runAsync and report through their
 * ActionListener, so the caller's thread does not wait on the database. fetchDatasourceMetadata
 * walks catalogs, then schemas, then tables, and stops at the first level the request leaves
 * unfiltered. getResourceMetadata reuses it to prove a table exists before reading that table's
 * columns and primary keys over a second connection.
 */
package io.siren.federate.connector.jdbc;

import io.siren.federate.connector.action.MergedFieldCapsResponse;
import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.mapping.fieldcaps.FieldCapsRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchRequest;
import io.siren.federate.connector.search2.VirtualIndexSearchResponse;
import io.siren.federate.connector.tables.Catalog;
import io.siren.federate.connector.tables.Catalog.CatalogBuilder;
import io.siren.federate.connector.tables.Catalogs;
import io.siren.federate.connector.tables.Catalogs.CatalogsBuilder;
import io.siren.federate.connector.tables.GetTableRequest;
import io.siren.federate.connector.tables.GetTableResponse;
import io.siren.federate.connector.tables.Schema;
import io.siren.federate.connector.tables.Schema.SchemaBuilder;
import io.siren.federate.connector.tables.Table2;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.jdbc2.DatabaseMetadataQueries;
import io.siren.federate.connector.jdbc2.ResultSets;
import io.siren.federate.connector.provider.CalciteProvider;
import io.siren.federate.connector.transport.metadata.MetadataRequest;
import io.siren.federate.connector.transport.metadata.MetadataResponse;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.CreateSearchLockResponse;
import io.siren.federate.core.action.search.lock.LockCreateRequest;
import io.siren.federate.core.action.search.lock.LockReleaseRequest;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;

public class JdbcConnector implements Connector {

    /**
     * Source of the javax.sql.DataSource for a given Datasource; every JDBC connection this class
     * opens comes from it.
     */
    private final CalciteProvider providerService;
    private final ThreadPool threadPool;

    /**
     * Name of the placeholder catalog or schema added when the driver reports no non-blank names,
     * so the next level down still has a node to attach to.
     */
    private static final String EMPTY_NAME = "";
    private static final int MAX_NAME_COUNT = 3;
    private static final int MAX_DEPTH = 4;

    @Inject
    public JdbcConnector(CalciteProvider calciteProviderService, ThreadPool threadPool) {
        this.providerService = calciteProviderService;
        this.threadPool = threadPool;
    }

    /**
     * Hands blocking JDBC work to the named executor; the lambda must answer its listener itself,
     * because nothing here reports a failure back.
     */
    private void runAsync(Runnable runnable) {
        threadPool.executor("federate.connector.query").execute(runnable);
    }

    @Override
    public void validateDatasource(Datasource decryptedDatasource, ActionListener<ConfigValidateResponse> listener) {
        // Validation succeeds only if a connection can be opened and used; both flags in the
        // response are then true.
        runAsync(() -> {
            try {
                DataSource dataSource = providerService.getDataSource(decryptedDatasource);
                // try-with-resources closes the test connection even when the check or the
                // listener throws.
                try (Connection targetConnection = dataSource.getConnection()) {
                    // test the connection state
                    targetConnection.isReadOnly();
                    listener.onResponse(new ConfigValidateResponse(decryptedDatasource.getName(), true, true));
                }
            } catch (Throwable t) {
                listener.onFailure(new ElasticsearchException(String.format("Could not validate datasource [%s].",
                        decryptedDatasource.getName()), t));
            }
        });
    }

    /**
     * Builds a Catalogs tree that goes only as deep as the filters require: with no catalog filter
     * on a source that names catalogs it returns just the catalog names; otherwise it adds
     * schemas, and with no schema filter on a source that names schemas it stops there; only when
     * both levels are fixed or absent does it list tables. A filter that names a missing catalog
     * or schema raises ElasticsearchParseException.
     */
    private Catalogs fetchDatasourceMetadata(Datasource datasource, String catalog, String schema) {
        try {
            DataSource dataSource = providerService.getDataSource(datasource);
            try (Connection targetConnection = dataSource.getConnection()) {
                DatabaseMetaData metadata = targetConnection.getMetaData();
                // Counts every non-blank catalog, including ones the filter skips, so zero means
                // the driver names no catalogs at all rather than that none matched.
                int catalogCount = 0;
                CatalogsBuilder datasourceMetadataBuilder = Catalogs.builder();
                ResultSet catalogResultSet = DatabaseMetadataQueries.getCatalogs(metadata);
                try {
                    while (catalogResultSet.next()) {
                        String catalogName = catalogResultSet.getString(1);
                        if (!StringUtils.isEmpty(catalogName)) {
                            catalogCount++;
                            // Skip processing when the catalog filter is not null and the catalog name does not match
                            if (catalog == null || catalogName.equals(catalog)) {
                                datasourceMetadataBuilder.catalogBuilder(catalogName);
                            }
                        }
                    }
                } catch (Throwable t) {
                    throw new ElasticsearchException("An error occurred while fetching catalogs in datasource [{}].",
                            t, datasource.getName());
                } finally {
                    // Closed in finally rather than by try-with-resources, so the result set is
                    // released even when reading a row fails.
                    ResultSets.close(catalogResultSet);
                }
                // A source without named catalogs gets a single placeholder catalog, and the walk
                // continues beneath it.
                if (catalogCount == 0) {
                    datasourceMetadataBuilder.catalogBuilder(EMPTY_NAME);
                }
                // Example: catalog null and the driver reports "sales" and "hr" gives a tree with
                // those two empty catalogs and no schemas.
                if (catalog == null && catalogCount > 0) {
                    return datasourceMetadataBuilder.build();
                } else if (catalog != null && !datasourceMetadataBuilder.hasCatalog(catalog)) {
                    throw new ElasticsearchParseException("Catalog [{}] not found.", catalog);
                } else {
                    CatalogBuilder catalogMetadataBuilder;
                    // Past the checks above, catalogCount above zero implies a non-null catalog
                    // that exists, so getCatalogBuilder(catalog) cannot miss.
                    if (catalogCount == 0) {
                        catalogMetadataBuilder = datasourceMetadataBuilder.getCatalogBuilder(EMPTY_NAME);
                    } else {
                        catalogMetadataBuilder = datasourceMetadataBuilder.getCatalogBuilder(catalog);
                    }
                    int schemaCount = 0;
                    // Without named catalogs the schemas are listed across the whole database;
                    // otherwise only those inside the requested catalog are listed.
                    if (catalogCount == 0) {
                        try (ResultSet schemaResultSet = DatabaseMetadataQueries.getSchemas(metadata)) {
                            schemaCount = readSchemas(schema, catalogMetadataBuilder, schemaCount, schemaResultSet);
                        } catch (Throwable t) {
                            throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].",
                                    t, datasource.getName());
                        }
                    } else {
                        try (ResultSet schemaResultSet = DatabaseMetadataQueries.getSchemasInCatalog(metadata, catalog, null)) {
                            schemaCount = readSchemas(schema, catalogMetadataBuilder, schemaCount, schemaResultSet);
                        } catch (Throwable t) {
                            throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].",
                                    t, datasource.getName());
                        }
                    }
                    // Same placeholder rule one level down, so a source with neither catalogs nor
                    // schemas still yields one catalog, one schema and its tables.
                    if (schemaCount == 0) {
                        catalogMetadataBuilder.schemaBuilder(EMPTY_NAME);
                    }
                    // Example: catalog "sales" and schema null, with schemas "public" and "audit"
                    // present, returns sales with those two schemas and no tables.
                    if (schema == null && schemaCount > 0) {
                        return datasourceMetadataBuilder.build();
                    } else if (schema != null && !catalogMetadataBuilder.hasSchema(schema)) {
                        throw new ElasticsearchParseException("Schema [{}] not found.", schema);
                    } else {
                        SchemaBuilder schemaMetadataBuilder;
                        // A null schema reaches this point only when schemaCount is zero, so the
                        // placeholder schema is the one that receives the tables.
                        if (schema == null) {
                            schemaMetadataBuilder = catalogMetadataBuilder.getSchemaBuilder(EMPTY_NAME);
                        } else {
                            schemaMetadataBuilder = catalogMetadataBuilder.getSchemaBuilder(schema);
                        }
                        // When the driver names no schemas, the table lookup is not restricted by
                        // schema, so every table in the catalog lands under the placeholder.
                        String schemaPattern = (schemaCount == 0) ? null : schema;
                        try (ResultSet resourcesResultSet = DatabaseMetadataQueries.getTables(metadata,
                                catalog, schemaPattern, null, null)) {
                            while (resourcesResultSet.next()) {
                                String resourceName = resourcesResultSet.getString(3); // TABLE_NAME
                                String resourceType = resourcesResultSet.getString(4); // TABLE_TYPE
                                if (!StringUtils.isEmpty(resourceName) && !StringUtils.isEmpty(resourceType)) {
                                    // Spaces become underscores before the type check; for example
                                    // "BASE TABLE", "SYSTEM TABLE" and "MATERIALIZED VIEW" are
                                    // kept, while a type such as "SEQUENCE" is dropped.
                                    String normalizedResourceType = resourceType.replace(' ', '_');
                                    if (StringUtils.contains(normalizedResourceType, "TABLE") || StringUtils.contains(normalizedResourceType, "VIEW")) {
                                        schemaMetadataBuilder.addTable(resourceName);
                                    }
                                }
                            }
                        }
                        return datasourceMetadataBuilder.build();
                    }
                }
            }
        } catch (ElasticsearchException e) {
            throw e;
        } catch (Throwable t) {
            throw new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getName());
        }
    }

    /**
     * Adds matching schema names to the catalog builder and returns schemaCount increased by every
     * non-blank name, matched or not, so the caller can tell that no schemas exist from a filter
     * that matched none.
     */
    private int readSchemas(String schema, CatalogBuilder catalogMetadataBuilder, int schemaCount, ResultSet schemaResultSet)
            throws SQLException {
        while (schemaResultSet.next()) {
            String schemaName = schemaResultSet.getString(1);
            if (!StringUtils.isEmpty(schemaName)) {
                schemaCount++;
                // Skip processing when the schema filter is not null and the schema name does not match
                if (schema == null || schemaName.equals(schema)) {
                    catalogMetadataBuilder.schemaBuilder(schemaName);
                }
            }
        }
        return schemaCount;
    }

    @Override
    public void getDatasourceMetadata(MetadataRequest request, Datasource datasource,
            ActionListener<MetadataResponse> listener) {
        // A missing datasource is answered with a negative response keyed by the request id, not
        // with a failure.
        if (datasource == null) {
            listener.onResponse(new MetadataResponse(request.getId(), false, null));
        } else {
            // Blank or whitespace-only filters become null, which fetchDatasourceMetadata treats
            // as no filter.
            String catalog = StringUtils.trimToNull(request.getCatalog());
            String schema = StringUtils.trimToNull(request.getSchema());
            runAsync(() -> {
                try {
                    Catalogs metadata = fetchDatasourceMetadata(datasource, catalog, schema);
                    listener.onResponse(new MetadataResponse(datasource.getName(), true, metadata));
                } catch (ElasticsearchException e) {
                    listener.onFailure(e);
                } catch (Throwable t) {
                    listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].",
                            t, datasource.getName()));
                }
            });
        }
    }

    @Override
    public void getResourceMetadata(GetTableRequest request, Datasource datasource,
            ActionListener<GetTableResponse> listener) {
        // As with datasource metadata, a missing datasource gets a negative response that echoes
        // the request fields.
        if (datasource == null) {
            listener.onResponse(new GetTableResponse(request.getId(), false, request.getCatalog(), request.getSchema(),
                    request.getResource(), null));
        } else {
            runAsync(() -> {
                Catalogs datasourceMetadata;
                try {
                    // The raw request values are passed so that fetchDatasourceMetadata descends
                    // to the table level; a null catalog or schema on a source that names them
                    // returns a tree without tables, and the lookups below then report the item as
                    // not found.
                    datasourceMetadata = fetchDatasourceMetadata(datasource, request.getCatalog(), request.getSchema());
                } catch (Exception e1) {
                    listener.onFailure(e1);
                    return;
                }
                // Trimming to empty lines a missing catalog or schema up with the placeholder
                // entry that fetchDatasourceMetadata adds for sources without names.
                String catalog = StringUtils.trimToEmpty(request.getCatalog());
                String schema = StringUtils.trimToEmpty(request.getSchema());
                String resource = StringUtils.trimToNull(request.getResource());
                // A second connection is opened here because fetchDatasourceMetadata closes its
                // own before returning.
                try (Connection targetConnection = providerService.getDataSource(datasource).getConnection()) {
                    DatabaseMetaData dbMetadata = targetConnection.getMetaData();
                    if (!datasourceMetadata.hasCatalog(catalog)) {
                        throw new ElasticsearchException("Catalog [{}] not found in datasource [{}].", catalog, datasource.getName());
                    }
                    Catalog catalogMetadata = datasourceMetadata.getCatalog(catalog);
                    if (!catalogMetadata.hasSchema(schema)) {
                        throw new ElasticsearchException("Schema [{}] not found in datasource [{}].", schema, datasource.getName());
                    }
                    Schema schemaMetadata = catalogMetadata.getSchema(schema);
                    // A blank resource is trimmed to null, which no table list contains, so it is
                    // reported as not found.
                    if (!schemaMetadata.getTables().contains(resource)) {
                        throw new ElasticsearchException("Resource [{}] not found in datasource [{}].",
                                resource, datasource.getName());
                    }
                    Table2 resourceMetadata = new Table2(resource);
                    try (ResultSet columnsResultSet = DatabaseMetadataQueries.getColumns(dbMetadata,
                            catalog, schema, resource, null)) {
                        // Columns are added in the order the driver returns them, and only their
                        // names are kept.
                        while (columnsResultSet.next()) {
                            resourceMetadata.addColumn(columnsResultSet.getString("COLUMN_NAME"));
                        }
                    }
                    // Key columns are grouped by constraint name, and a null PK_NAME becomes an
                    // empty name, so a driver that omits names puts every key column in one group.
                    Map<String, List<String>> primaryKeys = new HashMap<>();
                    try (ResultSet primaryKeysResultSet = DatabaseMetadataQueries.getPrimaryKeys(dbMetadata,
                            catalog, schema, resource)) {
                        while (primaryKeysResultSet.next()) {
                            String primaryKeyColumn = primaryKeysResultSet.getString("COLUMN_NAME");
                            String primaryKeyName = primaryKeysResultSet.getString("PK_NAME");
                            if (primaryKeyName == null) {
                                primaryKeyName = "";
                            }
                            // Key columns that were not returned by the column lookup are ignored,
                            // which keeps the primary keys a subset of the table's columns.
                            if (resourceMetadata.getColumns().contains(primaryKeyColumn)) {
                                List<String> primaryKeyColumnList;
                                if (primaryKeys.containsKey(primaryKeyName)) {
                                    primaryKeyColumnList = primaryKeys.get(primaryKeyName);
                                } else {
                                    primaryKeyColumnList = new ArrayList<>();
                                    primaryKeys.put(primaryKeyName, primaryKeyColumnList);
                                }
                                primaryKeyColumnList.add(primaryKeyColumn);
                            }
                        }
                    } catch (SQLFeatureNotSupportedException e) {
                        // the driver does not support primary key lookup
                    }
                    // Only single-column keys are recorded: for example, pk_id on (id) adds id,
                    // while pk_line on (order_id, line_no) adds nothing.
                    for (Map.Entry<String, List<String>> entry: primaryKeys.entrySet()) {
                        if (entry.getValue().size() == 1) {
                            resourceMetadata.addPrimaryKey(entry.getValue().get(0));
                        }
                    }
                    listener.onResponse(new GetTableResponse(datasource.getName(), true, catalog, schema, resource, resourceMetadata));
                } catch (ElasticsearchException e2) {
                    listener.onFailure(e2);
                } catch (Throwable t) {
                    listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].",
                            t, datasource.getName()));
                }
            });
        }
    }

    /**
     * This and each operation below fail the listener at once on the caller's thread, without
     * touching the datasource or the executor.
     */
    @Override
    public void project(VirtualIndexSearchRequest request, Datasource targetDatasource,
            VirtualIndex index,
            ActionListener<VirtualIndexSearchResponse> listener,
            CancellableTask task) {
        listener.onFailure(new ElasticsearchException("Project operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void createSearchLock(LockCreateRequest request, Datasource targetDatasource, VirtualIndex index,
                                 ActionListener<CreateSearchLockResponse> listener) {
        listener.onFailure(new ElasticsearchException("Creating a search lock is not supported on remote JDBC datasources"));
    }

    @Override
    public void releaseSearchLock(LockReleaseRequest request, Datasource targetDatasource, VirtualIndex index,
                                  ActionListener<ReleaseSearchLockResponse> listener) {
        listener.onFailure(new ElasticsearchException("Releasing a search lock is not supported on remote JDBC datasources"));
    }

    @Override
    public void search(VirtualIndexSearchRequest virtualIndexSearchRequest, Datasource targetDatasource, VirtualIndex index,
                       ActionListener<VirtualIndexSearchResponse> listener, @Nullable CancellableTask task) {
        listener.onFailure(new ElasticsearchException("Search operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void getIndexMapping(Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetMappingsResponse> listener) {
        listener.onFailure(new ElasticsearchException("Get index mapping operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void getFieldMappings2(IndicesOptions indicesOptions, String[] fields, Datasource encryptedDatasource, VirtualIndex index, ActionListener<GetFieldMappingsResponse> listener) {
        listener.onFailure(new ElasticsearchException("Get field mappings operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void getDefaultQuery(Datasource encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        listener.onFailure(new ElasticsearchException("Get default query operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void getFieldCapabilities(FieldCapsRequest request, Datasource encryptedDatasource, VirtualIndex index, ActionListener<MergedFieldCapsResponse> listener) {
        listener.onFailure(new ElasticsearchException("Get field capabilities operations are not supported on remote JDBC datasources"));
    }

}
