package io.siren.federate.connector.config;

import java.util.Objects;

import org.elasticsearch.core.Nullable;

/**
 * Pairs an id with its properties. encrypt, decrypt and mergeWith build a new document through
 * create. The exception is encrypt, which returns this same document when shouldSkipEncryption
 * accepts the key.
 */
public abstract class AbstractConfigDocument<
                Document extends AbstractConfigDocument<Document, Properties>,
                Properties extends io.siren.federate.connector.configdocument.ConfigProperties<Properties>
        > implements ConfigDocument<Document, Properties>
{

    private final String id;
    private final Properties properties;

    protected AbstractConfigDocument(String id, Properties properties) {
        this.id = id;
        // The properties must be non-null; the id may be null.
        this.properties = Objects.requireNonNull(properties);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public int hashCode() {
        // This uses the same id and properties that equals compares, so equal documents hash
        // alike.
        return Objects.hash(id, properties.hashCode());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        // Any AbstractConfigDocument subclass is accepted here. Two documents of different types
        // with the same id and equal properties compare equal.
        if (!(other instanceof AbstractConfigDocument)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        AbstractConfigDocument<Document, Properties> otherInstance = (AbstractConfigDocument<Document, Properties>) other;

        return Objects.equals(this.getId(), otherInstance.getId()) &&
                Objects.equals(this.getProperties(), otherInstance.getProperties());
    }

    protected abstract Document self();

    @Override
    public Document encrypt(String secretKey) {
        if (shouldSkipEncryption(secretKey)) {
            // No need to re-encrypt already encrypted properties
            return self();
        } else {
            return create(id, properties.encrypt(secretKey));
        }
    }

    @Override
    public boolean isEncrypted() {
        return properties.isEncrypted();
    }

    protected abstract Document create(String id, Properties enc);

    @Override
    public Document decrypt(String secretKey) {
        Properties newProperties = properties.decrypt(secretKey);
        return create(id, newProperties);
    }

    /**
     * Returns a new document whose properties are merged with those of the existing document, if any.
     */
    @Override
    public Document mergeWith(@Nullable Document existingDocument) {
        // A null existing document is passed on as null properties, so properties.mergeWith must
        // accept null.
        return create(id, properties.mergeWith(existingDocument == null ? null : existingDocument.getProperties()));
    }
}
