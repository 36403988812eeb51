/*
 * Holds the URL prefix that the datasource REST handlers build their routes on.
 */
package io.siren.federate.connector.datasource;

public interface DatasourceEndpoints {
    public static final String BASE_PATH = "/_siren/connector/datasource";
}
