/*
 * Holds the base path that each job REST handler extends into its own route.
 */
package io.siren.federate.connector.rest.jobs;

@Deprecated(since = "33.0")
public interface JobPaths {
    String JOBS_PATH = "/_siren/connector/jobs";
}
