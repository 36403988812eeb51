package io.siren.federate.connector.job;

import java.time.Duration;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;

/**
 * Build the query used to filter the listing job response.
 */
public class JobQueryBuilder {

  /**
   * Sentinel for an absent time bound in withStartTimeRange.
   */
  public static final long UNSET = -1;

  /**
   * The match_all clause makes the query list every job when no filter is added. Each added filter
   * narrows the result without affecting scoring.
   */
  private final BoolQueryBuilder query = new BoolQueryBuilder().must(new MatchAllQueryBuilder());
  private final JobType jobType;

  public JobQueryBuilder(final JobType jobType) {
    this.jobType = jobType;
  }

  /**
   * Add a filter on the provided state if non null.
   * 
   * @param state The state filter.
   * @return The current builder instance.
   */
  public JobQueryBuilder withState(final JobStatus.JobState state) {
    if (state != null) {
      // Field paths are prefixed with the job type id to match the nesting written by
      // JobStatusResponse.
      query.filter(new TermQueryBuilder(this.jobType.getId() + "." + AbstractJobStatus.STATE_FIELD, state.getId()));
    }
    return this;
  }

  /**
   * Add a range filter on the start time of the jobs with 1 hour in the past for the lower bond if a lower bond isn't
   * provided.
   * 
   * @param startTimeFrom The lower bond of the range filter on start time.
   * @param startTimeTo   The upper bond of the range filter on start time.
   * @return The current builder instance.
   */
  public JobQueryBuilder withStartTimeRange(final long startTimeFrom, final long startTimeTo) {
    long actualStartTimeFrom = startTimeFrom;
    if (actualStartTimeFrom == UNSET) {
      // An absent lower bound defaults to one hour ago. Called at T ms, the range starts at T -
      // 3,600,000. An absent upper bound becomes Long.MAX_VALUE, meaning no upper limit.
      actualStartTimeFrom = System.currentTimeMillis() - Duration.ofHours(1).toMillis();
    }
    RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(this.jobType.getId() + "." + AbstractJobStatus.START_TIME_FIELD).from(actualStartTimeFrom)
        .to(startTimeTo != UNSET ? startTimeTo : Long.MAX_VALUE);
    query.filter(rangeQueryBuilder);
    return this;
  }

  /**
   * Add a filter on the provided job id if non null.
   * 
   * @param jobId The job id filter.
   * @return The current builder instance.
   */
  public JobQueryBuilder withJobId(final String jobId) {
    if (jobId != null) {
      // The id is matched on its keyword subfield for an exact term match.
      query.filter(new TermQueryBuilder(this.jobType.getId() + "." + AbstractJobStatus.ID_FIELD + ".keyword", jobId));
    }
    return this;
  }

  /**
   * Create the filter query based on the provided filters.
   * 
   * @return The filter query based on the provided filters.
   */
  public QueryBuilder toQuery() {
    return query;
  }

}
