/*
 * Extends the bit set collector to also keep each hit's score in a UINT4 "_score" vector indexed
 * by doc id. The vector is allocated for the segment's full maxDoc up front and is exposed as a
 * named column. Scores are stored as sortable ints, so integer order matches float order.
 */
package io.siren.federate.core.task.collect;

import io.siren.federate.core.index.column.NamedColumn;
import io.siren.federate.core.io.vector.PlainIntVector;

import java.io.IOException;
import java.util.Optional;

import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.lucene.search.Scorable;
import org.apache.lucene.util.NumericUtils;

import io.siren.federate.core.io.memory.BufferManager;

public class ScoreCollector extends DocBitSetCollector {

    private final PlainIntVector vector;
    private Scorable scorer;


    public ScoreCollector(int maxDoc, BufferManager wrapper) {
        super(maxDoc);
        var field = new Field(
                "_score",
                new FieldType(false, Types.MinorType.UINT4.getType(), null),
                null
        );
        this.vector = new PlainIntVector(
                field,
                wrapper.getAllocator()
        );
        vector.allocateValues(maxDoc());
    }


    @Override
    public void close() {
        // Only the vector holds allocator memory; the bit set needs no release.
        vector.close();
    }

    @Override
    public void setScorer(Scorable scorer) {
        this.scorer = scorer;
    }


    @Override
    public void collect(int doc) throws IOException {
        super.collect(doc);
        // Reads from the Scorable given to setScorer, so that must be called before collect.
        int score = NumericUtils.floatToSortableInt(scorer.score());
        vector.setValue(doc, 1, score);
    }

    @Override
    public Optional<NamedColumn> getColumn() {
        return Optional.of(
                new NamedColumn("_score", vector)
        );
    }

}
