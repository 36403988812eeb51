package io.siren.federate.connector.store;

import java.util.Objects;

import org.elasticsearch.core.Nullable;

/**
 * A POJO representing a document to store.
 * @param <Document> The type of the Document.
 * @param <Properties> The type of the properties represented in the Document.
 */

public abstract class ConfigDocument<Document extends ConfigDocument<Document, Properties>, Properties extends DocumentProperties<Properties>> implements Encryptable {
    
    /**
     * properties is never null (the constructor enforces it). A null version means no version is
     * sent to the store.
     */
    private final String documentId;
    private final Long version;
    private final Properties properties;

    protected ConfigDocument(
            final String id,
            final Properties properties,
            final @Nullable Long version) {
        this.documentId = id;
        this.version = version;
        this.properties = Objects.requireNonNull(properties);
    }

    /**
     * @return the id of the document
     */
    @Override
    public String getDocumentId() {
        return documentId;
    }

    /**
     * @return the version of the document
     */
    @Override
    public Long getVersion() {
        return version;
    }

    /**
     * @return the properties of the document
     */
    @Override
    public Properties getProperties() {
        return properties;
    }

    /**
     * Copies the document given a new id, properties and version.
     * @param id The new id.
     * @param properties The new properties.
     * @param version The new version.
     * @return A new document with the same implementation type as this one.
     */
    protected abstract Document copyWith(String id, Properties properties, Long version);

    /**
     * @return this document, typed as its implementation
     */
    protected abstract Document self();

    /**
     * Get a new encrypted copy of this document.
     * @param key The key to use in order to encrypt this document.
     * @return A new encrypted document, or this document if no encryption is needed for the key.
     */
    public Document encrypt(String key){
        // A document already encrypted with this key is returned as the same instance rather than
        // encrypted twice. Otherwise a copy is made with the same id and version.
        return isEncryptedWith(key) ? self() : copyWith(this.documentId, (Properties) this.properties.encryptObject(key), this.version);
    }

    /**
     * @return True if this document is encrypted.
     */
    @Override
    public boolean isEncrypted() {
        return this.properties.isEncrypted();
    }

    /**
     * Get a new decrypted copy of this document.
     * @param key The key to use in order to decrypt this document.
     * @return A new decrypted document.
     */
    public Document decrypt(String key) {
        // There is no isEncrypted() check here; callers such as decryptIfEnabled check first.
        return copyWith(this.documentId, (Properties) this.properties.decryptObject(key), this.version);
    }

    /**
     * Merge a document with another document that already exists.
     * @param existingDocument The document to merge with.
     * @return The document merged with existingDocument.
     */
    public Document mergeWith(@Nullable Document existingDocument){
        // With no existing document, the properties are merged with null. The id and version
        // always come from this document; only the properties are merged.
        return copyWith(this.documentId, (Properties) this.properties.mergeWithObject(existingDocument == null ? null : existingDocument.getProperties()), this.version);
    }


    @Override
    public Object mergeWithObject(@Nullable Object existingObject){
        // A null argument passes through as mergeWith(null). An object of another type throws
        // ClassCastException.
        return mergeWith((Document)existingObject);
    }

    @Override
    public Object decryptObject(String secretKey){
        return decrypt(secretKey);
    }

    @Override
    public Object encryptObject(String secretKey){
        return encrypt(secretKey);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal documents hash alike.
        return Objects.hash(this.documentId, this.version, this.properties.hashCode());
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        // Any ConfigDocument subclass can match, so two different document types with the same id,
        // version and properties compare equal.
        if (!(other instanceof ConfigDocument<?, ?>)) {
            return false;
        }
        final ConfigDocument<?, ?> otherInstance = (ConfigDocument<?, ?>) other;
        return Objects.equals(this.getDocumentId(), otherInstance.getDocumentId())
                && Objects.equals(this.getVersion(), otherInstance.getVersion())
                && Objects.equals(this.getProperties(), otherInstance.getProperties());
    }
}
