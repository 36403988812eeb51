/*
 * Builds one Lucene query per left-side binary value that matches the same bytes in the right
 * field, through either sorted-set doc values or indexed terms. Both variants are
 * VectorValueIterator subclasses. Each copies a value into a reused scratch BytesRef and returns
 * MatchNoDocsQuery for null entries, so every input value still yields one query.
 */
package io.siren.federate.core.index.query.condition;

import java.util.Iterator;

import io.siren.federate.core.support.VarBinaryHolders;
import io.siren.federate.core.io.partition.Batch;

import org.apache.arrow.vector.holders.NullableVarBinaryHolder;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Conditions that match binary values exactly against the right field.
 */
public abstract class TermCondition extends BaseJoinCondition {

    public TermCondition(String leftField, String rightField) {
        super(leftField, rightField);
    }

    /**
     * Exact match against the sorted set doc values of the right field.
     */
    public static class SortedSetExactCondition extends TermCondition implements EqualityCondition {

        public SortedSetExactCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch inputBatch, LeafReaderContext context) {
            return new VectorValueIterator<>(inputBatch, leftField) {
                // Reused across values; only a deep copy goes into a query, since the next call
                // overwrites the scratch.
                private final BytesRef scratch = new BytesRef();

                @Override
                public Query next() {
                    NullableVarBinaryHolder holder = holders.nextHolder();
                    // An isSet of 0 marks a null slot, which can match nothing.
                    if(holder.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    VarBinaryHolders.copyToBytesRef(holder, scratch);
                    // Checks each document's sorted-set doc values for the exact bytes, rather
                    // than looking the term up in the index.
                    return SortedSetDocValuesField.newSlowExactQuery(rightField, BytesRef.deepCopyOf(scratch));
                }
            };
        }
    }

    /**
     * Exact match against the indexed terms of the right field.
     */
    public static class TermExactCondition extends TermCondition implements EqualityCondition {

        public TermExactCondition(String leftField, String rightField) {
            super(leftField, rightField);
        }

        @Override
        public Iterator<Query> queryIterator(Batch inputBatch, LeafReaderContext context) {
            return new VectorValueIterator<>(inputBatch, leftField) {
                // Reused across values, as in SortedSetExactCondition; the deep copy keeps each
                // query's term independent of later values.
                private final BytesRef scratch = new BytesRef();

                @Override
                public Query next() {
                    NullableVarBinaryHolder holder = holders.nextHolder();
                    // Null left values match nothing.
                    if(holder.isSet == 0) {
                        return new MatchNoDocsQuery();
                    }
                    VarBinaryHolders.copyToBytesRef(holder, scratch);
                    // Looks the exact bytes up as a term of the right field in the index.
                    return new TermQuery(new Term(rightField, BytesRef.deepCopyOf(scratch)));
                }
            };
        }
    }
}
