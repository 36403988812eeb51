package io.siren.federate.connector.remote;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Connection pool of a JDBC datasource.
 */
public class PooledDataSource extends HikariDataSource {

    public PooledDataSource(HikariConfig configuration) {
        super(configuration);
    }
}
