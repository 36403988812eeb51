/*
 * Identifies a piece of data by a namespace and an identifier, and can be written through the
 * Elasticsearch named-writeable mechanism so it can be sent over the wire or turned into bytes.
 */
package io.siren.federate.core.io.cache;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.NamedWriteable;

/**
 * Identifier of a piece of data, serializable as a named writeable.
 */
public interface DataId extends NamedWriteable {

    String getNamespace();

    String getIdentifier();

    /**
     * Writes this id with writeNamedWriteable into an in-memory stream, so the bytes carry the
     * writeable name ahead of the content; any failure is rethrown as an ElasticsearchException.
     */
    default BytesReference toBytesReference() {
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            out.writeNamedWriteable(this);
            return out.bytes();
        } catch (Throwable t) {
            throw new ElasticsearchException("Unable to create a BytesReference from a DataId", t);
        }
    }
}
