/*
 * Base for multi-valued binary doc values read from a TuplesInput, where each tuple's doc column
 * gives a document id and its value column gives a value; it only keeps the input, the two column
 * positions and the document bound for subclasses.
 */
package org.apache.lucene.index;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.collection.input.TuplesInput;

import java.util.Objects;

import org.elasticsearch.index.fielddata.SortedBinaryDocValues;

public abstract class AbstractTupleBinaryDocValues extends SortedBinaryDocValues {

    protected final TuplesInput tuples;
    protected final int docColumnIndex;
    protected final int valueColumnIndex;
    protected final int maxDoc;

    protected AbstractTupleBinaryDocValues(final TuplesInput tuplesInput, final int docColumnIndex, final int valueColumnIndex, final int maxDoc) {
        this.tuples = Objects.requireNonNull(tuplesInput);
        this.docColumnIndex = docColumnIndex;
        this.valueColumnIndex = valueColumnIndex;
        this.maxDoc = maxDoc;
    }

    @VisibleForTesting
    public abstract void reset();

}
