package io.siren.federate.core.network;

import org.elasticsearch.ElasticsearchException;

/**
 * Thrown when a set of data outputs cannot be uploaded together, before anything is sent.
 */
public class DataUploadException extends ElasticsearchException {

    public DataUploadException(String msg, Object... args) {
        super(msg, args);
    }
}
