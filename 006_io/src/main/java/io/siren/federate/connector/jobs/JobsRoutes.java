/*
 * Shared URL prefix for the job REST handlers, which append /{type} and further segments to it.
 */
package io.siren.federate.connector.jobs;

public interface JobsRoutes {
  String basePath = "/_siren/connector/jobs";
}
