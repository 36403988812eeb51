package io.siren.federate.connector.config;

import java.util.Objects;

import org.elasticsearch.core.Nullable;

/**
 * Pairs an id with its properties. encrypt, decrypt and mergeWith build a new document through
 * create. The exception is encrypt, which returns this same document when verifySecret accepts the
 * key.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractConfigDocument<
                Document extends AbstractConfigDocument<Document, Properties>,
                Properties extends ConfigProperties<Properties>
        > implements ConfigDocument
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

    public Document encrypt(String secretKey) {
        if (verifySecret(secretKey)) {
            // No need to re-encrypt already encrypted properties
            return self();
        } else {
            return create(id, properties.encode(secretKey));
        }
    }

    @Override
    public boolean isAvailable() {
        return properties.isAvailable();
    }

    protected abstract Document create(String id, Properties enc);

    public Document decrypt(String secretKey) {
        Properties newProperties = properties.authenticate(secretKey);
        return create(id, newProperties);
    }

    /**
     * Returns a new document whose properties are merged with those of the existing document, if any.
     */
    public Document mergeWith(@Nullable Document existingDocument) {
        // A null existing document is passed on as null properties, so properties.merge must
        // accept null.
        return create(id, properties.merge(existingDocument == null ? null : existingDocument.getProperties()));
    }

    // Interface implementations

    @SuppressWarnings("unchecked")
    @Override
    public Object merge(@Nullable Object o) {
        // This is an unchecked cast: a non-null argument of another document type throws
        // ClassCastException.
        return mergeWith((Document) o);
    }

    @Override
    public Object authenticate(String secretKey) {
        return decrypt(secretKey);
    }

    @Override
    public Object encode(String secretKey) {
        return encrypt(secretKey);
    }
}
