/*
 * Abstract root for JDBC providers that fixes the constructor signature JdbcDriverLoader looks up
 * by reflection: a URLClassLoader, a Logger and Settings. The abstract overrides restate the
 * DataProvider methods without adding behavior, and close is left to subclasses.
 */
package io.siren.federate.connector.provider;

import io.siren.federate.connector.common.JdbcConvention;
import io.siren.federate.connector.common.dialect.FederateDialect;
import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.index.IndexRoot;

import java.net.URLClassLoader;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;

public abstract class ProviderBase implements DataProvider {
    /**
     * The arguments are not stored here, so a subclass keeps its own copies. Changing this
     * signature would stop JdbcDriverLoader from creating the provider and leave it uninitialized.
     */
    protected ProviderBase(URLClassLoader classLoader, Logger logger, Settings nodeSettings) {}

    @Override
    public abstract DataSource getDataSource(Datasource datasouce, ClusterSettings settings) throws SQLException;

    @Override
    public abstract FederateDialect getDialect(Datasource datasouce, ClusterSettings settings) throws SQLException;

    @Override
    public abstract JdbcSchema getSchema(Datasource datasouce, @Nullable IndexRoot root, JdbcConvention convention, ClusterSettings settings) throws SQLException;

    @Override
    public abstract JdbcConvention getConvention(SchemaPlus parentSchema, Datasource datasouce, ClusterSettings settings) throws SQLException;
}
