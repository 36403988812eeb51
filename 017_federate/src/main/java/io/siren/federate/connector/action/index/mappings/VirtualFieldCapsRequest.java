/*
 * Carries the field names, index names and merge flag of a field capabilities request, plus the
 * index names again as a resolved list. fromFieldCapabilities builds one by writing a
 * FieldCapabilitiesRequest to bytes and reading those bytes back in the order the code expects
 * that request to use, keeping some values and skipping the rest. The stream constructor and
 * writeTo share their own shorter layout: header, field names, index names, merge. The stream
 * constructor, fromFieldCapabilities and indices(...) each refresh resolvedIndices whenever they
 * set the index names.
 */
package io.siren.federate.connector.action.index.mappings;

import io.siren.federate.connector.index.IndexNameUtils;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.TransportVersions;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionRequestValidationException;
import org.elasticsearch.action.IndicesRequest;
import org.elasticsearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

@Deprecated(since = "30.0")
public class VirtualFieldCapsRequest extends ActionRequest implements IndicesRequest.Replaceable {

    /**
     * Fixed at strict expand-open in the initializer; indices(...) does not change it and writeTo
     * does not send it, so a deserialized copy gets the same default.
     */
    private final IndicesOptions options;
    private String[] indexNames;
    private String[] fieldNames;
    private boolean merge;
    /**
     * Stays null after the no-arg constructor until indices(...) or fromFieldCapabilities sets the
     * index names.
     */
    private List<String> resolvedIndices;

    /*
     * Reads the common ActionRequest header of a serialized request
     */
    static class LegacyRequest extends ActionRequest {

        /**
         * Reading the ActionRequest header leaves the stream at the first field after it.
         */
        public LegacyRequest(final StreamInput in) throws IOException {
            super(in);
        }

        @Override
        public ActionRequestValidationException validate() {
            return null;
        }

    }
    
    {
        // The initializer runs before either constructor body, so both start from empty arrays and
        // merge false; the stream constructor then overwrites all three.
        options = IndicesOptions.strictExpandOpen();
        indexNames = new String[0];
        fieldNames = new String[0];
        merge = false;
    }

    VirtualFieldCapsRequest() {

    }

    /**
     * Reads in exactly the order writeTo writes: field names, index names, merge.
     */
    VirtualFieldCapsRequest(final StreamInput in) throws IOException {
        super(in);
        this.fieldNames = in.readStringArray();
        this.indexNames = in.readStringArray();
        this.merge = in.readBoolean();
        this.resolvedIndices = IndexNameUtils.toList(indexNames);
    }

    public static VirtualFieldCapsRequest fromFieldCapabilities(final FieldCapabilitiesRequest original) throws IOException {
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            original.writeTo(out);
            out.flush();
            try (StreamInput in = out.bytes().streamInput()) {
                final VirtualFieldCapsRequest virtualRequest = new VirtualFieldCapsRequest();
                // The instance is thrown away; it is built only to consume the header bytes.
                new LegacyRequest(in);
                virtualRequest.fieldNames = in.readStringArray();
                virtualRequest.indexNames = in.readStringArray();
                // The serialized options are read only to move past them; this request keeps its
                // own fixed options.
                IndicesOptions.readIndicesOptions(in);
                virtualRequest.merge = in.readBoolean();
                // The includeUnmapped flag is present only when the stream's transport version is
                // on or after the constant checked here, and it must still be consumed.
                if (in.getTransportVersion().onOrAfter(TransportVersions.V_7_2_0)) {
                    in.readBoolean(); // includeUnmapped
                }
                virtualRequest.resolvedIndices = IndexNameUtils.toList(virtualRequest.indexNames);
                return virtualRequest;
            }
        }
    }

    @Override
    public IndicesOptions indicesOptions() {
        return options;
    }

    public List<String> getResolvedIndices() {
        return resolvedIndices;
    }

    @Override
    public String[] indices() {
        return indexNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public boolean isMerge() {
        return merge;
    }

    /**
     * Resolves the new names at once so that getResolvedIndices stays in step with indices().
     */
    @Override
    public IndicesRequest indices(final String... indices) {
        this.indexNames = indices;
        this.resolvedIndices = IndexNameUtils.toList(indexNames);
        return this;
    }

    /**
     * The list of field names to retrieve
     */
    public VirtualFieldCapsRequest setFieldNames(final String... fields) {
        this.fieldNames = fields;
        return this;
    }

    /**
     * Sets the flag whether to merge the field info to one common field.
     */
    public VirtualFieldCapsRequest setMerge(boolean merge) {
        this.merge = merge;
        return this;
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }

    /**
     * resolvedIndices is not written; the receiving stream constructor rebuilds it from the index
     * names.
     */
    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringArray(fieldNames);
        out.writeStringArray(indexNames);
        out.writeBoolean(merge);
    }

}
