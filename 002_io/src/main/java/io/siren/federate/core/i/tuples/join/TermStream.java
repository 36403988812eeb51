/*
 * Gives a per-segment cursor over one field's values in a single document, returning each value as
 * a long. create picks the implementation: numeric fields read sorted numeric doc values, other
 * fields read binary values and hash each one, and null field data yields a stream with no values.
 * Callers seekDoc to a document, read while hasNext is true, then reset to read the same values
 * again. position and count are the shared cursor state that hasNext compares.
 */
package io.siren.federate.core.i.tuples.join;

import io.siren.federate.core.hash.Murmur3Hash;

import java.io.IOException;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;

abstract class TermStream extends LeafScan {

    /**
     * Values read so far in the current document, and the number of values that document holds.
     */
    protected int position;
    protected int count;

    public static TermStream create(final LeafReaderContext leafReaderContext, final IndexFieldData indexFieldData) {
        // Null field data, as for an unmapped field, gives a stream that never reports a value.
        if (indexFieldData == null) {
            return new EmptyTermStream(leafReaderContext);
        }

        if (indexFieldData instanceof IndexNumericFieldData) {
            final IndexNumericFieldData numFieldData = (IndexNumericFieldData) indexFieldData;
            return new NumericTermStream(leafReaderContext, numFieldData);
        }

        return new BytesTermStream(leafReaderContext, indexFieldData);
    }

    protected TermStream(final LeafReaderContext reader) {
        super(reader);
    }

    public boolean hasNext() {
        return this.position < this.count;
    }

    public abstract long nextValue();

    public abstract void reset();

    private static class NumericTermStream extends TermStream {
        private final SortedNumericDocValues docValues;
        private int doc;

        protected NumericTermStream(final LeafReaderContext leafReaderContext, final IndexNumericFieldData fieldData) {
            super(leafReaderContext);

            try {
                this.docValues = DocValues.getSortedNumeric(leafReaderContext.reader(), fieldData.getFieldName());
            } catch (final IOException e) {
                throw new IllegalStateException("Cannot load doc values", e);
            }
        }

        @Override
        protected void seekDoc(final int atomicDocId) {
            this.doc = atomicDocId;
            // Both are cleared first, so a document with no value in this field leaves hasNext
            // false.
            this.position = 0;
            this.count = 0;

            try {
                // count is set only when the document has values; for example, a document holding
                // 3 and 7 gives count 2, and hasNext is true for positions 0 and 1.
                if (this.docValues.advanceExact(atomicDocId)) {
                    this.count = this.docValues.docValueCount();
                }
            } catch (final IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public long nextValue() {
            try {
                // position advances with every read so that hasNext stays in step with the values
                // consumed.
                this.position++;
                return this.docValues.nextValue();
            } catch (final IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public void reset() {
            // Reading consumes the document's values, so reset seeks the same document again to
            // restart from its first value.
            this.position = 0;

            try {
                this.docValues.advanceExact(this.doc);
            } catch (final IOException e) {
                throw new ElasticsearchException(e);
            }
        }
    }

    private static class BytesTermStream extends TermStream {
        private final IndexFieldData fieldData;
        private final SortedBinaryDocValues bytesValues;
        private int doc;

        protected BytesTermStream(final LeafReaderContext leafReaderContext, final IndexFieldData fieldData) {
            super(leafReaderContext);

            this.fieldData = fieldData;
            this.bytesValues = fieldData.load(leafReaderContext).getBytesValues();
        }

        @Override
        protected void seekDoc(final int atomicDocId) {
            this.doc = atomicDocId;
            this.position = 0;
            this.count = 0;

            try {
                if (this.bytesValues.advanceExact(atomicDocId)) {
                    this.count = this.bytesValues.docValueCount();
                }
            } catch (final IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public long nextValue() {
            try {
                this.position++;
                final BytesRef term = this.bytesValues.nextValue();

                // A term of any length becomes one long via a Murmur3 hash with seed 0, so equal
                // terms give equal values and text fields fit the long-valued tuple.
                return Murmur3Hash.hash128(term.bytes, term.offset, term.length, 0L);
            } catch (final IOException e) {
                throw new ElasticsearchException(e);
            }
        }

        @Override
        public void reset() {
            this.position = 0;

            try {
                this.bytesValues.advanceExact(this.doc);
            } catch (final IOException e) {
                throw new ElasticsearchException(e);
            }
        }
    }

    private static class EmptyTermStream extends TermStream {
        protected EmptyTermStream(final LeafReaderContext leafReaderContext) {
            super(leafReaderContext);
        }

        @Override
        protected void seekDoc(final int atomicDocId) {
        }

        @Override
        public boolean hasNext() {
            // Always false, so CartesianProduct.advance marks every document exhausted when any
            // field uses this stream.
            return false;
        }

        @Override
        public long nextValue() {
            // Not reached when callers check hasNext first.
            throw new IllegalStateException();
        }

        @Override
        public void reset() {
        }
    }
}
