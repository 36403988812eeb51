package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.util.ByteArrays;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Byte type conditions
 */
public abstract class BytesCondition extends FieldCondition {

    /**
     * One buffer is reused for every row to avoid allocating per value. A value is only valid
     * until the next readBytes call.
     */
    protected final BytesRef scratch = new BytesRef();

    /**
     * Constructor
     * @param l left field
     * @param r right field
     */
    public BytesCondition(String l, String r) {
        super(l, r);
    }

    /**
     * Copies the holder's [start, end) slice into scratch at offset 0. For example, start 10 and
     * end 14 copy 4 bytes and set length to 4.
     */
    protected void readBytes(NullableVarBinaryHolder holder) {
        int length = holder.end - holder.start;
        // The array is grown only as needed. Bytes past length may hold leftovers from earlier,
        // longer values.
        scratch.bytes = ByteArrays.grow(scratch.bytes, length);
        scratch.length = length;
        holder.buffer.getBytes(holder.start, scratch.bytes, 0, length);
    }

    /**
     * @see SortedSetDocValuesField#newSlowExactQuery(String, BytesRef)
     */
    public static class BytesExactCondition extends BytesCondition implements ExactCondition {

        /**
         * Constructor
         * @param l left field
         * @param r right field
         */
        public BytesExactCondition(String l, String r) {
            super(l, r);
        }

        @Override
        public Query toQuery() {
            org.apache.arrow.vector.holders.NullableVarBinaryHolder holder = column.nextVarBinary();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            readBytes(holder);
            // Matches through doc values rather than the terms index, so the field needs
            // sorted-set doc values.
            return SortedSetDocValuesField.newSlowExactQuery(leftField, BytesRef.deepCopyOf(scratch));
        }


        @Override
        public Object next() {
            return toQuery();
        }
    }

    /**
     * Term query for the condition
     */
    public static class BytesTermCondition extends BytesCondition implements ExactCondition {
        /**
         * Constructor
         * @param l left field
         * @param r right field
         */
        public BytesTermCondition(String l, String r) {
            super(l, r);
        }

        @Override
        public Query toQuery() {
            org.apache.arrow.vector.holders.NullableVarBinaryHolder holder = column.nextVarBinary();
            if(holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            readBytes(holder);
            // scratch is overwritten on the next row, so the query gets its own copy of the bytes.
            return new TermQuery(new Term(leftField, BytesRef.deepCopyOf(scratch)));
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

}
