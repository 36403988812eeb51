/*
 * Holds the part of a standard field capabilities request that the connector needs for virtual
 * indices, and carries it between nodes. of() takes the index names, field patterns and indices
 * options from a FieldCapabilitiesRequest. The stream constructor and writeTo keep these three
 * values in the same order.
 */
package io.siren.federate.connector.action.index.mappings;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.ValidateActions;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * The field capabilities of virtual indices: the index names, the field patterns and the indices
 * options of a field capabilities request.
 */
public class FieldCapabilitiesRequest2 extends ActionRequest {

    private final String[] indices;
    private final String[] fields;
    private final IndicesOptions indicesOptions;

    /**
     * The arrays are kept as given, without a copy, so the caller should not change them
     * afterwards.
     */
    public FieldCapabilitiesRequest2(final String[] indices, final String[] fields, final IndicesOptions indicesOptions) {
        this.indices = indices;
        this.fields = fields;
        this.indicesOptions = indicesOptions;
    }

    public FieldCapabilitiesRequest2(final StreamInput in) throws IOException {
        super(in);
        this.indices = in.readStringArray();
        this.fields = in.readStringArray();
        this.indicesOptions = IndicesOptions.readIndicesOptions(in);
    }

    public static FieldCapabilitiesRequest2 of(final FieldCapabilitiesRequest request) throws IOException {
        return new FieldCapabilitiesRequest2(request.indices(), request.fields(), request.indicesOptions());
    }

    public List<String> getIndices() {
        // Returns a fixed-size view backed by the array: a set writes through to the array, while
        // add or remove throws.
        return Arrays.asList(indices);
    }

    public String[] getFields() {
        return fields;
    }

    public IndicesOptions indicesOptions() {
        return indicesOptions;
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(indices);
        out.writeStringArray(fields);
        // This must stay the last write, because the stream constructor reads the options after
        // the two arrays.
        indicesOptions.writeIndicesOptions(out);
    }

    /**
     * The virtual index service answers for one index.
     */
    @Override
    public ActionRequestValidationException validate() {
        // Only the index names are checked here; an empty fields array passes.
        if (indices == null || indices.length == 0) {
            return ValidateActions.addValidationError("no index specified", null);
        }
        return null;
    }
}
