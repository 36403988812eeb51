/*
 * Carries a request to cache a point-in-time context, given by pit id and pit context, on every
 * node named in a search lock. The outer request is built from the lock's node ids, so the node
 * set is fixed at construction. The nested node request carries the same three values over the
 * wire. retargetToNode swaps its lock for one aimed at a single node. Indices are optional and
 * stay null until set through indices(String...).
 */
package io.siren.federate.core.action.search.cache.pit;

import io.siren.federate.core.action.search.lock.SearchLock;
import io.siren.federate.core.action.support.FederateIndicesRequest;
import io.siren.federate.core.planner.execution.job.PitExecutionContext;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class CachePitContextRequest extends BaseNodesRequest<CachePitContextRequest> 
		implements FederateIndicesRequest {

	private final SearchLock contextIds;
	private final BytesReference pitId;
	private final PitExecutionContext.PitContext pitContext;
	/**
	 * Null until indices(String...) is called; nothing in this class fills it in.
	 */
	private String[] indices = null;

	public CachePitContextRequest(final SearchLock contextIds, final BytesReference pitId, final PitExecutionContext.PitContext pitContext) {
		// The lock is dereferenced here, so a null lock throws at construction and never reaches
		// validate.
		super(contextIds.getNodeIds());
		this.contextIds = contextIds;
		this.pitId = pitId;
		this.pitContext = pitContext;
	}

	public SearchLock getContextIds() {
		return contextIds;
	}

	public BytesReference getPitId() {
		return pitId;
	}

	public PitExecutionContext.PitContext getPitContext() {
		return pitContext;
	}

	@Override
	public ActionRequestValidationException validate() {
		// All missing values are gathered into one exception; a null result means the request is
		// valid.
		ActionRequestValidationException validationException = null;
		if (contextIds == null) {
			validationException = ValidateActions.addValidationError("no context ids specified", validationException);
		}
		// A pit id of zero length counts as missing, just like null.
		if (Objects.isNull(pitId) || pitId.length() == 0) {
			validationException = ValidateActions.addValidationError("no pit id specified", validationException);
		}
		if (pitContext == null) {
			validationException = ValidateActions.addValidationError("no pit context specified", validationException);
		}
		return validationException;
	}



	 @Override
	 public String[] indices() {
		 return this.indices;
	 }

	 @Override
	 public IndicesRequest indices(final String... indices) {
		 this.indices = indices;
		 return this;
	 }

	 public static class CachePitContextNodeRequest extends ActionRequest
	 	implements FederateIndicesRequest {

		/**
		 * Not final because retargetToNode replaces the lock after construction.
		 */
		private SearchLock contextIds;
		private final BytesReference pitId;
		private final PitExecutionContext.PitContext pitContext;

		public CachePitContextNodeRequest(final SearchLock contextIds, final BytesReference pitId, final PitExecutionContext.PitContext pitContext) {
			this.contextIds = contextIds;
			this.pitId = pitId;
			this.pitContext = pitContext;
		}

		/**
		 * Fields are read in the order writeTo writes them: lock, pit id bytes, then pit context.
		 */
		public CachePitContextNodeRequest(final StreamInput in) throws IOException {
			super(in);
			contextIds = new SearchLock(in);
			pitId = in.readBytesReference();
			pitContext = PitExecutionContext.PitContext.readFrom(in);
		}

		public SearchLock getContextIds() {
			return contextIds;
		}

		public BytesReference getPitId() {
			return pitId;
		}

		public PitExecutionContext.PitContext getPitContext() {
			return pitContext;
		}

		/**
		 * The request keeps the lock returned by SearchLock.retargetToNode, so later reads see
		 * that lock.
		 */
		public void retargetToNode(final String nodeId) {
			contextIds = contextIds.retargetToNode(nodeId);
		}

		@Override
		public void writeTo(final StreamOutput out) throws IOException {
			// The base request fields go first so the stream constructor, which calls super(in)
			// first, reads them back in the same position.
			super.writeTo(out);
			contextIds.writeTo(out);
			out.writeBytesReference(pitId);
			pitContext.writeTo(out);
		}

		/**
		 * Same checks as the outer request, reported with node-level messages.
		 */
		@Override
		public ActionRequestValidationException validate() {
			ActionRequestValidationException validationException = null;
			if (contextIds == null) {
				validationException = ValidateActions.addValidationError("contextIds is missing", validationException);
			}
			if (Objects.isNull(pitId) || pitId.length() == 0) {
				validationException = ValidateActions.addValidationError("pitId is missing", validationException);
			}
			if (pitContext == null) {
				validationException = ValidateActions.addValidationError("pit context is missing", validationException);
			}
			return validationException;
		}

		@Override
		public String getDescription() {
			return String.format("CachePitContextNodeRequest[n] with {contextIds=%s, pitId=%s, pitContext=%s, requestId=%s, shouldStoreResult=%s}",
					contextIds, pitId, pitContext, getRequestId(), getShouldStoreResult());
		}

	}

	@Override
	public String getDescription() {
		// Unlike the lookup request, the description leaves out the indices.
		return String.format("CachePitContextRequest with {contextIds=%s, pitId=%s, pitContext=%s, requestId=%s, shouldStoreResult=%s}",
				contextIds, pitId, pitContext, getRequestId(), getShouldStoreResult());
	}

}
