package io.siren.federate.core.index.query;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.plan.DeweyPath;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * A query that the planner puts in place of a join: it reads the staged output of the join's
 * inner request, identified by the job and the input data id.
 */
public interface DataQueryBuilder<QB extends DataQueryBuilder<QB>> extends QueryBuilder {

    String getJobId();

    DataId getInputDataId();

    /**
     * The position of the replaced join in the request.
     */
    DeweyPath getDeweyPath();
}
