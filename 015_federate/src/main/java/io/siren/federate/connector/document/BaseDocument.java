/*
 * Immutable document base pairing an id and a properties object with the sequence number and
 * primary term it was read at. Encryption, decryption and merging delegate to the properties and
 * build a new document through the subclass's create, which receives only the id and the new
 * properties. The Object-typed methods adapt these operations to the Encryptable interface.
 */
package io.siren.federate.connector.document;

import static org.elasticsearch.index.seqno.SequenceNumbers.UNASSIGNED_SEQ_NO;

import java.util.Objects;

import org.elasticsearch.common.Strings;
import org.elasticsearch.core.Nullable;

public abstract class BaseDocument<Document extends BaseDocument<Document, Properties>, Properties extends DocumentProperties<Properties>> implements Encryptable {
    private final String documentId;
    private final long seqNo;
    private final long primaryTerm;
    private final Properties properties;

    /**
     * For documents not read from the index: UNASSIGNED_SEQ_NO and primary term 0, the same pair
     * the store uses for search hits.
     */
    protected BaseDocument(String id, Properties properties) {
        this.documentId = id;
        this.properties = Objects.requireNonNull(properties);
        this.seqNo = UNASSIGNED_SEQ_NO;
        this.primaryTerm = 0;
    }

    protected BaseDocument(String id, long seqNo, long primaryTerm, Properties properties) {
        this.documentId =  id;
        this.properties = Objects.requireNonNull(properties);
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
    }

    @Override
    public String getId() {
        return this.documentId;
    }

    @Override
    public long getSeqNo() {
        return this.seqNo;
    }

    @Override
    public long getPrimaryTerm() {
        return this.primaryTerm;
    }


    @Override
    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Hashes the same four values that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(documentId, seqNo, primaryTerm, properties.hashCode());
    }

    @Override
    public boolean equals(Object other) {

        if (other == this) {
            return true;
        }

        // Accepts any BaseDocument subclass, so equality is decided by the four fields rather than
        // the exact class.
        if (!(other instanceof BaseDocument)) {
            return false;
        }

        BaseDocument<?, ?> otherInstance = (BaseDocument<?, ?>) other;

        return Objects.equals(this.getId(), otherInstance.getId())
            && this.seqNo == otherInstance.getSeqNo()
            && this.primaryTerm == otherInstance.getPrimaryTerm()
            && Objects.equals(this.getProperties(),
            otherInstance.getProperties());
    }

    @SuppressWarnings("unchecked")
    protected abstract Document self();

    public Document encrypt(final String secretKey) {
        // An already encrypted document is returned as is, so calling encrypt twice does not
        // encrypt its properties twice.
        return (isEncrypted() ? self() : create(documentId, properties.encrypt(secretKey)));
    }

    @Override
    public boolean isEncrypted() {
        return this.properties.isEncrypted();
    }

    protected abstract Document create(String documentId, Properties properties);

    public Document decrypt(final String secretKey) {
        Properties decryptedProperties = this.properties.decrypt(secretKey);
        return create(documentId, decryptedProperties);
    }

    /**
     * A null existing document is passed on as null properties, leaving the properties' mergeWith
     * to decide what an absent stored copy means.
     */
    public Document mergeWith(@Nullable final Document existingDocument) {
        return create(documentId, properties.mergeWith(existingDocument == null ? null : existingDocument.getProperties()));
    }

    @Override
    public String toString() {
        return Strings.toString(this);
    }

    @Override
    public Object mergeWithObject(@Nullable final Object o) {
        // Unchecked cast: an object that is not a BaseDocument throws ClassCastException.
        return mergeWith((Document) o);
    }

    @Override
    public Object decryptAsObject(String s) {
        return decrypt(s);
    }

    @Override
    public Object encryptAsObject(String s) {
        return encrypt(s);
    }
}
