package io.siren.federate.core.tuple;

import io.siren.federate.core.data.vector.VectorCodec;

/**
 * One codec per column position; the given array is kept as is, not copied.
 */
public class ColumnCodecs {
    private final VectorCodec[] codecs;

    public ColumnCodecs(VectorCodec... vectorCodecs) {
        codecs = vectorCodecs;
    }

    public VectorCodec getCodec(int index) {
        return codecs[index];
    }
}
