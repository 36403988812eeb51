/*
 * Asks for a preview of a query's results, adding a row limit and a maximum text size to the base
 * query request. The two values come from the body keys "row_limit" and "max_text_size" in
 * parseSource, from the setters, or from the stream. On the stream they follow the base fields as
 * two ints. validate then requires both values to be positive.
 */
package io.siren.federate.connector.action.sample;

import io.siren.federate.connector.a.b.QueryRequest;
import io.siren.federate.connector.jdbc2.ValueCasts;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentType;

public class SampleIngestionRequest extends QueryRequest {
    /**
     * Both fields start at 0 with the no-argument constructor, so validate rejects such a request
     * until parseSource or the setters give them positive values.
     */
    private int rowLimit;
    private int maxTextSize;

    public SampleIngestionRequest() {

    }

    public SampleIngestionRequest(final String id, final BytesReference content, final XContentType xContentType) {
        super(id, content, xContentType);
    }

    public SampleIngestionRequest(final StreamInput input) throws IOException {
        super(input);
        rowLimit = input.readInt();
        maxTextSize = input.readInt();
    }

    @Override
    protected void parseSource(final Map<String, Object> source) {
        super.parseSource(source);

        // Missing keys fall back to 10 rows and a text size of 100; e.g. a body with only
        // "row_limit": 5 gives rowLimit 5 and maxTextSize 100.
        rowLimit = ValueCasts.asInteger(
                source.getOrDefault("row_limit", 10));
        maxTextSize = ValueCasts.asInteger(
                source.getOrDefault("max_text_size", 100));
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public int getMaxTextSize() {
        return maxTextSize;
    }

    public void setRowLimit(final int count) {
        this.rowLimit = count;
    }

    public void setMaxTextSize(final int max) {
        this.maxTextSize = max;
    }

    @Override
    public void writeTo(final StreamOutput output) throws IOException {
        super.writeTo(output);
        // The order must mirror the stream constructor: row limit first, then text size.
        output.writeInt(rowLimit);
        output.writeInt(maxTextSize);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException err = super.validate();
        // Zero and negative values are both rejected, and both checks always run, so a request
        // with both values at 0 reports two errors.
        if (rowLimit <= 0) {
            err = ValidateActions.addValidationError("[row_limit] must be greater than zero.", err);
        }
        if (maxTextSize <= 0) {
            err = ValidateActions.addValidationError("[max_text_size] must be greater than zero.", err);
        }
        return err;
    }

    @Override
    public final boolean equals(final Object o) {
        if (!(o instanceof SampleIngestionRequest)) {
            return false;
        }

        final SampleIngestionRequest other = (SampleIngestionRequest) o;
        // Equality and the hash use the id, both limits and the query text, and no other inherited
        // field.
        return Objects.equals(getId(), other.getId()) &&
                Objects.equals(getMaxTextSize(), other.getMaxTextSize()) &&
                Objects.equals(getRowLimit(), other.getRowLimit()) &&
                Objects.equals(getQuery(), other.getQuery());
    }

    @Override
    public final int hashCode() {
        return Objects.hash(getId(), getMaxTextSize(),
                getRowLimit(), getQuery());
    }
}
