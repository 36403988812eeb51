/*
 * Provides a datasource connector for JDBC sources. It checks that a connection can be opened, and
 * it walks the driver's catalog, schema, table, column and primary-key metadata. Every search,
 * projection, lock, field-capability and default-query operation fails at once. Database work runs
 * on the "federate.connector.query" executor, and each outcome reaches the caller only through the
 * given ActionListener. fetchDatasourceMetadata narrows one level at a time: it stops at catalogs
 * when catalogs exist and no catalog filter is set, it stops at schemas when schemas exist and no
 * schema filter is set, and otherwise it lists tables and views. getResourceMetadata reuses that
 * walk to confirm that the catalog, schema and resource exist, and only then reads columns and
 * keys.
 */
package io.siren.federate.connector.remote;

import io.siren.federate.connector.action.configdocument.validate.ConfigValidateResponse;
import io.siren.federate.connector.action.index.mappings.FieldCapabilitiesRequest2;
import io.siren.federate.connector.action.metadata.CatalogMetadata.CatalogMetadataBuilder;
import io.siren.federate.connector.action.metadata.DatasourceMetadata;
import io.siren.federate.connector.action.metadata.DatasourceMetadata.DatasourceMetadataBuilder;
import io.siren.federate.connector.action.metadata.CatalogMetadata;
import io.siren.federate.connector.action.metadata.ResourceMetadata;
import io.siren.federate.connector.action.metadata.ResourceMetadataRequest;
import io.siren.federate.connector.action.metadata.ResourceMetadataResponse;
import io.siren.federate.connector.action.metadata.SchemaMetadata;
import io.siren.federate.connector.action.metadata.SchemaMetadata.SchemaMetadataBuilder;
import io.siren.federate.connector.action.search.VirtualIndexSearchRequest;
import io.siren.federate.connector.action.search.VirtualIndexSearchResponse;
import io.siren.federate.connector.datasource.DataSource2;
import io.siren.federate.connector.jdbc.PrivilegedMetaData;
import io.siren.federate.connector.jdbc.PrivilegedResultSet;
import io.siren.federate.connector.metadata.DatasourceMetadataRequest;
import io.siren.federate.connector.metadata.DatasourceMetadataResponse;
import io.siren.federate.connector.provider.SettingsAwareProvider;
import io.siren.federate.connector.virtualindex.VirtualIndex;
import io.siren.federate.core.action.search.lock.CreateLockRequest;
import io.siren.federate.core.action.search.lock.CreateLockResponse;
import io.siren.federate.core.action.search.lock.ReleaseLockRequest;
import io.siren.federate.core.action.search.lock.ReleaseLockResponse;
import io.siren.federate.core.searchcontext.IndexFieldCapsResponse;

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
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.tasks.CancellableTask;
import org.elasticsearch.threadpool.ThreadPool;

public class JdbcConnector implements DatasourceConnector {

    /**
     * Each JDBC access below asks this provider for a fresh javax.sql.DataSource from the
     * DataSource2, so no connection is held between calls.
     */
    private final SettingsAwareProvider calciteProviderService;
    private final ThreadPool threadPool;

    /**
     * Used as the catalog, schema or primary key name when the driver reports none, so that level
     * can still be looked up, by the empty name.
     */
    private static final String EMPTY = "";
    /**
     * These are 1-based column indexes into the DatabaseMetaData.getTables result. The JDBC
     * standard puts TABLE_NAME third and TABLE_TYPE fourth in that result.
     */
    private static final int TABLE_NAME_COLUMN = 3;
    private static final int TABLE_TYPE_COLUMN = 4;

    @Inject
    public JdbcConnector(
        SettingsAwareProvider calciteProviderService,
        ThreadPool threadPool
    ) {
        this.calciteProviderService = calciteProviderService;
        this.threadPool = threadPool;
    }

    /**
     * Runs blocking driver calls on the named executor instead of the caller's thread; the caller
     * returns before the listener is invoked.
     */
    private void runAsync(Runnable runnable) {
        threadPool.executor("federate.connector.query").execute(runnable);
    }

    @Override
    public void validateDatasource(DataSource2 decryptedDatasource, ActionListener<ConfigValidateResponse> listener) {
        runAsync(() -> {
            try {
                DataSource dataSource = calciteProviderService.getDataSource(decryptedDatasource);
                try (Connection targetConnection = dataSource.getConnection()) {
                    // This touches the open connection. A failure to build the DataSource, to
                    // connect or to make this call reaches the catch below and is reported as a
                    // validation failure for this datasource id.
                    targetConnection.isReadOnly();
                    listener.onResponse(new ConfigValidateResponse(decryptedDatasource.getId(), true, true));
                }
            } catch (Throwable t) {
                listener.onFailure(new ElasticsearchException(
                    String.format("Could not validate datasource [%s].", decryptedDatasource.getId()), t));
            }
        });
    }

    /**
     * catalog and schema are optional filters, with null meaning no filter. Example: with catalog
     * null and the driver listing "a" and "b", the result holds catalogs a and b and no schemas.
     * With catalog "a" and schema null, it holds catalog a and a's schemas. With both set, it
     * holds the tables and views of a/s. A filter that matches nothing throws
     * ElasticsearchParseException.
     */
    private DatasourceMetadata fetchDatasourceMetadata(DataSource2 datasource, String catalog, String schema) {
        try {
            DataSource dataSource = calciteProviderService.getDataSource(datasource);
            try (Connection targetConnection = dataSource.getConnection()) {
                DatabaseMetaData metadata = targetConnection.getMetaData();

                int catalogCount = 0;
                final DatasourceMetadataBuilder datasourceMetadataBuilder = DatasourceMetadata.builder();
                // This result set is closed in the finally block below rather than by
                // try-with-resources, so it is closed on both the normal and the failing path.
                ResultSet catalogResultSet = PrivilegedMetaData.getCatalogs(metadata);
                try {
                    while (catalogResultSet.next()) {
                        String catalogName = catalogResultSet.getString(1);
                        // Blank names are neither counted nor added. A driver that returns only
                        // blank catalog names is therefore handled like one with no catalogs.
                        if (StringUtils.isEmpty(catalogName) == false) {
                            // The count includes catalogs that the filter skips. catalogCount
                            // therefore tells whether the datasource has catalogs at all, and
                            // whether the filter matched is checked separately with hasCatalog
                            // below.
                            ++catalogCount;
                            if (catalog != null && catalogName.equals(catalog) == false) {
                                continue;
                            }
                            datasourceMetadataBuilder.addCatalog(catalogName);
                        }
                    }
                } catch (Throwable t) {
                    throw new ElasticsearchException("An error occurred while fetching catalogs in datasource [{}].", t, datasource.getId());
                } finally {
                    PrivilegedResultSet.close(catalogResultSet);
                }
                // After this step the builder always holds at least one catalog, which is the
                // empty one when the driver listed none.
                if (catalogCount == 0) {
                    // Add an empty catalog when the datasource has none
                    datasourceMetadataBuilder.addCatalog(EMPTY);
                }

                // The first branch returns catalog names only. The second branch also catches a
                // non-empty filter on a datasource without catalogs, because then only the empty
                // catalog exists.
                if (catalog == null && catalogCount > 0) {
                    // No need to load schemas if there is no filter and there are catalogs in the datasource
                    return datasourceMetadataBuilder.build();
                } else if (catalog != null && datasourceMetadataBuilder.hasCatalog(catalog) == false) {
                    throw new ElasticsearchParseException("Catalog [{}] not found.", catalog);
                }

                CatalogMetadataBuilder catalogMetadataBuilder;
                // If catalogs exist, catalog cannot be null here, since the unfiltered case has
                // already returned. Datasources without catalogs hang their schemas under the
                // empty catalog.
                if (catalogCount == 0) {
                    catalogMetadataBuilder = datasourceMetadataBuilder.getOrCreateCatalog(EMPTY);
                } else {
                    catalogMetadataBuilder = datasourceMetadataBuilder.getOrCreateCatalog(catalog);
                }

                int schemaCount = 0;
                if (catalogCount == 0) {
                    // If the datasource doesn't have catalogs, we try to query by schema with no filter
                    try (ResultSet schemaResultSet = PrivilegedMetaData.getSchemas(metadata)) {
                        schemaCount = addSchemas(schema, catalogMetadataBuilder, schemaCount, schemaResultSet);
                    } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
                    }
                } else {
                    // Otherwise, we filter schemas by the catalog name
                    try (ResultSet schemaResultSet = PrivilegedMetaData.getSchemasInCatalog(metadata, catalog, null)) {
                        schemaCount = addSchemas(schema, catalogMetadataBuilder, schemaCount, schemaResultSet);
                    } catch (Throwable t) {
                        throw new ElasticsearchException("An error occurred while fetching schemas for datasource [{}].", t, datasource.getId());
                    }
                }
                // Mirrors the catalog step: schemaCount counts every non-blank schema, including
                // ones the filter skipped, and the empty schema stands in for a catalog without
                // schemas.
                if (schemaCount == 0) {
                    // Add an empty schema when the catalog has none
                    catalogMetadataBuilder.addSchema(EMPTY);
                }

                // As with catalogs, a non-empty schema filter on a catalog without schemas fails
                // here, because only the empty schema exists.
                if (schema == null && schemaCount > 0) {
                    // No need to load tables if there is no filter and there are schemas in the datasource
                    return datasourceMetadataBuilder.build();
                } else if (schema != null && catalogMetadataBuilder.hasSchema(schema) == false) {
                    throw new ElasticsearchParseException("Schema [{}] not found.", schema);
                }
                SchemaMetadataBuilder schemaMetadataBuilder;
                // schema is null here only when the catalog has no schemas, so tables are listed
                // under the empty schema.
                if (schema == null) {
                    schemaMetadataBuilder = catalogMetadataBuilder.getOrCreateSchema(EMPTY);
                } else {
                    schemaMetadataBuilder = catalogMetadataBuilder.getOrCreateSchema(schema);
                }

                // With no schemas, the table listing is not narrowed by schema. Otherwise the
                // filter name itself is passed as the schema pattern.
                String schemaPattern = (schemaCount == 0) ? null : schema;

                // Under the JDBC contract, a null catalog or schema pattern does not narrow the
                // listing. The table name and type arguments are null, so every table type comes
                // back and is filtered below.
                try (ResultSet resourcesResultSet = PrivilegedMetaData.getTables(metadata, catalog, schemaPattern, null, null)) {
                    while (resourcesResultSet.next()) {
                        String resourceName = resourcesResultSet.getString(TABLE_NAME_COLUMN);
                        String resourceType = resourcesResultSet.getString(TABLE_TYPE_COLUMN);
                        if (StringUtils.isEmpty(resourceName) == false && StringUtils.isEmpty(resourceType) == false) {
                            resourceType = resourceType.replace(' ', '_');
                            // The type is matched by substring. For example, "SYSTEM TABLE"
                            // becomes "SYSTEM_TABLE" and is kept, "VIEW" is kept, and "SEQUENCE"
                            // is dropped.
                            if (StringUtils.contains(resourceType, "TABLE") || StringUtils.contains(resourceType, "VIEW")) {
                                schemaMetadataBuilder.addResource(resourceName);
                            }
                        }
                    }
                }

                return datasourceMetadataBuilder.build();
            }
        } catch (ElasticsearchException e) {
            throw e;
        } catch (Throwable t) {
            throw new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId());
        }
    }

    /**
     * Returns the incoming schemaCount plus every non-blank name seen, but adds to the builder
     * only the names that match the filter. Example: names "", "public" and "sales" with filter
     * "sales" return schemaCount + 2 and add only "sales".
     */
    private int addSchemas(final String schema, CatalogMetadataBuilder catalogMetadataBuilder, int schemaCount, ResultSet schemaResultSet)
        throws SQLException {
        while (schemaResultSet.next()) {
            String schemaName = schemaResultSet.getString(1);
            if (StringUtils.isEmpty(schemaName)) {
                continue;
            }
            ++schemaCount;
            if (schema != null && schemaName.equals(schema) == false) {
                continue;
            }
            catalogMetadataBuilder.addSchema(schemaName);
        }
        return schemaCount;
    }

    @Override
    public void getDatasourceMetadata(DatasourceMetadataRequest request, DataSource2 datasource, ActionListener<DatasourceMetadataResponse> listener) {
        // A missing datasource is answered with a response flagged false and no metadata, not with
        // a failure. The request id is used because there is no datasource id.
        if (datasource == null) {
            listener.onResponse(new DatasourceMetadataResponse(request.getId(), false, null));
            return;
        }
        // Blank filters are normalised to null, meaning no filter, before the work is handed off.
        String catalog = StringUtils.trimToNull(request.getCatalog());
        String schema = StringUtils.trimToNull(request.getSchema());
        runAsync(() -> {
            try {
                var metadata = fetchDatasourceMetadata(datasource, catalog, schema);
                listener.onResponse(new DatasourceMetadataResponse(datasource.getId(), true, metadata));
            } catch (ElasticsearchException e) {
                listener.onFailure(e);
            } catch (Throwable t) {
                // Wraps anything that is not already an ElasticsearchException, the same way
                // fetchDatasourceMetadata does.
                listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId()));
            }
        });
    }

    @Override
    public void getResourceMetadata(ResourceMetadataRequest request, DataSource2 datasource, ActionListener<ResourceMetadataResponse> listener) {
        // Like getDatasourceMetadata, this answers a missing datasource with a response flagged
        // false, echoing the requested names.
        if (datasource == null) {
            listener.onResponse(new ResourceMetadataResponse(request.getId(), false,
                                                             request.getCatalog(),
                                                             request.getSchema(),
                                                             request.getResource(), null));
            return;
        }
        runAsync(() -> {
            DatasourceMetadata datasourceMetadata;
            try {
                // When both filters are set, the walk descends to the table level, and that gives
                // the resource list checked below. Any failure in the walk goes straight to the
                // listener.
                datasourceMetadata = fetchDatasourceMetadata(datasource, request.getCatalog(), request.getSchema());
            } catch (Exception e) {
                listener.onFailure(e);
                return;
            }

            // Missing catalog or schema names become empty strings so that they find the empty
            // entries the walk adds when the driver reports none.
            String catalog = StringUtils.trimToEmpty(request.getCatalog());
            String schema = StringUtils.trimToEmpty(request.getSchema());
            String resource = StringUtils.trimToNull(request.getResource());

            // A second connection is opened for column and key reads; the one used by the walk is
            // already closed.
            try (Connection targetConnection = calciteProviderService.getDataSource(datasource).getConnection()) {
                DatabaseMetaData dbMetadata = targetConnection.getMetaData();
                if (!datasourceMetadata.hasCatalog(catalog)) {
                    throw new ElasticsearchException("Catalog [{}] not found in datasource [{}].", catalog, datasource.getId());
                }
                CatalogMetadata catalogMetadata = datasourceMetadata.getCatalog(catalog);
                if (!catalogMetadata.hasSchema(schema)) {
                    throw new ElasticsearchException("Schema [{}] not found in datasource [{}].", schema, datasource.getId());
                }
                SchemaMetadata schemaMetadata = catalogMetadata.getSchema(schema);
                // Checking membership first means getColumns and getPrimaryKeys are only queried
                // for a name the table listing returned.
                if (!schemaMetadata.getResources().contains(resource)) {
                    throw new ElasticsearchException("Resource [{}] not found in datasource [{}].", resource, datasource.getId());
                }
                ResourceMetadata resourceMetadata = new ResourceMetadata(resource);

                // JDBC treats the table name argument as a pattern, so "_" and "%" can match other
                // tables. The exact TABLE_NAME comparison keeps only columns of the requested
                // resource.
                try (ResultSet columnsResultSet = PrivilegedMetaData.getColumns(dbMetadata, catalog, schema, resource, null)) {
                    while (columnsResultSet.next()) {
                        if (resource.equals(columnsResultSet.getString("TABLE_NAME")) == false) {
                            continue;
                        }
                        resourceMetadata.addColumn(columnsResultSet.getString("COLUMN_NAME"));
                    }
                }

                // Maps each PK_NAME to its key columns, in the order the driver returns them. Keys
                // without a name are grouped under EMPTY.
                Map<String, List<String>> primaryKeys = new HashMap<>();
                try (ResultSet primaryKeysResultSet = PrivilegedMetaData.getPrimaryKeys(dbMetadata, catalog, schema, resource)) {
                    while (primaryKeysResultSet.next()) {
                        String primaryKeyColumn = primaryKeysResultSet.getString("COLUMN_NAME");
                        String primaryKeyName = primaryKeysResultSet.getString("PK_NAME");
                        if (primaryKeyName == null) {
                            primaryKeyName = EMPTY;
                        }
                        // Key columns that are not among the collected columns are ignored, so a
                        // key that refers to a filtered-out column does not count.
                        if (!resourceMetadata.getColumns().contains(primaryKeyColumn)) {
                            continue;
                        }
                        List<String> primaryKeyColumnList;
                        if (primaryKeys.containsKey(primaryKeyName)) {
                            primaryKeyColumnList = primaryKeys.get(primaryKeyName);
                        } else {
                            primaryKeyColumnList = new ArrayList<>();
                            primaryKeys.put(primaryKeyName, primaryKeyColumnList);
                        }
                        primaryKeyColumnList.add(primaryKeyColumn);
                    }
                } catch (SQLFeatureNotSupportedException ignored) {
                    // Drivers without primary key support leave the resource without a primary key
                }

                // Only a key made of exactly one column becomes the primary key. Example: "pk" →
                // [id] sets id, and "pk" → [a, b] sets nothing. If several single-column keys
                // exist, the last one in HashMap iteration order wins.
                for (Map.Entry<String, List<String>> entry : primaryKeys.entrySet()) {
                    if (entry.getValue().size() == 1) {
                        resourceMetadata.setPrimaryKey(entry.getValue().get(0));
                    }
                }

                // The response echoes the trimmed catalog and schema, so missing names come back
                // as empty strings.
                listener.onResponse(new ResourceMetadataResponse(datasource.getId(), true, catalog, schema, resource, resourceMetadata));
            } catch (ElasticsearchException e) {
                listener.onFailure(e);
            } catch (Throwable t) {
                listener.onFailure(new ElasticsearchException("Could not retrieve metadata for datasource [{}].", t, datasource.getId()));
            }
        });
    }

    /**
     * Unsupported operations fail at once on the caller's thread, without opening a connection or
     * using the executor.
     */
    @Override
    public void projectVirtualIndex(VirtualIndexSearchRequest request, DataSource2 targetDatasource, VirtualIndex index,
                                    ActionListener<VirtualIndexSearchResponse> listener, CancellableTask task) {
        listener.onFailure(new ElasticsearchException("Project operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void createSearchLock(
        CreateLockRequest request,
        DataSource2 targetDatasource,
        VirtualIndex index,
        ActionListener<CreateLockResponse> listener
    ) {
        listener.onFailure(new ElasticsearchException("Creating a search lock is not supported on remote JDBC datasources"));
    }

    @Override
    public void releaseSearchLock(ReleaseLockRequest request, DataSource2 targetDatasource, VirtualIndex index, ActionListener<ReleaseLockResponse> listener) {
        listener.onFailure(new ElasticsearchException("Releasing a search lock is not supported on remote JDBC datasources"));
    }

    @Override
    public void searchVirtualIndex(VirtualIndexSearchRequest virtualIndexSearchRequest, DataSource2 targetDatasource, VirtualIndex index,
                                   ActionListener<VirtualIndexSearchResponse> listener, @Nullable CancellableTask task) {
        listener.onFailure(new ElasticsearchException("Search operations are not supported on remote JDBC datasources"));
    }

    /**
     * Field capabilities are never available for virtual indices backed by this connector, so
     * callers get a failure, not an empty result.
     */
    @Override
    public void getFieldCapabilities(FieldCapabilitiesRequest2 request, DataSource2 encryptedDatasource, VirtualIndex index,
                                     ActionListener<IndexFieldCapsResponse> listener) {
        listener.onFailure(new ElasticsearchException("Get field capabilities operations are not supported on remote JDBC datasources"));
    }

    @Override
    public void getDefaultQuery(DataSource2 encryptedDatasource, VirtualIndex virtualIndex, ActionListener<String> listener) {
        listener.onFailure(new ElasticsearchException("Get default query operations are not supported on remote JDBC datasources"));
    }
}
