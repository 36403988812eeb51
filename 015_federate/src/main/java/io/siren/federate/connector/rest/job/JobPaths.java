package io.siren.federate.connector.rest.job;

/**
 * Constants for Job REST API.
 *
 * @deprecated This interface will be removed in next major release.
 */
@Deprecated(since = "33.0")
public interface JobPaths {
  /**
   * Base path shared by every job route; each handler appends its own segments.
   */
  String JOBS_PATH = "/_siren/connector/jobs";
}
