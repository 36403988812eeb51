/*
 * Wraps a fixed set of value vectors, one per projected field, as a packet whose rows are read at
 * random through batchAt or in order through a cursor. Both fill a reusable tuple in place, so a
 * returned tuple is only valid until the next read from the same source. Closing the packet closes
 * its vectors.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.tuple.Tuples;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.core.IOUtils;

public class VectorPacket implements Packet {
    private final ProjectField[] fields;
    private final int size;
    private final ValueVector[] vectors;
    private final List<String> path;
    private Tuple batch;

    public VectorPacket(List<String> path, ProjectField[] fields, int size, ValueVector[] vectors) {
        this.path = Objects.requireNonNull(path);
        this.fields = Objects.requireNonNull(fields);
        this.vectors = Objects.requireNonNull(vectors);
        this.size = size;
    }

    @Override
    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public int sizeInBytes() {
        // Byte size is the sum of each vector's serialized size, recomputed on every call.
        return Arrays.stream(vectors)
                .mapToInt(ValueVector::serializedSize).sum();
    }

    @Override
    public ValueVector getVector(int index) {
        return vectors[index];
    }

    @Override
    public Tuple batchAt(int index) {
        // The tuple is created once and reused for every row
        if (batch == null) {
            batch = Tuples.createFromVectors(vectors);
        }
        // Loops over fields, so there must be at least one vector per field; each holder is
        // overwritten with that vector's value at the given row.
        for (int i = 0; i < fields.length; i++) {
            vectors[i].getValue(index, batch.getHolder(i));
        }
        return batch;
    }

    @Override
    public PacketCursor cursor() {
        return new VectorPacketCursor();
    }

    @Override
    public void close() {
        try {
            IOUtils.close(vectors);
        } catch (IOException e) {
            throw new ElasticsearchException(e);
        }
    }

    /**
     * Each cursor owns its own reader and tuple, separate from the batchAt tuple, so a cursor and
     * batchAt do not overwrite each other's rows.
     */
    private class VectorPacketCursor implements Packet.PacketCursor {
        private final ValueVector.ColumnReader reader;
        private final Tuple batch;

        VectorPacketCursor() {
            // Progress is driven by the first vector's reader alone, so the first vector decides
            // how many rows the cursor yields.
            this.reader = vectors[0].iterator();
            this.batch = Tuples.createFromVectors(vectors);
        }

        @Override
        public boolean hasNext() {
            return reader.hasNext();
        }

        @Override
        public Tuple nextBatch() {
            // The first vector is read through the reader, the others by row index
            final int index = rowIndex();
            // A binary first column is read as a variable-width holder, any other type as an
            // unsigned byte holder; the row index used for the other columns is taken before this
            // read.
            batch.writeHolder(0, vectors[0].getVectorType() == VectorType.BINARY ? reader.nextVarBinaryHolder() : reader.nextUInt8Holder());
            for (int i = 1; i < vectors.length; i++) {
                vectors[i].getValue(index, batch.getHolder(i));
            }
            return batch;
        }

        @Override
        public int rowIndex() {
            return reader.getPosition();
        }
    }
}
