/*
 * Response for a configuration lookup, holding the requested id, the document version, a found
 * flag and the document itself. On the transport it writes the id, an optional version and the
 * found flag, then the document through the subclass's writeDocument when one is present; readFrom
 * reads the document back with readDocument only when found is true. includePassword is fixed at
 * construction and is never serialized. When the document is rendered it reaches the document's
 * toXContent as the "include_password" parameter.
 */
package io.siren.federate.connector.actions.get;

import io.siren.federate.connector.store.DocumentProperties;
import io.siren.federate.connector.store.Encryptable;

import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Abstract response for getting a configuration document.
 *
 * @param <Document> the configuration document type returned in the response.
 * @param <Properties> the properties type of the configuration document returned in the response.
 */
public abstract class AbstractGetConfigResponse<
        Document extends Encryptable<Document, Properties>,
        Properties extends DocumentProperties<Properties>>
    extends ActionResponse implements ToXContentObject {

    /**
     * Not part of the wire format; the receiving side takes it from the constructor used to build
     * the blank instance.
     */
    private final boolean includePassword;

    private String id;

    private boolean found = false;

    /**
     * Null when no document was found, and rendered as a null "_version".
     */
    private Long version;

    private Document source;

    /**
     * For blank instances that readFrom fills, so id, version and source start null and found
     * starts false.
     */
    protected AbstractGetConfigResponse(boolean includePassword) {
        this.includePassword = includePassword;
    }

    /**
     * A null document leaves found false and version and source null, so all three agree that
     * nothing was found.
     */
    public AbstractGetConfigResponse(boolean includePassword, String id, @Nullable Document configDocument) {
        this.includePassword = includePassword;
        this.id = id;
        if (configDocument != null) {
            found = true;
            version = configDocument.getVersion();
            source = configDocument;
        }
    }

    /**
     * Gets the id of the record.
     */
    public final String getId() {
        return id;
    }

    /**
     * @return the version of the record.
     */
    public final Long getVersion() {
        return version;
    }

    /**
     * Returns {@code true} if the document exists.
     */
    public final boolean isFound() {
        return found;
    }

    /**
     * Returns the document.
     */
    public final Document getSource() {
        return source;
    }

    /**
     * Gets the id and version already read from the stream, so the document can be rebuilt with
     * them.
     */
    protected abstract Document readDocument(String configurationId, Long version, StreamInput in)
            throws IOException;

    protected abstract void writeDocument(Document org, StreamOutput out) throws IOException;

    @Override
    public final void readFrom(StreamInput in) throws IOException {
        // Base fields are read first, to mirror the order used in writeTo.
        super.readFrom(in);
        id = in.readString();
        version = in.readOptionalLong();
        found = in.readBoolean();
        // The document bytes are present only when found was written as true.
        if (found) {
            source = readDocument(id, version, in);
        }
    }

    @Override
    public final void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(id);
        out.writeOptionalLong(version);
        out.writeBoolean(found);
        // Keyed on source rather than found, but both constructors set them together, so the
        // reader's found check still lines up.
        if (source != null) {
            writeDocument(source, out);
        }
    }

    @Override
    public final XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject()
            .field("_id", id)
            .field("_version", version)
            .field("found", found);
        if (source != null) {
            builder.field("_source");
            // Adds include_password on top of the caller's params, and all other keys are
            // delegated to the caller. For example, includePassword=false gives the value "false".
            ToXContent.Params recordParams = new ToXContent.DelegatingMapParams(
                    Collections.singletonMap("include_password", Boolean.toString(includePassword)),
                    params);
            source.toXContent(builder, recordParams);
        }
        builder.endObject();
        return builder;
    }

    @Override
    public final boolean equals(Object other) {
        // Compares exact classes, so responses of two different subclasses are never equal.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        AbstractGetConfigResponse<?, ?> o = (AbstractGetConfigResponse<?, ?>) other;
        return Objects.equals(getId(), o.getId())
                && Objects.equals(isFound(), o.isFound())
                && Objects.equals(getVersion(), o.getVersion())
                && Objects.equals(getSource(), o.getSource());
    }

    @Override
    public final int hashCode() {
        // Uses the same four fields as equals; includePassword is left out of both.
        return Objects.hash(getId(), getVersion(), Boolean.hashCode(isFound()), getSource());
    }
}
