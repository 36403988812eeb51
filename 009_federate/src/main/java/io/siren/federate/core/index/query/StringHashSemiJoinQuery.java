/*
 * Tests each document's string values against the staged keys by hashing every value of the field
 * and looking the hash up in the key set. A segment gets no DocIdSet when the set is null or
 * empty.
 */
package io.siren.federate.core.index.query;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.staging.DataStore;
import io.siren.federate.core.util.HashUtil;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.SortedBinaryDocValues;

/**
 * Hash semi-join on the terms of a keyword, string or ip field: a term matches when the 64-bit
 * hash of its bytes (seed 0) is one of the staged keys.
 */
public class StringHashSemiJoinQuery extends HashSemiJoinQuery {

    public StringHashSemiJoinQuery(String jobId, DataId inputDataId, DataStore dataStore, IndexFieldData fieldData) {
        super(jobId, inputDataId, dataStore, fieldData);
    }

    @Override
    public String toString(String defaultField) {
        return "BytesHashSemiJoinQuery(" + fieldData.getFieldName() + ":[inputData=" + inputDataId + "])";
    }

    @Override
    public DocIdSet getDocIdSet(final LongTermsSet termsSet, final LeafReaderContext context) throws IOException {
        // With no keys nothing can match, so the segment is skipped before its field data is
        // loaded.
        if (termsSet == null || termsSet.isEmpty()) {
            return null;
        }
        final SortedBinaryDocValues values = fieldData.load(context).getBytesValues();
        return new DocValuesDocIdSet(context.reader().maxDoc(), context.reader().getLiveDocs()) {
            @Override
            protected boolean matchDoc(int doc) throws IOException {
                // advanceExact returns false for a document with no value in the field, and such a
                // document does not match.
                if (values.advanceExact(doc) == false) {
                    return false;
                }
                // A multi-valued document matches as soon as one of its values hashes to a key;
                // the remaining values are not read.
                for (int i = 0; i < values.docValueCount(); i++) {
                    BytesRef term = values.nextValue();
                    // Only the bytes from term.offset to term.offset + term.length are hashed,
                    // because a BytesRef can point into a larger shared array.
                    if (termsSet.contains(HashUtil.hash64(term.bytes, term.offset, term.length, 0L))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
