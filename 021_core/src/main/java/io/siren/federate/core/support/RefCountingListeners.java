package io.siren.federate.core.support;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.action.DelegatingActionListener;

public class RefCountingListeners {
    private RefCountingListeners() {
    }

    /**
     * This wraps a listener so that the response gets an extra reference (via tryIncRef) before it is passed on to the
     * delegate.
     */
    public static <R extends ActionResponse> ActionListener<R> withIncRef(ActionListener<R> listener) {
        // Only onResponse is overridden; failures go straight to the delegate.
        return new DelegatingActionListener<>(listener) {
            @Override
            public void onResponse(R response) {
                try {
                    response.tryIncRef();
                } finally {
                    // Called from finally, so the delegate gets the response even if tryIncRef
                    // throws, and whether or not the extra reference was taken.
                    delegate.onResponse(response);
                }
            }
        };
    }
}
