package io.siren.federate.core.memory;

import org.elasticsearch.ElasticsearchException;

/**
 * A buffer manager could not be found, created or could not allocate.
 */
public class ManagerLookupException extends ElasticsearchException {

    public ManagerLookupException(String msg, Object... args) {
        super(msg, args);
    }

    public ManagerLookupException(String msg, Throwable cause, Object... args) {
        super(msg, cause, args);
    }
}
