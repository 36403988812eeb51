/*
 * Turns each value of the right-hand column in a batch into one Lucene query on the left field: a
 * term query in TermBinaryCondition, and a doc-values exact match in SortedSetExactCondition. Both
 * read the column through the inherited values cursor and copy each binary value into a reused
 * buffer. A null entry becomes MatchNoDocsQuery, so a null row still yields a query that matches
 * nothing.
 */
package io.siren.federate.core.index.query.condition;

import io.siren.federate.core.codec.VarBinaryConverter;
import io.siren.federate.core.io.data.batch.CollectionInput;

import java.util.Iterator;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;

public abstract class BinaryCondition extends Condition {

    public BinaryCondition(String left, String right) {
        super(left, right);
    }

    public static class TermBinaryCondition extends BinaryCondition implements QueryCondition {

        public TermBinaryCondition(String left, String right) {
            super(left, right);
        }

        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context) {
            return new FieldVectorIterator(collectionInput, rightField) {

                // One buffer per iterator is refilled on every call and is never handed to a query
                // directly.
                private final BytesRef buffer = new BytesRef();

                public Query nextQuery() {
                    NullableVarBinaryHolder decodedPacked = values.nextHolder();
                    if (decodedPacked.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    VarBinaryConverter.copyToBytesRef(decodedPacked, buffer);
                    // The deep copy is needed because the next call overwrites buffer; a Term that
                    // held buffer itself would change under queries already returned.
                    return new TermQuery(new Term(leftField, BytesRef.deepCopyOf(buffer)));
                }

                @Override
                public Object next() {
                    // next only forwards, so callers get the same query that nextQuery builds.
                    return nextQuery();
                }

            };
        }

    }

    public static class SortedSetExactCondition extends BinaryCondition implements QueryCondition {

        public SortedSetExactCondition(String left, String right) {
            super(left, right);
        }

        @Override
        public Iterator<Query> createQueries(CollectionInput collectionInput, LeafReaderContext context) {
            return new FieldVectorIterator(collectionInput, rightField) {

                private final BytesRef buffer = new BytesRef();

                public Query nextQuery() {
                    NullableVarBinaryHolder decodedPacked = values.nextHolder();
                    if (decodedPacked.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    VarBinaryConverter.copyToBytesRef(decodedPacked, buffer);
                    // Matches through sorted-set doc values rather than the terms index, checking
                    // documents one at a time, so the left field needs doc values. The copy guards
                    // against buffer reuse, as above.
                    return SortedSetDocValuesField.newSlowExactQuery(leftField, BytesRef.deepCopyOf(buffer));
                }

                @Override
                public Object next() {
                    return nextQuery();
                }
            };
        }

    }

}
