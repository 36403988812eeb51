package io.siren.federate.core.index.query;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.memory.ByteView;
import io.siren.federate.core.schema.convert.ValueVector;
import io.siren.federate.core.schema.convert.VectorFactory;
import io.siren.federate.core.schema.convert.VectorMetadata;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.vector.read.ColumnEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.index.fielddata.IndexFieldData;

/**
 * Matches the documents whose field holds one of the keys of a staged join input. The keys are
 * read once, from every partition of the input's data entry: the entry header holds the metadata
 * and the encoding ordinal of the key column, and each packet holds one vector of keys.
 */
public abstract class HashSemiJoinQuery extends Query {

    protected final String jobId;
    protected final DataId inputDataId;
    protected final DataStore dataStore;
    protected final IndexFieldData fieldData;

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

    synchronized LongTermsSet getTermsSet() throws IOException {
        if (termsSet == null) {
            termsSet = readTermsSet();
        }
        return termsSet;
    }

    private LongTermsSet readTermsSet() throws IOException {
        DataStore.DataEntry dataEntry = dataStore.findEntry(jobId, inputDataId.getIdentifier())
                .orElseThrow(() -> new IOException("Data entry [" + jobId + "][" + inputDataId + "] does not exist."));
        StreamInput header = dataEntry.getHeader().streamInput();
        VectorMetadata metadata = new VectorMetadata(header);
        ColumnEncoding encoding = new ColumnEncoding(ColumnEncoding.Cardinality.values()[header.readVInt()]);

        List<ValueVector> vectors = new ArrayList<>();
        long count = 0;
        for (List<String> path : dataEntry.getPartitionKeys()) {
            DataStore.DataPartition partition = dataEntry.findPartition(path).orElseThrow();
            for (String sourceId : partition.getSourceIds()) {
                for (ByteView packet : partition.getPackets(sourceId)) {
                    ValueVector vector = VectorFactory.createVector(encoding, metadata, packet);
                    vectors.add(vector);
                    count += vector.getValueCount();
                }
            }
        }

        LongTermsSet terms = new LongScatterTermsSet(count);
        for (ValueVector vector : vectors) {
            ValueVector.ValueIterator values = vector.iterator();
            while (values.hasNext()) {
                terms.add(values.readValue());
            }
        }
        return terms;
    }

    @Override
    public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
        final LongTermsSet terms = getTermsSet();
        return new ConstantScoreWeight(this, boost) {
            @Override
            public Scorer scorer(LeafReaderContext context) throws IOException {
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

        protected DocValuesDocIdSet(int maxDoc, Bits liveDocs) {
            this.maxDoc = maxDoc;
            this.liveDocs = liveDocs;
        }

        protected abstract boolean matchDoc(int doc) throws IOException;

        @Override
        public DocIdSetIterator iterator() {
            final DocIdSetIterator approximation = DocIdSetIterator.all(maxDoc);
            return TwoPhaseIterator.asDocIdSetIterator(new TwoPhaseIterator(approximation) {
                @Override
                public boolean matches() throws IOException {
                    int doc = approximation.docID();
                    return (liveDocs == null || liveDocs.get(doc)) && matchDoc(doc);
                }

                @Override
                public float matchCost() {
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
        if (sameClassAs(other) == false) {
            return false;
        }
        HashSemiJoinQuery that = (HashSemiJoinQuery) other;
        return Objects.equals(jobId, that.jobId) && Objects.equals(inputDataId, that.inputDataId)
                && Objects.equals(fieldData.getFieldName(), that.fieldData.getFieldName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(classHash(), jobId, inputDataId, fieldData.getFieldName());
    }
}
