/*
 * Rebuilds a RecordBatch from one Arrow buffer that holds the columns back to back, each behind a
 * fixed header. The caller supplies the field list and the row count, and the buffer must hold
 * exactly one column per field in that order. Each column is sliced out of the buffer and loaded
 * by a VectorFactory chosen from the header's type id and vector type. The result is returned as a
 * handle to the new batch.
 */
package io.siren.federate.core.action.packet;

import io.siren.federate.core.io.batch.RecordBatch;
import io.siren.federate.core.io.batch.Schema;
import io.siren.federate.core.io.vector.ColumnVector;
import io.siren.federate.core.io.vector.VectorFactory;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.physical.PhysicalField;

import java.util.Arrays;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;

public class RecordBatchLoader {
    /**
     * The header is 1 byte of type id, 4 bytes of VectorType ordinal and 8 bytes of column length,
     * so 1 + 4 + 8 = 13.
     */
    public static final int HEADER_SIZE = 13;
    private RecordBatchLoader() {}

    public static RecordBatch.Handle load(BufferAllocator allocator,
                                              ArrowBuf arrowBuf,
                                              PhysicalField[] fields,
                                              int valueCount) {
        final ColumnVector[] vectors = new ColumnVector[fields.length];
        final Field[] arrowFields = new Field[fields.length];

        int pos = 0;

        // For example, with two columns of 100 and 50 bytes, pos moves from 0 to 113 and then to
        // 176.
        for (int i = 0; i < fields.length; i++) {
            try {
                final byte typeId = arrowBuf.getByte(pos);
                final int vectorTypeOrdinal = arrowBuf.getInt(pos + 1);
                // Skip the 1-byte type id and the 4-byte vector type
                final long columnSizeInBytes = arrowBuf.getLong(pos + 1 + 4);

                // The slice covers only this column's payload, which starts right after its
                // 13-byte header.
                final ArrowBuf columnBuf = arrowBuf.slice(pos + HEADER_SIZE, columnSizeInBytes);
                // The ordinal indexes VectorType.values(), so it relies on writer and reader
                // sharing the same enum order.
                vectors[i] = VectorFactory.forType(typeId, VectorType.values()[vectorTypeOrdinal]).load(fields[i], allocator, columnBuf, valueCount);
                arrowFields[i] = fields[i].toArrowField(typeId);
                // Set the position for the next column, 1 for the typeId, 4 for the vector type, 8 for the column size and the columnSizeInBytes
                pos += HEADER_SIZE + columnSizeInBytes;
            } catch (Exception e) {
                // Close the vectors created so far
                for (int j = 0; j < i; j++) {
                    // Only vectors 0 to i-1 exist here, because vector i failed before it was
                    // assigned; close errors are attached to the original exception.
                    try {
                        vectors[j].close();
                    } catch (Exception ve) {
                        e.addSuppressed(ve);
                    }
                }
                throw e;
            }
        }

        // Every written byte must be used by the columns; if bytes are left over, the loaded
        // vectors are closed before the error is thrown.
        if (arrowBuf.writerIndex() != pos) {
            IOUtils.closeWhileHandlingException(vectors);
            throw new ElasticsearchException(
                    "{} bytes of the arrowbuf was not read",
                arrowBuf.readableBytes() - pos);
        }

        return new RecordBatch(allocator, new Schema(Arrays.asList(arrowFields)), valueCount, vectors).toHandle();
    }
}
