/*
 * Exposes only the container rows listed in a selection list of row positions, so the row count is
 * that list's size, not the container's record count. Serializers are built once, lazily, each
 * given the selection list, and getValueCount and writeValue delegate to them by vector index.
 * sliceTransfer moves the vectors to another allocator and gives the new row set the same
 * selection list instance. toString walks the selection list to print the chosen values of each
 * column.
 */
package io.siren.federate.core.io.rowset;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.elasticsearch.common.io.stream.StreamOutput;

public class IndirectRowSet extends AbstractRowSet {
    private VectorSerializer[] cachedVectors;
    /**
     * Row positions into the container's vectors, in output order; held by reference, so changes
     * made through getSelectionVector reach this row set.
     */
    private final IntArrayList selectionVector;

    public IndirectRowSet(VectorContainer container, IntArrayList selectionVector) {
        super(container);
        this.selectionVector = selectionVector;
    }

    @Override
    public int getRowCount() {
        // For example, a container of 10 records with selection [2, 5, 7] reports 3 rows.
        return selectionVector.size();
    }

    private VectorSerializer[] loadVectors() {
        if (cachedVectors == null) {
            // Every serializer gets the same selection list, so all columns are read at the same
            // row positions.
            cachedVectors = container.vectors.stream().map(vector -> vector.serializer(selectionVector)).toArray(VectorSerializer[]::new);
        }
        return cachedVectors;
    }

    @Override
    public int getValueCount(int vectorIndex, boolean isFirst) {
        return loadVectors()[vectorIndex].getValueCount(isFirst);
    }

    @Override
    public void writeValue(int vectorIndex, int valueIndex, boolean isFirst, StreamOutput out) throws IOException {
        loadVectors()[vectorIndex].writeValue(valueIndex, isFirst, out);
    }

    @Override
    public RowSet sliceTransfer(BufferAllocator allocator) {
        // The selection list is reused as is; the copied container keeps this one's schema and
        // record count.
        return new IndirectRowSet(VectorContainer.copyWithAllocator(container, allocator), selectionVector);
    }

    @VisibleForTesting
    public IntArrayList getSelectionVector() {
        return selectionVector;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("IndirectRowSet: ").append(container.getSchema().getFields()).append("\n");
        for (int i = 0; i < container.vectors.size(); i++) {
            String name = container.getSchema().getFields().get(i).getName();
            ValueVector vector = container.vectors.get(i);
            sb.append(String.format("\t%s: ", name));

            // Binary columns print as UTF-8 text; every other data type is read through getLong
            // into an unsigned 8-byte holder.
            switch (vector.getDataType()) {
                case BINARY:
                    NullableVarBinaryHolder bHolder = new NullableVarBinaryHolder();
                    // The holder is reused across rows; its isSet flag tells a null row apart from
                    // a set one.
                    for (IntCursor c : selectionVector) {
                        vector.getBinary(c.value, bHolder);
                        if (bHolder.isSet == 1) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            try {
                                // Copies bytes start through end minus one from the holder's
                                // buffer; for example, start 4 and end 9 copy 5 bytes.
                                bHolder.buffer.getBytes(bHolder.start, out, bHolder.end - bHolder.start);
                            } catch (IOException e) {
                                // writing to an in-memory stream
                            }
                            sb.append(out.toString(StandardCharsets.UTF_8)).append(", ");

                        } else {
                            sb.append("NULL, ");
                        }
                    }

                    break;
                default:
                    // The value field of this holder is what gets appended for each set row.
                    NullableUInt8Holder nHolder = new NullableUInt8Holder();
                    for (IntCursor c : selectionVector) {
                        vector.getLong(c.value, nHolder);
                        if (nHolder.isSet == 1) {
                            sb.append(nHolder.value).append(", ");
                        } else {
                            sb.append("NULL, ");
                        }
                    }
                    break;
            }

            sb.append("\n");
        }

        return sb.toString();
    }
}
