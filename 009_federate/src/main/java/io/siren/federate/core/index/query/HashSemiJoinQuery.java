/*
 * Filters each segment's documents to those whose field values match a set of long keys read from
 * staged data. createWeight loads the key set through getTermsSet, which reads it from the data
 * store on first use and keeps it on the query. Each segment's scorer then asks the subclass's
 * getDocIdSet for the matching documents, and DocValuesDocIdSet lets a subclass supply them as a
 * per-document test over the live documents. Every match gets the same constant score. Two queries
 * are equal when they have the same class, job id, input data id and field name.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.io.partition.Batch;
import io.siren.federate.core.io.tuple.DataStoreReader;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.staging.DataStore;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.arrow.vector.holders.NullableUInt8Holder;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.ConstantScoreWeight;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.Bits;
import org.elasticsearch.index.fielddata.IndexFieldData;

/**
 * Matches the documents whose field holds one of the keys of a staged join input. The keys are
 * read once, from every partition of the input's data entry: the key column is the first vector of
 * each staged batch, and its null values are skipped.
 */
public abstract class HashSemiJoinQuery extends Query {

    protected final String jobId;
    protected final DataId inputDataId;
    protected final DataStore dataStore;
    protected final IndexFieldData fieldData;

    /**
     * Cached key set, null until getTermsSet first reads it; guarded by the query's monitor.
     */
    private LongTermsSet termsSet;

    protected HashSemiJoinQuery(String jobId, DataId inputDataId, DataStore dataStore, IndexFieldData fieldData) {
        this.jobId = jobId;
        this.inputDataId = inputDataId;
        this.dataStore = dataStore;
        this.fieldData = fieldData;
    }

    /**
     * The documents of the segment that match one of the terms, or null when none can match.
     */
    public abstract DocIdSet getDocIdSet(LongTermsSet termsSet, LeafReaderContext context) throws IOException;

    /**
     * Reads the key set on the first call and returns that same instance afterwards. The lock
     * stops concurrent weights from reading the staged data twice. If the read throws, the field
     * stays null and the next call tries again.
     */
    synchronized LongTermsSet getTermsSet() throws IOException {
        if (termsSet == null) {
            termsSet = readTermsSet();
        }
        return termsSet;
    }

    private LongTermsSet readTermsSet() throws IOException {
        // The batches go into a list because they are walked twice: once to count rows and once to
        // fill the set.
        List<Batch> batches = new DataStoreReader(dataStore).getDataEntry(jobId, inputDataId).streamOutputs()
                .flatMap(partition -> StreamSupport.stream(partition.spliterator(), false))
                .collect(Collectors.toList());
        // Row count over all partitions, null rows included, so it is an upper bound on the keys
        // added; for example, batches of 3 and 5 rows give 8 even if some keys are null.
        long count = 0;
        for (Batch batch : batches) {
            count += batch.size();
        }

        LongTermsSet terms = new LongScatterTermsSet(count);
        // One holder is reused for every row, so each value is taken out of it before the next
        // getValue call.
        NullableUInt8Holder holder = new NullableUInt8Holder();
        for (Batch batch : batches) {
            ValueVector keys = batch.getVector(0);
            for (int i = 0; i < batch.size(); i++) {
                keys.getValue(i, holder);
                // A null row has isSet 0 and adds no key, so a null in the staged column cannot
                // produce a match.
                if (holder.isSet > 0) {
                    terms.add(holder.value);
                }
            }
        }
        return terms;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        // The key set is loaded once per weight, before any segment is scored, so a failure to
        // read the staged data is thrown from createWeight.
        final LongTermsSet terms = getTermsSet();
        return new ConstantScoreWeight(this, boost) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
                // A null DocIdSet and a null iterator both mean nothing in this segment can match;
                // the null scorer returned below makes Lucene skip the segment.
                DocIdSet docIdSet = getDocIdSet(terms, context);
                DocIdSetIterator iterator = docIdSet == null ? null : docIdSet.iterator();
                if (iterator == null) {
                    return null;
                }
                return new ConstantScoreScorer(this, score(), scoreMode, iterator);
            }

            @Override
            public boolean isCacheable(LeafReaderContext context) {
                // the matches depend on the staged data, not only on the segment
                return false;
            }
        };
    }

    /**
     * The live documents of a segment that matchDoc accepts, checked one by one.
     */
    protected abstract static class DocValuesDocIdSet extends DocIdSet {
        private final int maxDoc;
        private final Bits liveDocs;

        /**
         * liveDocs may be null, which in Lucene means the segment has no deleted documents.
         */
        protected DocValuesDocIdSet(int maxDoc, Bits liveDocs) {
            this.maxDoc = maxDoc;
            this.liveDocs = liveDocs;
        }

        protected abstract boolean matchDoc(int doc) throws IOException;

        @Override
        public DocIdSetIterator iterator() {
            // The approximation walks every doc id from 0 to maxDoc - 1 in increasing order, so
            // matchDoc receives increasing ids, as forward-only doc values readers require.
            final DocIdSetIterator approximation = DocIdSetIterator.all(maxDoc);
            return TwoPhaseIterator.asDocIdSetIterator(new TwoPhaseIterator(approximation) {
                @Override
                public boolean matches() throws IOException {
                    int doc = approximation.docID();
                    // Deleted documents are rejected before matchDoc, so no values are read for
                    // them.
                    return (liveDocs == null || liveDocs.get(doc)) && matchDoc(doc);
                }

                @Override
                public float matchCost() {
                    // Fixed cost estimate of one matches call, which Lucene uses to order
                    // two-phase checks against other clauses.
                    return 5.0f;
                }
            });
        }

        @Override
        public long ramBytesUsed() {
            return 0;
        }
    }

    @Override
    public void visit(QueryVisitor visitor) {
        visitor.visitLeaf(this);
    }

    @Override
    public boolean equals(Object other) {
        // sameClassAs requires the exact runtime class, so queries of two different subclasses on
        // the same input are not equal.
        if (sameClassAs(other) == false) {
            return false;
        }
        HashSemiJoinQuery that = (HashSemiJoinQuery) other;
        // The data store and the field data instance are not compared; the field name alone
        // identifies the field.
        return Objects.equals(jobId, that.jobId) && Objects.equals(inputDataId, that.inputDataId)
                && Objects.equals(fieldData.getFieldName(), that.fieldData.getFieldName());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal queries get equal hash codes.
        return Objects.hash(classHash(), jobId, inputDataId, fieldData.getFieldName());
    }
}
