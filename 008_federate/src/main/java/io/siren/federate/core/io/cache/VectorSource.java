package io.siren.federate.core.io.cache;

import java.io.IOException;

import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A source of column vectors that are written out field by field, e.g. into a data packet.
 */
public interface VectorSource {

    /**
     * The number of bytes the fields of the given vector take once written.
     */
    long getVectorSize(int vector, boolean isFirst);

    void writeVector(int vector, int field, boolean isFirst, StreamOutput out) throws IOException;
}
