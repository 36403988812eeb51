/*
 * Matches a segment's documents when any of their long doc values belongs to the set of join
 * terms, reading values through the field data that the builder supplies.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.DocIdSet;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.IndexNumericFieldData;
import org.elasticsearch.index.fielddata.LeafNumericFieldData;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.staging.DataStore;

public class NumericHashSemiJoinQuery extends HashSemiJoinQuery {

    public NumericHashSemiJoinQuery(String jobId, DataId inputDataId, DataStore dataStore,
                                    IndexFieldData fieldData) {
        super(jobId, inputDataId, dataStore, fieldData);
    }

    @Override
    public String toString(String defaultField) {
        final StringBuilder sb = new StringBuilder("LongsHashSemiJoinQuery(");

        return sb.append(fieldData.getFieldName())
                .append(":").append("[inputData=" + inputDataId + "]").append(")")
                .toString();
    }

    @Override
    public DocIdSet getDocIdSet(final LongTermsSet termsSet, final LeafReaderContext context) throws IOException {
        // A null DocIdSet means no document of this segment matches, so an absent or empty term
        // set skips the segment.
        if (termsSet == null || termsSet.isEmpty()) {
            return null;
        }

        final IndexNumericFieldData numericFieldData = (IndexNumericFieldData) fieldData;

        // Float and double fields are not joined: the whole segment matches nothing.
        if (numericFieldData.getNumericType().isFloatingPoint()) {
            // Ignore the query if the field is floating
            return null;
        }

        final LeafNumericFieldData leafFieldData = numericFieldData.load(context);

        final SortedNumericDocValues values = leafFieldData.getLongValues();

        // Passes the segment's document count and live docs, and decides each document through
        // matchDoc.
        return new DocValuesDocIdSet(context.reader().maxDoc(), context.reader().getLiveDocs()) {
            @Override
            protected boolean matchDoc(int doc) throws IOException {
                // A document with no value in this field never matches.
                if (values.advanceExact(doc) == false) {
                    return false;
                }
                int numVals = values.docValueCount();
                // A multi-valued document matches at the first value found in the set; for
                // example, values [3, 7] with terms {7} return true at the second value.
                for (int valueIndex = 0; valueIndex < numVals; valueIndex++) {
                    if (termsSet.contains(values.nextValue())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
}
