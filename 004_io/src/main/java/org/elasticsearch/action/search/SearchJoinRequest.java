/*
 * Carries an inner SearchRequest together with a job id, a set of context ids and optional input
 * data ids across the transport layer. writeTo serialises them in a fixed order, and the stream
 * constructor reads them back in that same order. Index lists, index options and task creation are
 * delegated to the inner request, so the wrapper behaves like the search it wraps. validate()
 * requires the job id and context ids to be set, on top of the inner request being valid.
 */
package org.elasticsearch.action.search;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import io.siren.federate.core.common.job.context.ContextIdSet;
import io.siren.federate.core.io.data.DataId;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

/**
 * Wraps a {@link SearchRequest} together with the job and context identifiers of a join.
 */
public class SearchJoinRequest extends ActionRequest implements IndicesRequest.Replaceable {

	private final SearchRequest innerRequest;

	private String jobId;

	private ContextIdSet contextIds;

	private DataId[] inputDataIds;

	/**
	 * Reads fields in exactly the order writeTo writes them: parent fields, inner request, job id,
	 * context ids, then data ids. Changing one side without the other breaks the stream.
	 */
	public SearchJoinRequest(final StreamInput in) throws IOException {
		super(in);
		innerRequest = new SearchRequest(in);
		jobId = in.readString();
		contextIds = new ContextIdSet(in);
		inputDataIds = DataId.readArray(in);
	}

	/**
	 * Only the inner request is set here; jobId and contextIds stay null until their setters run,
	 * and validate() rejects the request until then.
	 */
	public SearchJoinRequest(final SearchRequest searchRequest) {
		innerRequest = searchRequest;
	}

	public SearchRequest getInnerRequest() {
		return innerRequest;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setContextIds(ContextIdSet contextIds) {
		this.contextIds = contextIds;
	}

	public ContextIdSet getContextIds() {
		return contextIds;
	}

	public void setInputDataIds(final DataId[] inputDataIds) {
		this.inputDataIds = inputDataIds;
	}

	/**
	 * Input data ids are optional, so a null array comes back as an empty Optional rather than as
	 * null.
	 */
	public Optional<DataId[]> getInputDataIds() {
		return Optional.ofNullable(inputDataIds);
	}

	@Override
	public ActionRequestValidationException validate() {
		// Starts from the inner request's errors, which are null if there are none, and appends to
		// that same exception, so all problems are reported together.
		ActionRequestValidationException validationException = innerRequest.validate();

		if(jobId == null){
			validationException = ValidateActions.addValidationError("Job identifier cannot be null", validationException);
		}
		if(contextIds == null){
			validationException = ValidateActions.addValidationError("Context identifiers cannot be null", validationException);
		}

		return validationException;
	}

	@Override
	public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
		// The task is whatever the inner search request would create for itself, with the same id,
		// action and parent.
		return innerRequest.createTask(id, type, action, parentTaskId, headers);
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		super.writeTo(out);
		innerRequest.writeTo(out);
		// Job id and context ids are written with no presence flag; validate() checks that both
		// are set.
		out.writeString(jobId);
		contextIds.writeTo(out);
		DataId.writeArray(out, inputDataIds);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }
		final SearchJoinRequest that = (SearchJoinRequest) o;
		return Objects.equals(innerRequest, that.innerRequest) &&
			   Objects.equals(jobId, that.jobId) &&
			   Objects.equals(contextIds, that.contextIds) &&
			   Arrays.equals(inputDataIds, that.inputDataIds);
	}

	@Override
	public int hashCode() {
		// Mixes the hash of the three object fields with the content hash of the array, matching
		// equals, which compares the array by content. Two requests holding distinct but equal
		// DataId arrays therefore hash the same.
		return 31 * Objects.hash(innerRequest, jobId, contextIds) + Arrays.hashCode(inputDataIds);
	}

	@Override
	public String toString() {
		// Input data ids are left out of this text.
		return "SearchJoinRequest{jobId=" + jobId +
			   ", contextIds=" + contextIds +
			   ", innerRequest=" + innerRequest + '}';
	}


	/**
	 * Writes straight into the inner request, so indices() afterwards returns the new list. A
	 * missing inner request raises ElasticsearchException instead of failing on a null
	 * dereference.
	 */
	public SearchJoinRequest setIndices(String... indices) {
		if (innerRequest == null) {
			throw new ElasticsearchException("Cannot set indices on a null inner SearchRequest.");
		}
		innerRequest.indices(indices);
		return this;
	}

	@Override
	public String[] indices() {
		if(innerRequest != null) {
			return innerRequest.indices();
		}
		return Strings.EMPTY_ARRAY;
	}

	/**
	 * @return the indices options of the inner request, or {@code null} if there is no inner request.
	 */
	@Override
	public IndicesOptions indicesOptions() {
		if(innerRequest != null) {
			return innerRequest.indicesOptions();
		}
		return null;
	}

	/**
	 * Routes through setIndices, so the same check on a missing inner request applies.
	 */
	@Override
	public IndicesRequest indices(String[] ss) {
		return setIndices(ss);
	}
}
