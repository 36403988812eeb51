/*
 * Holds the base path from which the datasource handlers build their routes.
 */
package io.siren.federate.connector.datasource.handler;

public interface DatasourcePaths {
    String BASE_PATH = "/_siren/connector/datasource";
}
