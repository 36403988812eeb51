/*
 * Numeric counterpart of the binary base: it keeps the TuplesInput, the doc and value column
 * positions and the document bound that subclasses use to index tuples by document, and it rejects
 * a null input at construction.
 */
package org.apache.lucene.index;

import com.google.common.annotations.VisibleForTesting;

import io.siren.federate.core.io.collection.input.TuplesInput;

import java.util.Objects;

public abstract class AbstractTupleNumericDocValues extends SortedNumericDocValues {

    protected final TuplesInput tuples;
    protected final int docColumnIndex;
    protected final int valueColumnIndex;
    protected final int maxDoc;

    protected AbstractTupleNumericDocValues(final TuplesInput tuplesInput, final int docColumnIndex, final int valueColumnIndex, final int maxDoc) {
        this.tuples = Objects.requireNonNull(tuplesInput);
        this.docColumnIndex = docColumnIndex;
        this.valueColumnIndex = valueColumnIndex;
        this.maxDoc = maxDoc;
    }

    @VisibleForTesting
    public abstract void reset();

}
