/*
 * Base type for a stored configuration record: an id, a properties object, and the sequence number
 * and primary term used for optimistic concurrency. Encryption, decryption and merging are
 * delegated to the properties, and the result is rebuilt through the subclass's create. Each
 * subclass therefore supplies only create and copyAsIs.
 */
package io.siren.federate.connector.configdocument;

import java.util.Objects;

import org.elasticsearch.common.Strings;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.seqno.SequenceNumbers;

public abstract class ConfigDocument<Document extends ConfigDocument<Document, Properties>,
        Properties extends ConfigProperties<Properties>> implements ConfigDocumentApi<Document, Properties> {
    private final String id;
    private final Properties properties;

    private final long seqNo;
    private final long primaryTerm;

    /**
     * For documents not yet read from an index, so the sequence number and primary term are
     * unassigned.
     */
    protected ConfigDocument(final String id, final Properties properties) {
        this.id = id;
        this.properties = Objects.requireNonNull(properties);
        this.seqNo = SequenceNumbers.UNASSIGNED_SEQ_NO;
        this.primaryTerm = SequenceNumbers.UNASSIGNED_PRIMARY_TERM;
    }

    protected ConfigDocument(final String id, final long seqNo, final long primaryTerm, final Properties properties) {
        this.id = id;
        this.properties = Objects.requireNonNull(properties);
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getSeqNo() {
        return seqNo;
    }

    @Override
    public long getPrimaryTerm() {
        return primaryTerm;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields that equals compares, so equal documents hash alike.
        return Objects.hash(id, seqNo, primaryTerm, properties.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        // Any ConfigDocument subclass qualifies, so documents of two subclasses with equal fields
        // compare equal.
        if (!(other instanceof ConfigDocument)) {
            return false;
        }

        final ConfigDocument otherInstance = (ConfigDocument) other;

        return Objects.equals(this.getId(), otherInstance.getId()) &&
                this.seqNo == otherInstance.getSeqNo() &&
                this.primaryTerm == otherInstance.getPrimaryTerm() &&
                Objects.equals(this.getProperties(), otherInstance.getProperties());
    }

    protected abstract Document copyAsIs();

    @Override
    public Document encrypt(final String secretKey) {
        // create takes only an id and properties, so the result does not carry over this
        // document's sequence number or primary term.
        return shouldSkipEncryption(secretKey) ? copyAsIs() : create(id, properties.encrypt(secretKey));
    }

    @Override
    public boolean isEncrypted() {
        return properties.isEncrypted();
    }

    protected abstract Document create(
            String id,
            Properties properties);

    @Override
    public Document decrypt(final String secretKey) {
        final Properties decryptedProperties = properties.decrypt(secretKey);

        return create(id, decryptedProperties);
    }

    @Override
    public Document mergeWith(@Nullable final Document existingDocument) {
        // A null existing document is passed on as null properties, so properties.mergeWith
        // decides how a first write is handled.
        return create(
                id, properties.mergeWith(existingDocument == null ? null : existingDocument.getProperties()));
    }

    @Override
    public String toString() {
        // Renders the document's XContent as a JSON string.
        return Strings.toString(this);
    }
}
