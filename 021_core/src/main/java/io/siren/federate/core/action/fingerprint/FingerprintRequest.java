/*
 * Carries the input of a fingerprint broadcast: a query and an optional SearchLock, which become
 * one FingerprintShardRequest per shard. The top-level request exists only on the node that built
 * it, because its stream constructor and writeTo both throw; only the shard request is serialised
 * and sent between nodes. Both kinds create a SearchShardTask, so shard work is tracked as a
 * search task. The shard request copies the query from its parent and takes the context id that
 * the caller chose for that shard.
 */
package io.siren.federate.core.action.fingerprint;

import io.siren.federate.core.action.search.lock.SearchLock;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.search.SearchShardTask;
import org.elasticsearch.action.support.broadcast.BroadcastRequest;
import org.elasticsearch.action.support.broadcast.BroadcastShardRequest;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.shard.ShardId;
import org.elasticsearch.search.internal.ShardSearchContextId;
import org.elasticsearch.tasks.Task;
import org.elasticsearch.tasks.TaskId;

public class FingerprintRequest extends BroadcastRequest<FingerprintRequest> {
	/**
	 * The query run on every shard; validate rejects the request while this is null.
	 */
	private QueryBuilder query;
	/**
	 * Optional context ids to reuse per node and shard; when null, each shard opens and releases
	 * its own reader context.
	 */
	private SearchLock contextIds;

	/**
	 * Starts with an empty index list.
	 */
	public FingerprintRequest() {
		super(Strings.EMPTY_ARRAY);
	}

	/**
	 * Exists to fit the broadcast request-reader signature, but deserialising the top-level
	 * request always fails.
	 */
	public FingerprintRequest(StreamInput in) throws IOException {
		super(new String[0]);
		throw new UnsupportedOperationException("FingerprintRequest cannot be serialized");
	}

	@Override
	public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
		return new SearchShardTask(id, type, action, getDescription(), parentTaskId, headers);
	}

	public QueryBuilder getQuery() {
		return query;
	}

	public void setQuery(QueryBuilder query) {
		this.query = query;
	}

	public SearchLock getContextIds() {
		return contextIds;
	}

	public void setContextIds(SearchLock contextIds) {
		this.contextIds = contextIds;
	}

	@Override
	public ActionRequestValidationException validate() {
		// Keeps any errors from the base broadcast checks and appends the missing-query error, so
		// both kinds are reported together.
		ActionRequestValidationException validationException = super.validate();
		if (query == null) {
			validationException = ValidateActions.addValidationError("Query is missing", validationException);
		}
		return validationException;
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		throw new UnsupportedOperationException("FingerprintRequest cannot be serialized");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final FingerprintRequest that = (FingerprintRequest) o;
		// Indices are compared by content with Arrays.equals, because two equal requests can hold
		// different array instances.
		return Objects.equals(query, that.query) && Objects.equals(contextIds, that.contextIds)
				&& Arrays.equals(indices, that.indices);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode matches the content comparison in equals, so equal requests hash alike.
		return Objects.hash(query, contextIds, Arrays.hashCode(indices));
	}

	/**
	 * The per-shard unit of work that is sent to the node holding the shard. It carries the
	 * parent's query and the context id for this one shard, or null.
	 */
	public static class FingerprintShardRequest extends BroadcastShardRequest {
		private final QueryBuilder query;
		private final ShardSearchContextId contextId;

		public FingerprintShardRequest(ShardId shardId, ShardSearchContextId contextId, FingerprintRequest request) {
			super(shardId, request);
			this.query = request.getQuery();
			this.contextId = contextId;
		}

		public FingerprintShardRequest(StreamInput in) throws IOException {
			super(in);
			// The read order mirrors writeTo: base shard fields, then the named query, then a
			// presence flag ahead of the optional context id.
			this.query = in.readNamedWriteable(QueryBuilder.class);
			if (in.readBoolean()) {
				this.contextId = new ShardSearchContextId(in);
			} else {
				this.contextId = null;
			}
		}

		@Override
		public Task createTask(long id, String type, String action, TaskId parentTaskId, Map<String, String> headers) {
			return new SearchShardTask(id, type, action, getDescription(), parentTaskId, headers);
		}

		public ShardSearchContextId getContextId() {
			return contextId;
		}

		public QueryBuilder getQuery() {
			return query;
		}

		@Override
		public void writeTo(StreamOutput out) throws IOException {
			super.writeTo(out);
			out.writeNamedWriteable(query);
			// A boolean flag comes before the context id so that a null id survives the round
			// trip.
			if (contextId != null) {
				out.writeBoolean(true);
				contextId.writeTo(out);
			} else {
				out.writeBoolean(false);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			final FingerprintShardRequest that = (FingerprintShardRequest) o;
			return Objects.equals(query, that.query) && Objects.equals(contextId, that.contextId)
					&& Objects.equals(this.shardId(), that.shardId());
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, so equal shard requests get equal
			// hashes.
			return Objects.hash(super.shardId(), query, contextId);
		}

		@Override
		public String getDescription() {
			// Needs a non-null query; the description shows only the query's name, not its
			// content.
			return String.format("FingerprintShardRequest with {query=%s, contextId=%s, requestId=%s}", query.getName(),
					contextId, getRequestId());
		}
	}

	@Override
	public String getDescription() {
		// Like the shard description, this needs the query to be set and shows only its name.
		return String.format(
				"FingerprintRequest with {query=%s, contextIds=%s, requestId=%s, shouldStoreResult=%s}",
				query.getName(), contextIds, getRequestId(), getShouldStoreResult());
	}
}
