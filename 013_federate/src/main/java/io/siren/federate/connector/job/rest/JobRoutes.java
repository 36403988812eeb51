package io.siren.federate.connector.job.rest;

/**
 * Base path of the Job API routes.
 *
 * These routes are deprecated and should be removed in the next major release.
 */
@Deprecated(since = "33.0")
public interface JobRoutes {
    /**
     * Every job route path starts with this prefix, so changing it moves all four routes.
     */
    String JOBS_BASE_PATH = "/_siren/connector/jobs";
}
