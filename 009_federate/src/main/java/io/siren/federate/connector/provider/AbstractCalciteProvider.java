/*
 * Declares a base for providers that hand out pooled JDBC data sources, SQL dialects, JDBC schemas
 * and conventions for a datasource. It redeclares each lookup of the interface as abstract and
 * adds no state, so a subclass supplies all behaviour, including close, which is not declared
 * here.
 */
package io.siren.federate.connector.provider;

import io.siren.federate.connector.datasource.Datasource;
import io.siren.federate.connector.virtualindex2.IndexInfo;
import io.siren.federate.connector.query.dialect.Dialect;
import io.siren.federate.connector.query.CalciteConvention;

import java.net.URLClassLoader;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.calcite.adapter.jdbc.JdbcSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.Settings;

public abstract class AbstractCalciteProvider implements CalciteProvider {

    /**
     * The class loader, logger and node settings are accepted but not kept; a subclass stores what
     * it needs. Package-private, so only classes in this package can extend it.
     */
    AbstractCalciteProvider(URLClassLoader classLoader, Logger logger, Settings nodeSettings) {
        
    }

    @Override
    abstract public DataSource getDataSource(final Datasource datasource, ClusterSettings clusterSettings) throws SQLException;

    @Override
    abstract public Dialect getDialect(final Datasource datasource, ClusterSettings clusterSettings) throws SQLException;

    @Override
    abstract public JdbcSchema getSchema(Datasource datasource, @Nullable IndexInfo root, CalciteConvention convention, ClusterSettings clusterSettings) throws SQLException;
    
    @Override
    abstract public CalciteConvention getConvention(SchemaPlus parentSchema, Datasource datasource, ClusterSettings clusterSettings) throws SQLException;


}
