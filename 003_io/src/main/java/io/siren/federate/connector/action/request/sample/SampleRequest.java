/*
 * Holds a sample request. The id, version and query come from QueryRequest, and this class adds a
 * row limit and a maximum text size. Both limits are read from the source map in parseSource with
 * defaults, can be changed through the setters, and travel over the wire right after the parent's
 * fields. validate rejects either limit when it is zero or negative, adding to whatever errors the
 * parent reports.
 */
package io.siren.federate.connector.action.request.sample;

import io.siren.federate.connector.query.request.QueryRequest;
import io.siren.federate.connector.util.PropertyConverter;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentType;

public class SampleRequest extends QueryRequest {

    /**
     * Number of rows to return; parseSource sets 10 when the source has no row_limit key.
     */
    private int rowLimit;
    /**
     * Size cap for text values, sent along with the row limit; parseSource sets 100 when the
     * source has no max_text_size key.
     */
    private int maxTextSize;

    public SampleRequest() {}

    public SampleRequest(String id, @Nullable Long version, BytesReference source, XContentType xContentType) {
        super(id, version, source, xContentType);
    }

    @Override
    protected void parseSource(Map<String, Object> sourceMap) {
        super.parseSource(sourceMap);

        // The parent parses its own fields first, and the two limits are then read from the same
        // map; for example {"row_limit": 5} gives rowLimit 5 and maxTextSize 100.
        this.rowLimit = PropertyConverter.asInt(sourceMap.getOrDefault("row_limit", 10));
        this.maxTextSize = PropertyConverter.asInt(sourceMap.getOrDefault("max_text_size", 100));
    }

    public int getRowLimit() {
        return this.rowLimit;
    }

    public int getMaxTextSize() {
        return this.maxTextSize;
    }

    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    /**
     * Reads the two ints right after the parent's fields, in the order writeTo writes them;
     * changing one side without the other misaligns the stream for every field that follows.
     */
    public SampleRequest(StreamInput in) throws IOException {
        super(in);
        this.rowLimit = in.readInt();
        this.maxTextSize = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeInt(this.rowLimit);
        out.writeInt(this.maxTextSize);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException validationException = super.validate();
        // Each failed check is added to the exception returned by super.validate(), so row_limit 0
        // with max_text_size -1 gives one exception with two messages; the result stays null only
        // if the parent found nothing and both limits are positive.
        if (this.rowLimit <= 0) {
            validationException = ValidateActions.addValidationError("[row_limit] must be greater than zero.", validationException);
        }
        if (this.maxTextSize <= 0) {
            validationException = ValidateActions.addValidationError("[max_text_size] must be greater than zero.", validationException);
        }
        return validationException;
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof SampleRequest)) {
            return false;
        }
        final SampleRequest o = (SampleRequest) other;
        // Equality and hashCode use the same five values: id, version, query and both limits; no
        // other state of the request is compared.
        return Objects.equals(this.getId(), o.getId()) &&
                Objects.equals(this.getMaxTextSize(), o.getMaxTextSize()) &&
                Objects.equals(this.getRowLimit(), o.getRowLimit()) &&
                Objects.equals(this.getQuery(), o.getQuery()) &&
                Objects.equals(this.getVersion(), o.getVersion());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.getId(), this.getVersion(), this.getMaxTextSize(), this.getRowLimit(), this.getQuery());
    }
}
