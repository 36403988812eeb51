/*
 * Carries a request to close a federated point in time through the planner. parse builds it from a
 * REST body holding one encoded id, which PitIdCodec splits into the pit id and the indices it
 * covers. Between nodes the request travels through writeTo and the stream constructor, which must
 * keep the same field order. The planner may later attach a pit context and change whether search
 * locks are released; both travel with the request and take part in equality.
 */
package io.siren.federate.core.action.planner.ref;

import io.siren.federate.core.action.planner.ClosePitTask;
import io.siren.federate.core.action.planner.PlannerRequest;
import io.siren.federate.core.action.support.PitRequest;
import io.siren.federate.core.planner.pit.PitIdCodec;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;
import org.elasticsearch.xcontent.XContentParser;

public class ClosePitRequest
        extends PlannerRequest
        implements PitRequest {

    /**
     * Required: validate rejects a null or empty value, and it is never changed after
     * construction.
     */
    private final String pitId;
    /**
     * Null until the planner sets it, and exposed to callers as an Optional.
     */
    private PitExecutionContext.PitContext pitContext;
    /**
     * New requests start with this set to true; requests read from the stream take the sender's
     * value.
     */
    private boolean releaseSearchLocks;
    /**
     * Null unless set through indices(...), which parse always calls with the decoded indices.
     */
    private String[] indices = null;

    public ClosePitRequest(String id) {
        this.pitId = id;
        this.pitContext = null;
        this.releaseSearchLocks = true;
    }

    /**
     * Field order must match writeTo: base fields, pit id, optional context, lock flag, then
     * indices.
     */
    public ClosePitRequest(StreamInput in)
            throws IOException {
        super(in);
        this.pitId = in.readString();
        this.pitContext = in.readOptionalWriteable(PitExecutionContext.PitContext::readFrom);
        this.releaseSearchLocks = in.readBoolean();
        this.indices = in.readStringArray();
    }

    @Override
    public String getPitId() {
        return pitId;
    }

    @Override
    public Optional<PitExecutionContext.PitContext> getPitContext() {
        return pitContext == null ? Optional.empty() : Optional.of(pitContext);
    }

    @Override
    public void setPitContext(PitExecutionContext.PitContext pitContext) {
        this.pitContext = pitContext;
    }

    @Override
    public boolean isReleaseSearchLocks() {
        return releaseSearchLocks;
    }

    @Override
    public void setReleaseSearchLocks(boolean releaseSearchLocks) {
        this.releaseSearchLocks = releaseSearchLocks;
    }

    @Override
    public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
        // Tasks for this request are always ClosePitTask instances, which TransportClosePitAction
        // relies on when it casts the task.
        return new ClosePitTask(id, type, action, "close point in time request", parentTaskId, headers);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = null;
        // Only the pit id is checked; the indices and the pit context may be absent.
        if (Strings.isNullOrEmpty(this.pitId)) {
            validationException = ValidateActions.addValidationError("pit id is missing", validationException);
        }
        return validationException;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(this.pitId);
        out.writeOptionalWriteable(pitContext);
        out.writeBoolean(releaseSearchLocks);
        out.writeStringArrayNullable(indices);
    }

    @Override
    public String[] indices() {
        return indices;
    }

    @Override
    public IndicesRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the indices by content instead of by array identity, matching the
        // Arrays.equals check in equals.
        return Objects.hash(super.hashCode(), pitId, pitContext, releaseSearchLocks, Arrays.hashCode(indices));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The parent's equality must hold first, then each field in turn, with the indices
        // compared element by element.
        if (super.equals(obj) && obj instanceof ClosePitRequest other && (
                Objects.equals(pitId, other.pitId) &&
                        Objects.equals(pitContext, other.pitContext) &&
                        Objects.equals(releaseSearchLocks, other.releaseSearchLocks) &&
                        Arrays.equals(indices, other.indices))) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return String.format("ClosePitRequest{id=%s, %s, %s, %s, %s}",
                this.pitId, this.pitContext, this.releaseSearchLocks, Arrays.toString(this.indices), requestContext);
    }

    public static ClosePitRequest parse(XContentParser parser) throws IOException {
        String id = null;
        // The parser must stand just before the body's opening object; a body that is not an
        // object is rejected.
        if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
            throw new IllegalArgumentException("The request must be an object");
        }

        for (XContentParser.Token token = parser.nextToken(); token != XContentParser.Token.END_OBJECT; token = parser.nextToken()) {
            // Any field other than id fails at once; for example {"id":"x","keep_alive":"1m"}
            // fails on keep_alive.
            if (token != XContentParser.Token.FIELD_NAME || !parser.currentName().equals("id")) {
                throw new IllegalArgumentException(
                        String.format("Unknown parameter [%s] in request body or parameter is of the wrong type[%s] ",
                                parser.currentName(), token));
            }

            token = parser.nextToken();
            // The id value must be a scalar, so an object or array value is refused; if id appears
            // twice, the last value wins.
            if (!token.isValue()) {
                throw new IllegalArgumentException("The request must contain only the [id] field");
            }
            id = parser.text();
        }

        // An empty body {} or an empty id string ends here.
        if (Strings.isNullOrEmpty(id)) {
            throw new IllegalArgumentException("Search context id is not provided");
        }

        // the encoded id carries both the pit id and the indices it covers
        PitIdCodec.PitIdParts pitData = PitIdCodec.parsePitId(id);
        // The request holds the decoded pit id rather than the encoded string received in the
        // body.
        final ClosePitRequest closePitRequest = new ClosePitRequest(pitData.pitId());

        closePitRequest.indices(pitData.indices());
        return closePitRequest;
    }
}
