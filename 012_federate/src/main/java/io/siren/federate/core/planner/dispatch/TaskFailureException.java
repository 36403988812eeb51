/*
 * Elasticsearch exception that carries every underlying failure of a data write or task node, and
 * reports one guessed root cause per carried failure.
 */
package io.siren.federate.core.planner.dispatch;

import java.util.List;

import org.elasticsearch.ElasticsearchException;

public class TaskFailureException extends ElasticsearchException {
    private final List<? extends Throwable> causes;

    public TaskFailureException(List<? extends Throwable> causes, String msg, Object... args) {
        super(msg, args);
        this.causes = causes;
    }

    public List<? extends Throwable> getCauses() {
        return causes;
    }

    @Override
    public ElasticsearchException[] guessRootCauses() {
        // Forward to the wrapped ElasticsearchException to 'guess' the root cause where there is one
        ElasticsearchException[] rootCauses = new ElasticsearchException[causes.size()];

        // Root causes keep the order of the causes list. An Elasticsearch cause contributes the
        // first of its own guessed root causes, so nested TaskFailureExceptions are flattened. Any
        // other throwable is wrapped in an anonymous exception that takes its name from the
        // wrapped cause.
        for (int i = 0; i < causes.size(); i++) {
            Throwable cause = causes.get(i);
            if (cause != null && cause instanceof ElasticsearchException) {
                rootCauses[i] = ((ElasticsearchException) cause).guessRootCauses()[0];
            } else {
                rootCauses[i] = new ElasticsearchException(cause.getMessage(), cause) {
                    @Override
                    protected String getExceptionName() {
                        return getExceptionName(getCause());
                    }
                };
            }
        }
        return rootCauses;
    }
}
