/*
 * Request for a datasource sample, adding a row limit and a maximum text size to the id, version
 * and source held by ConnectorRequest. Both values are read from the parsed source with defaults,
 * sent over the wire after the superclass fields, and checked to be positive in validate.
 */
package io.siren.federate.connector.action.datasource.sample;

import io.siren.federate.connector.action.datasource.ConnectorRequest;
import io.siren.federate.connector.util.SettingParser;

import java.io.IOException;
import java.util.Map;

import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.core.Nullable;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.xcontent.XContentType;

public class SampleDatasourceRequest extends ConnectorRequest {
    /**
     * Number of rows to sample; defaults to 10 when the source has no row_limit key.
     */
    private int rowLimit;
    /**
     * Size limit passed to the query service for text values; defaults to 100 when the source has
     * no max_text_size key.
     */
    private int maxTextSize;

    public SampleDatasourceRequest() {}

    public SampleDatasourceRequest(String id, @Nullable Long version, BytesReference source, XContentType xContentType) {
        super(id, version, source, xContentType);
    }

    @Override
    protected void parseSource(Map<String, Object> sourceMap) {
        // Superclass fields are parsed first, then the two sampling limits are read from the same
        // map.
        super.parseSource(sourceMap);
        // A missing key falls back to 10; a present value, of whatever type the map holds, is
        // converted by SettingParser.parseInt.
        rowLimit = SettingParser.parseInt(sourceMap.getOrDefault("row_limit", 10));
        maxTextSize = SettingParser.parseInt(sourceMap.getOrDefault("max_text_size", 100));
    }

    public int getRowLimit() {
        return rowLimit;
    }

    public int getMaxTextSize() {
        return maxTextSize;
    }

    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    @Override
    public void readFrom(StreamInput in) throws IOException {
        super.readFrom(in);
        // Reads must follow writeTo exactly: superclass fields, then rowLimit, then maxTextSize,
        // each as a four-byte int.
        rowLimit = in.readInt();
        maxTextSize = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeInt(rowLimit);
        out.writeInt(maxTextSize);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors are added on top of any the superclass found. For row_limit 0 and max_text_size
        // -5, both errors are reported together.
        ActionRequestValidationException validationException = super.validate();
        // Zero is rejected as well as negatives; values set through the setters are checked here
        // too.
        if (rowLimit <= 0) {
            validationException = ValidateActions.addValidationError("[row_limit] must be greater than zero.", validationException);
        }
        if (maxTextSize <= 0) {
            validationException = ValidateActions.addValidationError("[max_text_size] must be greater than zero.", validationException);
        }
        return validationException;
    }
}
