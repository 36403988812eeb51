/*
 * Contract for a stored document: an encryptable, XContent-serializable value exposing its id,
 * version and typed properties.
 */
package io.siren.federate.connector.document;

import org.elasticsearch.xcontent.ToXContentObject;

import io.siren.federate.connector.util.Encryptable;

/**
 * Base document object.
 *
 */
public interface StoredDocument<Document extends StoredDocument<Document, Properties>, Properties extends DocumentProperties<Properties>>
		extends Encryptable<Document>, ToXContentObject {

	String getId();

	Long getVersion();

	Properties getProperties();
}
