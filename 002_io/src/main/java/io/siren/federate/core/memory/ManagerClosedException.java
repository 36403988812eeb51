package io.siren.federate.core.memory;

import org.elasticsearch.ElasticsearchException;

/**
 * An operation was asked of a buffer manager that is already closed.
 */
public class ManagerClosedException extends ElasticsearchException {

    public ManagerClosedException(String msg, Object... args) {
        super(msg, args);
    }
}
