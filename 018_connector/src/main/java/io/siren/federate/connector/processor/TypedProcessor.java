/*
 * Base for ingest processors whose work runs inside AccessController.doPrivileged. execute is
 * final and delegates to the subclass's process. It lets ElasticsearchException pass through
 * unchanged and wraps any other exception in one that names the processor type.
 */
package io.siren.federate.connector.processor;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ingest.AbstractProcessor;
import org.elasticsearch.ingest.IngestDocument;

/**
 * A base class for ingest processors that run with privileges.
 */
public abstract class TypedProcessor extends AbstractProcessor {

	/**
	 * Type name returned by getType and quoted in wrapped errors.
	 */
	private final String type;

	protected TypedProcessor(String type, String tag) {
		super(tag);
		this.type = type;
	}

	protected abstract IngestDocument process(IngestDocument ingestDocument) throws Exception;

	public final IngestDocument execute(IngestDocument ingestDocument) {
		return AccessController.doPrivileged((PrivilegedAction<IngestDocument>) () -> {
			try {
				return process(ingestDocument);
			} catch (ElasticsearchException ee) {
				throw ee;
			} catch (Exception ex) {
				throw new ElasticsearchException("Error while using the processor {}.", ex, type);
			}
		});
	}

	public final String getType() {
		return type;
	}
}
