/*
 * Holds one column encoding per column index; the given array is kept as is, not copied.
 */
package io.siren.federate.core.tuple;

import io.siren.federate.core.vector.read.ColumnEncoding;

public class ColumnCodecs {
    private final ColumnEncoding[] codecs;

    public ColumnCodecs(ColumnEncoding... vectorCodecs) {
        codecs = vectorCodecs;
    }

    public ColumnEncoding getCodec(int index) {
        return codecs[index];
    }
}
