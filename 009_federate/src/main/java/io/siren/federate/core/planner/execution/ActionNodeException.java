/*
 * Bundles a list of underlying failures, from data creation, metadata updates or response
 * validation, into one ElasticsearchException, and reports one root cause for each of them.
 */
package io.siren.federate.core.planner.execution;

import java.util.List;

import org.elasticsearch.ElasticsearchException;

public class ActionNodeException extends ElasticsearchException {

    private final List<? extends Throwable> causes;

    /**
     * msg may hold {} placeholders, which ElasticsearchException fills from args.
     */
    public ActionNodeException(List<? extends Throwable> causes, String msg, Object... args) {
        super(msg, args);
        this.causes = causes;
    }

    public List<? extends Throwable> getCauses() {
        return causes;
    }

    @Override
    public ElasticsearchException[] guessRootCauses() {
        // Yields exactly one root cause per stored cause, in the same order. An
        // ElasticsearchException contributes the first of its own guessed root causes; any other
        // throwable is wrapped in an anonymous exception whose reported name is that of the
        // wrapped cause.
        ElasticsearchException[] rootCauses = new ElasticsearchException[causes.size()];
        for (int i = 0; i < causes.size(); i++) {
            final Throwable cause = causes.get(i);
            if (cause != null && cause instanceof ElasticsearchException) {
                rootCauses[i] = ((ElasticsearchException) cause).guessRootCauses()[0];
            } else {
                // non ElasticsearchException
                rootCauses[i] = new ElasticsearchException(cause.getMessage(), cause) {
                    protected String getExceptionName() {
                        return getExceptionName(getCause());
                    }
                };
            }
        }
        return rootCauses;
    }
}
