package io.siren.federate.core.io.vector;

import com.carrotsearch.hppc.IntArrayList;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.io.c.read.UInt4Reader;
import io.siren.federate.core.io.c.read.UInt8Reader;
import io.siren.federate.core.util.LittleEndian;

/**
 * Writers of a selection (filter) of the values of a vector. For nullable vectors, in the layout
 * that {@link BitSetCodec.BitSetDecoder} reads: the validity bitmap of the selected values (field
 * 0), then their data (field 1).
 */
public final class FilterWriters {

    private FilterWriters() {
    }

    /**
     * Writes the 4-byte values at the indices of the filter, in filter order, little-endian as in
     * an Arrow data buffer.
     */
    public static void writeFiltered(final UInt4Reader reader, final IntArrayList filter, final StreamOutput out) throws IOException {
        for (int i = 0; i < filter.size(); i++) {
            LittleEndian.writeInt(reader.getInt(filter.get(i)), out);
        }
    }

    /**
     * Writes the 8-byte values at the indices of the filter, in filter order, little-endian as in
     * an Arrow data buffer.
     */
    public static void writeFiltered(final UInt8Reader reader, final IntArrayList filter, final StreamOutput out) throws IOException {
        for (int i = 0; i < filter.size(); i++) {
            LittleEndian.writeLong(reader.getLong(filter.get(i)), out);
        }
    }

    protected abstract static class FilteredVectorWriter<V extends FixedWidthVectorBase & FieldVector> implements VectorSerializer {
        protected final V vector;
        private final FixedBitSet filteredBits;
        private final int notNullCount;

        /**
         * @param filter the indices of the selected values, in order
         * @param bits the validity bits of the vector: bit i is set when value i is not null
         */
        public FilteredVectorWriter(final IntArrayList filter, final V vector, final FixedBitSet bits) {
            this.vector = vector;
            // Bit i is set when the i-th selected value is not null.
            this.filteredBits = new FixedBitSet(filter.size());
            for (int i = 0; i < filter.size(); i++) {
                if (bits.get(filter.get(i))) {
                    filteredBits.set(i);
                }
            }
            this.notNullCount = filteredBits.cardinality();
        }

        /**
         * The size of the validity bitmap written as field 0: the header alone when all or none of
         * the selected values are set, otherwise the header and one long per 64 values.
         */
        protected int headerSize() {
            final int totalValues = filteredBits.length();
            if (notNullCount == 0 || notNullCount == totalValues) {
                return BitSetCodec.HEADER_BYTES;
            }
            return BitSetCodec.HEADER_BYTES + FixedBitSet.bits2words(totalValues) * Long.BYTES;
        }

        /**
         * Writes the selected values of the data buffer.
         */
        protected abstract void writeData(ArrowBuf dataBuffer, StreamOutput out) throws IOException;

        @Override
        public void writeField(final int field, final boolean isFirst, final StreamOutput out) throws IOException {
            switch (field) {
            case 0:
                writeHeader(out);
                break;
            case 1:
                writeData(vector.getDataBuffer(), out);
                break;
            default:
                throw new IllegalArgumentException();
            }
        }

        private void writeHeader(final StreamOutput out) throws IOException {
            final int totalValues = filteredBits.length();
            LittleEndian.writeInt(totalValues, out);
            if (notNullCount == 0) {
                out.writeByte(BitSetCodec.FLAG_NONE_SET);
            } else if (notNullCount == totalValues) {
                out.writeByte(BitSetCodec.FLAG_ALL_SET);
            } else {
                out.writeByte(BitSetCodec.FLAG_MIXED);
                final int nWords = FixedBitSet.bits2words(totalValues);
                for (int i = 0; i < nWords; i++) {
                    LittleEndian.writeLong(filteredBits.getBits()[i], out);
                }
            }
        }
    }
}
