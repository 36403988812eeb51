/*
 * Base for query builders on one side of a semi-join that carry three required values: the job id,
 * the join position and the id of the input data. The values are set once. They come either from
 * constructor arguments checked for null or from a transport stream. doWriteTo writes them in the
 * same order the stream constructor reads them, so the two must change together. Subclasses pass
 * their own type as QB, so equality compares builders of the same kind.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.planner.join.JoinPosition;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.xcontent.ParseField;

public abstract class AbstractSemiJoinQueryBuilder<QB extends AbstractSemiJoinQueryBuilder<QB>> extends AbstractQueryBuilder<QB> {
    protected static final ParseField JOB_ID_FIELD = new ParseField("job_id");
    protected static final ParseField SEARCH_REQUEST_ID_FIELD = new ParseField("search_request_id");
    protected static final ParseField INPUT_DATA_ID_FIELD = new ParseField("input_data_id");

    protected final String jobId;
    protected final JoinPosition joinPosition;
    protected final DataId inputDataId;

    public AbstractSemiJoinQueryBuilder(String jobId, JoinPosition joinPosition, DataId inputDataId) {
        // Each argument is required, and a null throws a NullPointerException at construction, so
        // the fields are never null afterwards.
        this.jobId = Objects.requireNonNull(jobId, "[" + JOB_ID_FIELD.getPreferredName() + "] is a required argument");
        this.joinPosition = Objects.requireNonNull(joinPosition, "[" + SEARCH_REQUEST_ID_FIELD.getPreferredName() + "] is a required argument");
        this.inputDataId = Objects.requireNonNull(inputDataId, "[" + INPUT_DATA_ID_FIELD.getPreferredName() + "] is a required argument");
    }

    public AbstractSemiJoinQueryBuilder(StreamInput in) throws IOException {
        // super(in) reads the common query fields first, and the three values follow in the order
        // doWriteTo writes them.
        super(in);
        this.jobId = in.readString();
        this.joinPosition = new JoinPosition(in);
        this.inputDataId = DataId.readDataId(in);
    }

    public String getJobId() {
        return jobId;
    }

    public DataId getInputDataId() {
        return inputDataId;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeString(jobId);
        joinPosition.writeTo(out);
        DataId.writeDataId(out, inputDataId);
    }

    @Override
    protected int doHashCode() {
        // Equality and hashing use jobId, joinPosition and inputDataId.
        return Objects.hash(jobId, joinPosition, inputDataId);
    }

    @Override
    protected boolean doEquals(QB other) {
        // Reached from AbstractQueryBuilder.equals only after it has checked that the classes
        // match, so other is safe to read field by field.
        return Objects.equals(this.jobId, other.jobId)
            && Objects.equals(this.joinPosition, other.joinPosition)
            && Objects.equals(this.inputDataId, other.inputDataId);
    }
}
