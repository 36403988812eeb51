/*
 * Holds the URL prefix the ingestion REST handlers build on.
 */
package io.siren.federate.connector.ingestion2;

@Deprecated(since = "33.0")
public interface IngestionPaths {

  String basePath = "/_siren/connector/ingestion";
}
