/*
 * A resource that holds a search lock on an index and frees it through an asynchronous cluster
 * action. releaseSearchLock returns a future that completes with null on every path. The future
 * completes at once when the lock is empty, and otherwise after the response or the failure
 * arrives; it never completes exceptionally. When a request is sent, the lock object is closed in
 * both callbacks before the future completes.
 */
package io.siren.federate.core.planner.engine.resource;

import io.siren.federate.core.action.search.lock.ReleaseSearchLockAction;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockRequestBuilder;
import io.siren.federate.core.action.search.lock.ReleaseSearchLockResponse;
import io.siren.federate.core.action.search.lock.SearchLock;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.FailedNodeException;
import org.elasticsearch.client.internal.Client;

public class SearchLockResource extends Resource {

    private static final Logger logger = LogManager.getLogger(SearchLockResource.class);

    private final String index;
    /**
     * Closed by this resource once a release request has finished, whether it succeeded or failed.
     */
    private final SearchLock contextIds;

    public SearchLockResource(String id, String index, SearchLock contextIds) {
        super(id);
        this.index = index;
        this.contextIds = contextIds;
    }

    public CompletableFuture<Void> releaseSearchLock(Client client) {
        CompletableFuture<Void> actionFuture = new CompletableFuture<>();
        // An empty lock sends no request and returns a future that is already complete.
        if (contextIds.isEmpty()) {
            actionFuture.complete(null);
            return actionFuture;
        }
        ReleaseSearchLockRequestBuilder releaseLockBuilder = new ReleaseSearchLockRequestBuilder(client, contextIds);
        releaseLockBuilder.execute(new ActionListener<ReleaseSearchLockResponse>() {
            @Override
            public void onResponse(ReleaseSearchLockResponse response) {
                // The finally block completes the future even if close or logging throws, so
                // callers waiting on it are not left hanging.
                try {
                    contextIds.close();
                    // Failures on individual nodes are only logged; the future still completes
                    // normally.
                    if (logger.isWarnEnabled() && response.getFailureCount() > 0) {
                        for (FailedNodeException failure : response.failures()) {
                            logger.warn(String.format("Unable to fully release the search lock for index %s on node %s", index, failure.nodeId()), failure);
                        }
                    }
                } finally {
                    actionFuture.complete(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                try {
                    // The lock is closed on failure as well as on success.
                    contextIds.close();
                    logger.warn((Supplier<?>) () -> String.format("Unable to fully release the search lock for index %s", index), e);
                } finally {
                    actionFuture.complete(null);
                }
            }
        });
        return actionFuture;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality also needs the same index and the same lock, and hashCode uses the same fields.
        return super.equals(obj) && obj instanceof SearchLockResource &&
                (Objects.equals(index, ((SearchLockResource) obj).index) && Objects.equals(contextIds, ((SearchLockResource) obj).contextIds));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), index, contextIds);
    }
}
