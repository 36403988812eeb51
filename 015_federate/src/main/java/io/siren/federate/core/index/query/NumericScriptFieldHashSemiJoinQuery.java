/*
 * Matches documents whose values in a script-backed numeric field appear in a set of joined terms.
 * For each segment, createScorer builds a two-phase iterator whose approximation walks every
 * document id. Its matches step loads the field's script doc values for the current document,
 * turns each value into a long and tests it against the TermsSet. An empty or absent TermsSet
 * yields no scorer, so that segment adds no hits.
 */
package io.siren.federate.core.index.query;

import java.io.IOException;
import java.util.function.Function;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.ConstantScoreScorer;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.NumericUtils;
import org.elasticsearch.index.fielddata.IndexFieldData;
import org.elasticsearch.index.fielddata.ScriptDocValues;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.script.JodaCompatibleZonedDateTime;

public class NumericScriptFieldHashSemiJoinQuery extends BaseFieldJoinQuery {
    /**
     * Supplied by the caller and applied to the field type each time a segment is scored, to get
     * the field's IndexFieldData.
     */
    private final Function<MappedFieldType, IndexFieldData> fieldDataLookup;

    public NumericScriptFieldHashSemiJoinQuery(final String jobId,
                                               final DataId inputDataId,
                                               DataStore dataStore,
                                               final MappedFieldType fieldType,
                                               final Function<MappedFieldType, IndexFieldData> fieldDataLookup,
                                               final CacheKey cacheKey) {
        super(jobId, inputDataId, dataStore, fieldType, cacheKey);
        this.fieldDataLookup = fieldDataLookup;
    }

    @Override
    public String toString(String field) {
        final StringBuilder sb = new StringBuilder("NumericScriptFieldHashSemiJoinQuery(");
        sb.append(fieldType.name())
            .append(":")
            .append("[inputData=")
            .append(inputDataId)
            .append("]")
            .append(")");

        return sb.toString();
    }

    @Override
    protected Scorer createScorer(Weight weight, float score, ScoreMode scoreMode, TermsSet termsSet, LeafReaderContext context) throws IOException {
        TwoPhaseIterator twoPhase = createTwoPhaseIterator(termsSet, context);

        if(twoPhase == null) {
            return null;
        } else {
            return new ConstantScoreScorer(weight, score, scoreMode, twoPhase);
        }
    }

    private TwoPhaseIterator createTwoPhaseIterator(TermsSet termsSet, LeafReaderContext context) throws IOException {
        // With no terms nothing can match, so the null iterator makes createScorer return a null
        // scorer and Lucene skips the segment.
        if (termsSet == null || termsSet.isEmpty()) {
            return null;
        }

        IndexFieldData fieldData = fieldDataLookup.apply(fieldType);
        ScriptDocValues<Long> docValues = fieldData.load(context).getScriptValues();

        final int maxDoc = context.reader().maxDoc();

        // Every document in the segment is a candidate; all the filtering happens in matches.
        DocIdSetIterator approximation = DocIdSetIterator.all(maxDoc);

        return new TwoPhaseIterator(approximation) {
            @Override
            public boolean matches() throws IOException {
                int docId = approximation.docID();
                if(docId != DocIdSetIterator.NO_MORE_DOCS) {
                    // setNextDocId must come before size and get, so that they read this
                    // document's values.
                    docValues.setNextDocId(docId);
                    final int docValCount = docValues.size();
                    // Returns true on the first value found in the set, so a document with values
                    // 3 and 7 matches if either one is present.
                    for (int i = 0; i < docValCount; i++) {
                        final Object val = docValues.get(i);
                        long value;
                        if(val instanceof Long) {
                            value = (Long)val;
                        } else if (val instanceof JodaCompatibleZonedDateTime) {
                            // Dates become epoch milliseconds, so an instant one second after the
                            // epoch is tested as 1000.
                            value = ((JodaCompatibleZonedDateTime) val).toInstant().toEpochMilli();
                        } else if (val instanceof Double) {
                            // Doubles are tested in Lucene's sortable long encoding, which keeps
                            // the order of the doubles.
                            value = NumericUtils.doubleToSortableLong((Double)val);
                        } else {
                            // Any other value type stops the search with an IOException naming the
                            // type.
                            throw new IOException("Incompatible document value type: " + val.getClass().getSimpleName());
                        }

                        if (termsSet.matches(value)) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public float matchCost() {
                // A fixed estimate that Lucene uses to order this check against other two-phase
                // checks.
                return 5;
            }
        };
    }
}
