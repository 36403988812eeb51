package io.siren.federate.core.vector.write;

import io.siren.federate.core.memory.ByteView;
import java.io.IOException;

/**
 * A column being written: values go in one by one, columns of the same kind can be merged, and the
 * result is read out as a byte view.
 */
public interface BufferColumn<T extends BufferColumn<T>> {
    void writeValue(long value) throws IOException;

    void merge(T vector);

    ByteView toByteBuf() throws IOException;

    void release();
}
