/*
 * An Elasticsearch exception for provider errors, with a message, optional arguments and an
 * optional cause.
 */
package io.siren.federate.connector.provider;

import org.elasticsearch.ElasticsearchException;

public class ProviderException extends ElasticsearchException {

    public ProviderException(String errorMessage, Object ...args) {
        super(errorMessage, args);
    }

    public ProviderException(String errorMessage, Throwable cause, Object ...args) {
        super(errorMessage, cause, args);
    }
}
