package io.siren.federate.core.searchcontext;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * A search request that the planner sends for a job. The job id shows in the description of the
 * search task, so that the searches of a job can be told apart in the task list.
 */
public class EsSearchRequest extends SearchRequest {

    private String jobId;

    public EsSearchRequest() {
        super();
    }

    /**
     * A copy of the given request.
     */
    public EsSearchRequest(SearchRequest sourceRequest) {
        super(sourceRequest);
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * Creates the source when there is none.
     */
    public void setProfile(boolean profile) {
        if (source() == null) {
            source(new SearchSourceBuilder());
        }
        source().profile(profile);
    }

    @Override
    public String getDescription() {
        return jobId == null ? super.getDescription() : "job[" + jobId + "], " + super.getDescription();
    }
}
