/*
 * Defines a closeable columnar block of rows with one value vector per projected field, a row
 * count, a byte size and a path, readable by row index or in order through a cursor.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.io.Closeable;
import java.util.List;

public interface Packet extends Closeable {

    ProjectField[] getFields();

    List<String> getPath();

    int size();

    int sizeInBytes();

    default boolean isEmpty() {
        return size() == 0;
    }

    Tuple batchAt(int index);

    ValueVector getVector(int index);

    Packet.PacketCursor cursor();

    interface PacketCursor {
        boolean hasNext();

        Tuple nextBatch();

        int rowIndex();

    }
}
