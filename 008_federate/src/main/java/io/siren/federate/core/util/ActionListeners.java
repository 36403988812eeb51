package io.siren.federate.core.util;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.support.PlainActionFuture;
import org.elasticsearch.core.RefCounted;

/**
 * Listener helpers.
 */
public final class ActionListeners {

    private ActionListeners() {
    }

    /**
     * A listener that completes the future. A ref-counted response gets one more reference before
     * it reaches the future, so it stays alive after the sender releases its own; the caller of
     * the future owns that reference and must release it.
     */
    public static <T> ActionListener<T> fromFuture(PlainActionFuture<T> future) {
        return ActionListener.wrap(response -> {
            if (response instanceof RefCounted refCounted) {
                refCounted.mustIncRef();
            }
            future.onResponse(response);
        }, future::onFailure);
    }
}
