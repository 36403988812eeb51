/*
 * Writes a filtered selection of a fixed-width vector: the values at positions filter[offset] to
 * filter[offset + len - 1], in that order, become output values 0 to len - 1. The not-null bitmap
 * is rebuilt for that selection and written in the BitPackedVectorBase segment layout. The data
 * bytes are left to a subclass's writeData.
 */
package io.siren.federate.core.io.vector;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;

import org.apache.arrow.memory.ArrowBuf;
import org.apache.arrow.vector.FieldVector;
import org.apache.lucene.util.FixedBitSet;
import org.elasticsearch.common.io.stream.StreamOutput;

import io.siren.federate.core.util.ByteUtils;

@SuppressWarnings("checkstyle:magicnumber")
public abstract class NullBitmapVector extends BitPackedVectorBase {

    private NullBitmapVector() {
    }

    /**
     * The filtered bitmap and its cardinality are built lazily on first use and then kept, so
     * bitSet and filter must stay unchanged until writing ends. Example: filter {5, 2, 9} with
     * bits 2 and 9 set in bitSet gives filtered bits 1 and 2, a count of 2 out of 3, and the
     * partial flag.
     */
    protected abstract static class FilteredNullableWriter<V extends FixedWidthVectorBase & FieldVector> implements FieldWriter {

        /**
         * The number of output values, len, not the vector's own value count.
         */
        private final int valueCount;
        protected final V vector;
        protected final Supplier<FixedBitSet> filteredBits;
        protected final Supplier<Integer> notNullCount;

        public FilteredNullableWriter(final int[] filter, final int offset, final int len, final V vector, final FixedBitSet bitSet) {
            this.valueCount = len;
            this.vector = vector;
            this.filteredBits = Suppliers.memoize(() -> {
                final FixedBitSet filteredBitset = new FixedBitSet(len);
                for (int i = 0; i < len; i++) {
                    if (bitSet.get(filter[offset + i])) {
                        filteredBitset.set(i);
                    }
                }
                return filteredBitset;
            });
            this.notNullCount = Suppliers.memoize(() -> filteredBits.get().cardinality());
        }

        /**
         * The bitmap in field 0 describes len values in filter order, so the data written here
         * must follow the same order for positions to line up.
         */
        protected abstract void writeData(ArrowBuf buffer, final StreamOutput out) throws IOException;

        @Override
        public void writeField(final int field, final boolean isFirst, final StreamOutput out) throws IOException {
            switch (field) {
                case 0:
                    writeNullBitmap(out);
                    break;
                case 1:
                    writeData(vector.getDataBuffer(), out);
                    break;
                default:
                    throw new IllegalArgumentException();
                }
        }

        /**
         * The count written is len, and a mixed selection writes one long per 64 selected values.
         */
        private void writeNullBitmap(final StreamOutput out) throws IOException {
            final int totalValues = valueCount;
            final int notNullValues = notNullCount.get();
            ByteUtils.writeInt(totalValues, out); // Total values count
            if (notNullValues == 0) {
                out.writeByte(FLAG_EMPTY);
            } else if (totalValues == notNullValues) {
                out.writeByte(FLAG_FULL);
            } else {
                out.writeByte(FLAG_PARTIAL);
                final int nWords = FixedBitSet.bits2words(totalValues);
                for (int i = 0; i < nWords; ++i) {
                    ByteUtils.writeLong(filteredBits.get().getBits()[i], out);
                }
            }
        }

        /**
         * 5 bytes when the selection is all null or all set, otherwise 5 + 8 * ceil(len / 64).
         */
        protected int bitmapSize() {
            final int totalValues = valueCount;
            final int notNullValues = notNullCount.get();
            assert totalValues >= notNullValues;
            if (notNullValues == 0 || totalValues == notNullValues) {
                return 5;
            }
            final int nWords = FixedBitSet.bits2words(totalValues);
            // 4byte size header
            // 1byte flag header
            // nWords of 8byte long
            return 5 + nWords * 8;
        }
    }

}
