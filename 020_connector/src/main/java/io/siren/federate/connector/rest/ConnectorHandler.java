package io.siren.federate.connector.rest;

/**
 * Marks the REST handlers of the connector's datasource routes, under
 * /_siren/connector/datasource.
 */
public interface ConnectorHandler {
}
