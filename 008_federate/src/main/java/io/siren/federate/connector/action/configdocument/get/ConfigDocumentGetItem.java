/*
 * Response for a lookup of a single config document, generic over the document and properties
 * types. Subclasses supply readItem and writeItem for the document body, and this class frames the
 * body with the id and a found flag. includePassword is never serialized: the reading constructor
 * receives it from its caller, so each side sets it locally. It is used only in toXContent, to set
 * the password parameter for the document rendering.
 */
package io.siren.federate.connector.action.configdocument.get;

import io.siren.federate.connector.configdocument.ConfigDocument;
import io.siren.federate.connector.configdocument.ConfigProperties;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.index.seqno.SequenceNumbers;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * One config document read by id, or its absence. The password is written to XContent only when
 * includePassword is set.
 */
public abstract class ConfigDocumentGetItem<Document extends ConfigDocument<Document, Properties>,
        Properties extends ConfigProperties<Properties>> extends ActionResponse implements ToXContentObject {

    private final boolean includePassword;
    private final String id;
    @Nullable
    private final Document document;

    protected ConfigDocumentGetItem(boolean includePassword, String id, @Nullable Document document) {
        this.includePassword = includePassword;
        this.id = id;
        this.document = document;
    }

    /**
     * Reads the id, a found flag and, when found, the document through {@link #readItem}.
     */
    protected ConfigDocumentGetItem(boolean includePassword, StreamInput in) throws IOException {
        super(in);
        this.includePassword = includePassword;
        this.id = in.readString();
        // The flag written by writeTo decides whether readItem is called. When it is false, the
        // document stays null and isFound returns false.
        this.document = in.readBoolean() ? readItem(id, in) : null;
    }

    protected abstract Document readItem(String id, StreamInput in) throws IOException;

    protected abstract void writeItem(Document document, StreamOutput out) throws IOException;

    public String getId() {
        return id;
    }

    public boolean isFound() {
        return document != null;
    }

    @Nullable
    public Document getDocument() {
        return document;
    }

    /**
     * Without a document this returns the unassigned marker instead of failing; getPrimaryTerm
     * does the same.
     */
    public long getSeqNo() {
        return document == null ? SequenceNumbers.UNASSIGNED_SEQ_NO : document.getSeqNo();
    }

    public long getPrimaryTerm() {
        return document == null ? SequenceNumbers.UNASSIGNED_PRIMARY_TERM : document.getPrimaryTerm();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        // Layout: id, found flag, then the document only when present. readItem must read exactly
        // what writeItem writes.
        out.writeBoolean(document != null);
        if (document != null) {
            writeItem(document, out);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("_id", id);
        builder.field("found", isFound());
        // A missing document prints only _id and found false; _seq_no, _primary_term and _source
        // are left out.
        if (document != null) {
            builder.field("_seq_no", getSeqNo());
            builder.field("_primary_term", getPrimaryTerm());
            builder.field("_source");
            // The delegating params look up the password parameter in this map first, so
            // includePassword overrides any value the caller passed, while the caller's other
            // params still reach the document.
            document.toXContent(builder, new ToXContent.DelegatingMapParams(
                    Map.of(ConfigProperties.INCLUDE_PASSWORD_PARAM, Boolean.toString(includePassword)), params));
        }
        return builder.endObject();
    }
}
