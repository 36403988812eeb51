/*
 * Holds the URL prefix on which every ingestion handler here builds its routes.
 */
package io.siren.federate.connector.ingestion.rest;

@Deprecated(since = "33.0")
public interface IngestionPaths {
    String BASE_PATH = "/_siren/connector/ingestion";
}
