/*
 * An Elasticsearch exception that gathers several causes and attaches the root cause of each one
 * as a suppressed exception.
 */
package io.siren.federate.core.planner.task;

import java.util.List;

import org.elasticsearch.ElasticsearchException;

public class TaskNodeException extends ElasticsearchException {

    private final List<? extends Throwable> causes;

    public TaskNodeException(List<? extends Throwable> causes, String msg, Object... args) {
        super(msg, args);
        this.causes = causes;
        // guessRootCauses runs inside the constructor, so causes must be assigned before this
        // loop.
        for (ElasticsearchException exception : guessRootCauses()) {
            addSuppressed(exception);
        }
    }

    public List<? extends Throwable> getCauses() {
        return causes;
    }

    @Override
    public ElasticsearchException[] guessRootCauses() {
        ElasticsearchException[] rootCauses = new ElasticsearchException[causes.size()];
        for (int i = 0; i < causes.size(); i++) {
            Throwable cause = causes.get(i);
            if (cause != null && cause instanceof ElasticsearchException) {
                // Keeps only the first root cause reported by the nested exception.
                rootCauses[i] = ((ElasticsearchException) cause).guessRootCauses()[0];
            } else {
                // Wraps a non-Elasticsearch cause, reporting the wrapped cause's exception name
                // instead of the anonymous wrapper's name.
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
