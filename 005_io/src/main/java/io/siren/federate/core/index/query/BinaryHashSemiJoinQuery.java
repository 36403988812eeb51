/*
 * Keeps the documents of a segment that have at least one binary value, for the builder's field,
 * whose 64-bit hash is in a set of hashes taken from the input data. The check runs per document
 * in matches(), so its cost grows with the number of documents in the segment, not with the size
 * of the set. When the set is missing or empty, no iterator is built.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.data.DataStore;
import io.siren.federate.core.util.HashUtil;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;

public class BinaryHashSemiJoinQuery extends AbstractHashSemiJoinQuery {

    public BinaryHashSemiJoinQuery(String jobId, DataId inputDataId, DataStore dataStore, IndexFieldData indexFieldData) {
        super(jobId, inputDataId, dataStore, indexFieldData);
    }

    @Override
    public String toString(String s) {
        StringBuilder sb = new StringBuilder("BinaryHashSemiJoinQuery");
        sb.append("(");
        sb.append(fieldData.getFieldName());
        sb.append(":");
        sb.append("[inputData=").append(inputDataId).append("]");
        sb.append(")");
        return sb.toString();
    }

    @Override
    public TwoPhaseIterator twoPhaseIterator(HashTermsSet termsSet, LeafReaderContext context) throws IOException {
        // A null or empty set can match nothing, so null is returned and nothing in the segment is
        // visited.
        if (termsSet == null || termsSet.isEmpty()) {
            return null;
        }
        final SortedBinaryDocValues docValues = fieldData.load(context).getBytesValues();
        final DocIdSetIterator values = DocIdSetIterator.all(context.reader().maxDoc());
        // The approximation walks every document in the segment; matches()
        // then checks the hashes.
        return new TwoPhaseIterator(values) {

            public boolean matches() throws IOException {
                // values.docID() is the document the approximation is on, and a document with no
                // value for the field never matches.
                if (docValues.advanceExact(values.docID()) == false) {
                    return false;
                }
                for (int i = 0; i < docValues.docValueCount(); i++) {
                    BytesRef term = docValues.nextValue();
                    // Each value's bytes are hashed with seed 0, and the first value whose hash is
                    // in the set ends the loop with a match.
                    long temp = HashUtil.hash64(term.bytes, term.offset, term.length, 0L);
                    if (termsSet.contains(temp)) {
                        return true;
                    }
                }
                return false;
            }

            public float matchCost() {
                return 5.0f;
            }
        };
    }
}
