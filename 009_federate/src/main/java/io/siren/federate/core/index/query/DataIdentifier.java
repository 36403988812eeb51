/*
 * Identifies a block of staged join input by a uid plus a flag that marks the data as truncated.
 * It moves that pair across the transport stream in binary form and to and from XContent. The uid
 * serves as namespace, identifier and printed form alike, while equality and hashing also take the
 * truncation flag into account. The stream constructor and writeTo must keep the same field order.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.Objects;

import org.elasticsearch.xcontent.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.ToXContentObject;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

import io.siren.federate.core.io.cache.DataId;

public class DataIdentifier implements DataId, ToXContentObject {

    private final String uid;
    private final boolean isDataTruncated;

    /**
     * Returned by getWriteableName and used as the prefix of every parse error message.
     */
    public static final String DATA_ID = "data_id";
    public static final ParseField UID = new ParseField("uid");
    public static final ParseField IS_DATA_TRUNCATED = new ParseField("is_data_truncated");

    public DataIdentifier(final StreamInput in) throws IOException {
        // Reads the uid and then the flag, in the order writeTo writes them; reordering either
        // side would misread the stream.
        this.uid = in.readString();
        this.isDataTruncated = in.readBoolean();
    }

    public DataIdentifier(final String uid, final boolean isDataTruncated) {
        this.uid = uid;
        this.isDataTruncated = isDataTruncated;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String getNamespace() {
        // Namespace and identifier are both the uid, so two ids with the same uid but different
        // flags share both while still being unequal.
        return uid;
    }

    @Override
    public String getIdentifier() {
        return uid;
    }

    @Override
    public String getWriteableName() {
        return DATA_ID;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(uid);
        out.writeBoolean(isDataTruncated);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final Params params) throws IOException {
        builder.startObject();
        builder.field(UID.getPreferredName(), uid);
        builder.field(IS_DATA_TRUNCATED.getPreferredName(), isDataTruncated);
        builder.endObject();
        return builder;
    }

    /**
     * Creates a new {@link DataIdentifier} from the object the parser is at, in
     * {@link org.elasticsearch.xcontent.XContent} format.
     *
     * @param parser the parser to read the object from
     * @throws IOException           thrown when reading from the parser fails
     * @throws ParsingException      thrown when unknown field or a non-value token is encountered
     */
    public static DataIdentifier parse(final XContentParser parser) throws IOException {

        // Missing fields keep these defaults: for example {"uid":"a"} gives an untruncated id for
        // a, and an empty object gives a null uid.
        String uid = null;
        boolean isDataTruncated = false;

        String currentFieldName = null;
        XContentParser.Token token;

        // The loop reads tokens until END_OBJECT, so the parser must be on this object's
        // START_OBJECT when called; afterwards it rests on that END_OBJECT and the caller's loop
        // can continue with the next field.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else {
                if (token.isValue()) {
                    if (UID.match(currentFieldName, parser.getDeprecationHandler())) {
                        uid = parser.text();
                    } else if (IS_DATA_TRUNCATED.match(currentFieldName, parser.getDeprecationHandler())) {
                        isDataTruncated = parser.booleanValue();
                    } else {
                        throw new ParsingException(parser.getTokenLocation(), "[" + DATA_ID + "] object doesn't" +
                                " support [" + currentFieldName + "]");
                    }
                } else {
                    // Nested objects or arrays are rejected, even under a known field name.
                    throw new ParsingException(parser.getTokenLocation(), "[" + DATA_ID + "] object doesn't" +
                            " support [" + currentFieldName + "]");
                }
            }
        }

        return new DataIdentifier(uid, isDataTruncated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, isDataTruncated);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null || !(other instanceof DataIdentifier))
            return false;
        final DataIdentifier that = (DataIdentifier) other;
        return Objects.equals(this.isDataTruncated, that.isDataTruncated) &&
                Objects.equals(this.uid, that.uid);
    }

    @Override
    public String toString() {
        // Prints only the uid, so truncated and untruncated ids look alike in the numeric query's
        // description.
        return uid;
    }
}
