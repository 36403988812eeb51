package io.siren.federate.core.io.vector;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * Writes the buffers (fields) of a vector, or of a selection of its values, to a stream.
 */
public interface VectorSerializer {

    /**
     * @param isFirst whether the vector is the first one written in its packet
     * @return the number of bytes {@link #writeField} writes
     */
    int serializedSize(boolean isFirst);

    void writeField(int field, boolean isFirst, StreamOutput out) throws IOException;
}
