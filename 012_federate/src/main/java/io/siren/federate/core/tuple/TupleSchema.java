/*
 * Describes a tuple layout as an ordered array of column metadata and serializes it as a payload:
 * writeTo emits a vint count followed by each column, readFrom replaces the array by parsing the
 * same layout, and getBuffer runs writeTo into a fresh in-memory buffer. Columns can be looked up
 * by name or summed into a total byte width.
 */
package io.siren.federate.core.tuple;

import io.siren.federate.core.data.DataPayload;
import io.siren.federate.core.memory.ByteRefBuffer;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.schema.convert.VectorMetadata;

import java.io.IOException;
import java.util.Arrays;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class TupleSchema extends DataPayload {

    private VectorMetadata[] vectorMetadatas;

    public TupleSchema() {
        vectorMetadatas = new VectorMetadata[0];
    }

    /**
     * Slots start null and must each be set before writeTo, indexOf or totalLength, which
     * dereference every entry.
     */
    public TupleSchema(int size) {
        vectorMetadatas = new VectorMetadata[size];
    }

    /**
     * Every named column is typed LONG; e.g. ("a", "b") gives two LONG columns at indexes 0 and 1.
     */
    public TupleSchema(String... columnNames) {
        this(columnNames.length);

        for (int i = 0; i < columnNames.length; i++) {
            set(i, new VectorMetadata(columnNames[i], VectorMetadata.VectorDataType.LONG));
        }
    }

    public TupleSchema(VectorMetadata... vectorMetadatas) {
        this(vectorMetadatas.length);

        for (int i = 0; i < vectorMetadatas.length; i++) {
            set(i, vectorMetadatas[i]);
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(vectorMetadatas);
    }

    public int size() {
        return vectorMetadatas.length;
    }

    public void set(int index, VectorMetadata vectorMetadata) {
        vectorMetadatas[index] = vectorMetadata;
    }

    public VectorMetadata get(int index) {
        return vectorMetadatas[index];
    }

    /**
     * Returns the live array, so writes through it change this schema.
     */
    public VectorMetadata[] getVectorMetadatas() {
        return vectorMetadatas;
    }

    /**
     * The previous array is discarded, so any schema object can serve as the read target.
     */
    public void readFrom(StreamInput in) throws IOException {
        int length = in.readVInt();
        vectorMetadatas = new VectorMetadata[length];

        for (int i = 0; i < length; i++) {
            VectorMetadata vectorMetadata = new VectorMetadata();
            vectorMetadata.readFrom(in);
            vectorMetadatas[i] = vectorMetadata;
        }
    }

    public void writeTo(StreamOutput out) throws IOException {
        out.writeVInt(vectorMetadatas.length);

        for (VectorMetadata v : vectorMetadatas) {
            v.writeTo(out);
        }
    }

    @Override
    public ByteView getBuffer() {
        try {
            BytesStreamOutput streamOutput = new BytesStreamOutput();
            writeTo(streamOutput);
            return new ByteRefBuffer(streamOutput.bytes().toBytesRef());
        } catch (IOException e) {
            // The IOException is rethrown unchecked so getBuffer needs no throws clause.
            throw new ElasticsearchException("should not happen", e);
        }
    }


    /**
     * Linear scan returning the first column whose name matches exactly, or -1 when none does.
     */
    public int indexOf(String label) {
        for (int i = 0; i < vectorMetadatas.length; i++) {
            if (vectorMetadatas[i].name.equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sum of the fields' byte widths, not the number of fields.
     */
    public int totalLength() {
        // e.g. columns with byte widths 8 and 4 give 12, where the field count would be 2.
        int length = 0;
        for (VectorMetadata c : vectorMetadatas) {
            length += c.getByteWidth();
        }
        return length;
    }
}
