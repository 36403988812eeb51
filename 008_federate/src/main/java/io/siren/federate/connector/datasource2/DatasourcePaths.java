/*
 * Shared base URL prefix that the datasource REST handlers extend with their own suffixes.
 */
package io.siren.federate.connector.datasource2;

public interface DatasourcePaths {
    public static final String datasourcePath = "/_siren/connector/datasource";
}
