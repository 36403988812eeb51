package io.siren.federate.core.search.context;

import org.elasticsearch.action.search.SearchRequest;

import io.siren.federate.core.io.block.NamedWritableBlock;

/**
 * A search request sent for a job. It carries the job id, the input data blocks its query reads,
 * and whether the job's processing is enabled for it. The job id shows in the description of the
 * search task.
 */
public class SearchJobRequest extends SearchRequest {

  private boolean enabled;
  private String jobId;
  private NamedWritableBlock[] inputDataIds = new NamedWritableBlock[0];

  public SearchJobRequest() {
    super();
  }

  /**
   * A copy of the given request.
   */
  public SearchJobRequest(SearchRequest sourceRequest) {
    super(sourceRequest);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public void setInputDataIds(NamedWritableBlock[] inputDataIds) {
    this.inputDataIds = inputDataIds;
  }

  @Override
  public String getDescription() {
    return jobId == null ? super.getDescription() : "job[" + jobId + "], " + super.getDescription();
  }
}
