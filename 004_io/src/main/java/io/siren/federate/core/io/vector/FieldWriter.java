package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Serializes the values of one vector, field by field: a vector writes one field per buffer, e.g.
 * the null bitmap then the data.
 */
public interface FieldWriter {

    /**
     * The number of bytes all the fields of this writer take once written.
     */
    long getSizeInBytes(boolean isFirst);

    void writeField(int field, boolean isFirst, StreamOutput out) throws IOException;
}
