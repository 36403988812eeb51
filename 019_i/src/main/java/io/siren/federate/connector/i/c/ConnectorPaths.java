/*
 * Base path that the datasource handlers build their routes from.
 */
package io.siren.federate.connector.i.c;

public interface ConnectorPaths {
    String DATASOURCE_PATH = "/_siren/connector/datasource";
}
