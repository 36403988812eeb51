/*
 * Shared URL prefix that the ingestion REST handlers extend with their own suffixes.
 */
package io.siren.federate.connector.ingestion;

public interface IngestionRoutes {
  String basePath = "/_siren/connector/ingestion";
}
