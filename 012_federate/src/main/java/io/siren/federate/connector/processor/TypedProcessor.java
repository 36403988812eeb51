/*
 * Base for ingest processors that stores a type name and runs the subclass's doExecute under
 * AccessController.doPrivileged. Failures from doExecute reach the caller as
 * ElasticsearchException.
 */
package io.siren.federate.connector.processor;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ingest.AbstractProcessor;
import org.elasticsearch.ingest.IngestDocument;

public abstract class TypedProcessor extends AbstractProcessor {
    private final String type;

    protected TypedProcessor(final String type, final String tag) {
        // The description passed to AbstractProcessor is always null.
        super(tag, null);
        this.type = type;
    }

    protected abstract IngestDocument doExecute(IngestDocument ingestDocument) throws Exception;

    /**
     * Executes the processor with privileges, wrapping any exception that is not an
     * {@link ElasticsearchException}.
     * @param ingestDocument the data to process.
     */
    public final IngestDocument execute(final IngestDocument ingestDocument) {
        return AccessController.doPrivileged((PrivilegedAction<IngestDocument>) () -> {
            try {
                return doExecute(ingestDocument);
            } catch (ElasticsearchException e) {
                throw e;
            } catch (Exception e) {
                // Any other checked or runtime exception is wrapped, and the message names the
                // processor type.
                throw new ElasticsearchException("Error while using the processor {}.", e, type);
            }
        });
    }

    public final String getType() {
        return type;
    }
}
