/*
 * Byte-valued conditions that turn the cursor's current value into an exact-match Lucene query on
 * the left field. loadBuffer copies the holder's byte slice into one reusable buffer, and each
 * query receives its own copy of those bytes. The two nested kinds differ only in the query built:
 * a doc-values exact query or a term query. An unset holder yields a query matching no documents.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.util.ByteArrayUtil;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;

public abstract class BytesCondition extends AbstractFieldPairCondition {

    /**
     * Shared by every value this instance reads; its contents hold only until the next loadBuffer
     * call, and buffer.offset stays 0 because nothing here changes it.
     */
    protected final BytesRef buffer = new BytesRef();

    public BytesCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    protected void loadBuffer(NullableVarBinaryHolder holder) {
        // The slice is end minus start; for example start 4 and end 10 copy 6 bytes into positions
        // 0 to 5 of the buffer.
        int length = holder.end - holder.start;
        // Reuses the existing array when large enough, so the array may be longer than length and
        // only the first length bytes are meaningful.
        buffer.bytes = ByteArrayUtil.ensureCapacity(buffer.bytes, length);
        buffer.length = length;
        holder.buffer.getBytes(holder.start, buffer.bytes, 0, length);
    }

    public static class SortedSetExactCondition extends BytesCondition implements ExactCondition {

        public SortedSetExactCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            // isSet of 0 marks a null cell in the column; a null value can equal nothing, so no
            // document should match.
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }
            loadBuffer(holder);
            // The buffer is overwritten on the next value, so the query keeps a deep copy; without
            // it, earlier queries would silently change to the later bytes.
            return SortedSetDocValuesField.newSlowExactQuery(leftField, BytesRef.deepCopyOf(buffer));
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }

    public static class TermCondition extends BytesCondition implements ExactCondition {

        public TermCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Query toQuery() {
            NullableVarBinaryHolder holder = vectorCursor.getBytesHolder();
            if (holder.isSet == 0) {
                return new MatchNoDocsQuery();
            }

            loadBuffer(holder);

            // Unlike the doc-values query above, this matches terms in the inverted index; the
            // same deep-copy rule applies for the same reason.
            return new TermQuery(new Term(leftField, BytesRef.deepCopyOf(buffer)));
        }

        @Override
        public Object next() {
            return toQuery();
        }
    }
}
