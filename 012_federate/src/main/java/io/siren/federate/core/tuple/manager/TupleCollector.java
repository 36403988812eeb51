/*
 * Receives tuples one LongSequence at a time, reports partition count and size, exposes its
 * schema, and can be flushed, cancelled and closed.
 */
package io.siren.federate.core.tuple.manager;

import io.siren.federate.core.tuple.LongSequence;
import io.siren.federate.core.tuple.TupleSchema;

import java.io.Closeable;
import java.io.IOException;

public interface TupleCollector extends CancelListener, Closeable {

    TupleSchema getTupleSchema();

    int getPartitionCount();

    long getSize();

    void collect(LongSequence tuple) throws IOException;

    void flush();

    @Override
    void close();
}
