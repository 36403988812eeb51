/*
 * Reads an Arrow buffer in ColumnBucket's column layout back into vectors, one per requested field
 * and in field order. Each column is a 13-byte header followed by its data. The reader walks the
 * columns by offset, loads each one as a vector over a slice of the buffer, and checks that the
 * walk ends exactly at the buffer's writer index.
 */
package io.siren.federate.core.action.data.transfer;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.rowset.VectorContainer;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorExtensionType;
import io.siren.federate.core.io.vector.VectorType;
import io.siren.federate.core.planner.physical.ProjectField;

import java.util.Arrays;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;

public class PacketVectorReader {


    /*
    SIZE TABLE
    byteType            1 B
    vectorType          4 B
    bufferSize          8 B
    buffer              bufferSize B
    */
    public static final int HEADER_SIZE = 13;

    private PacketVectorReader() {}

    public static VectorContainer.Snapshot read(BufferAllocator allocator, ArrowBuf arrowBuf, ProjectField[] fields, int valueCount) {
        ValueVector[] vectors = new ValueVector[fields.length];
        Field[] arrowFields = new Field[fields.length];
        int pos = 0;
        for (int index = 0; index < fields.length; index++) {
            try {
                byte typeId = arrowBuf.getByte(pos);
                // Header offsets: type id at pos, vector type ordinal at pos + 1, column size at
                // pos + 5, data at pos + 13. Example: a first column of 100 bytes puts the next
                // header at 113.
                int vectorTypeOrdinal = arrowBuf.getInt(pos + 1);
                long columnSizeInBytes = arrowBuf.getLong(pos + 1 + 4);
                ArrowBuf columnBuf = arrowBuf.slice(pos + HEADER_SIZE, columnSizeInBytes);
                vectors[index] = VectorExtensionType.typeFromId(typeId, VectorType.values()[vectorTypeOrdinal]).loadVector(fields[index], allocator, columnBuf, valueCount);
                arrowFields[index] = fields[index].toArrowField(typeId);
                pos += HEADER_SIZE + columnSizeInBytes;
            } catch (Exception e) {
                for (int closeIndex = 0; closeIndex < index; closeIndex++) {
                    try {
                        vectors[closeIndex].close();
                    } catch (Exception ve) {
                        e.addSuppressed(ve);
                    }
                }
                throw e;
            }
        }
        // The fields must cover every written byte; fields for fewer columns than were written
        // leave bytes unread, and the read fails here after the vectors are closed.
        if (arrowBuf.writerIndex() != pos) {
            IOUtils.closeWhileHandlingException(vectors);
            throw new ElasticsearchException("{} bytes of the arrowbuf was not read", arrowBuf.readableBytes() - pos);
        }
        return new VectorContainer(allocator, new Schema(Arrays.asList(arrowFields)), valueCount, vectors).snapshot();
    }
}
