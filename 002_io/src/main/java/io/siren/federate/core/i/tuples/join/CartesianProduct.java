package io.siren.federate.core.i.tuples.join;

import io.siren.federate.core.data.tuples.Tuple;
import io.siren.federate.core.data.tuples.collect.TupleCollector;

import java.io.IOException;

/**
 * Emits every combination of one value per term stream for the current document. One reused tuple
 * goes to the collector; slot i holds the value of stream i.
 */
public class CartesianProduct {
    private final TupleCollector collector;
    private final TermStream[] termStreams;
    private final Tuple reusableTuple;
    private final int termCount;

    private boolean exhausted;

    public CartesianProduct(final TupleCollector collector, final TermStream[] termStreams, final Tuple reusableTuple) {
        this.collector = collector;
        this.reusableTuple = reusableTuple;
        this.termStreams = termStreams;
        this.termCount = termStreams.length;
    }

    /**
     * Seek forward to the right document id
     */
    public void advance(final int atomicDocId) {
        // Cleared for each document. If any field has no value for this doc, the product is empty,
        // so run() does nothing; later streams are then left unpositioned.
        this.exhausted = false;

        for (int i = 0; i < this.termCount; ++i) {
            this.termStreams[i].seekDoc(atomicDocId);
            if (!this.termStreams[i].hasNext()) {
                this.exhausted = true;
                break;
            }
        }
    }

    /**
     * Run enumeration, and collect tuples from all matching field values,
     * except if we know ahead of time that these won't match anything.
     */
    public void run() throws IOException {
        if (this.exhausted) {
            return;
        }

        if (this.termCount == 0) {
            // No term streams: the product holds exactly one (empty) combination
            this.collector.collect(this.reusableTuple);
            return;
        }

        enumerate(0);
    }

    /**
     * Enumerate all combinations by traversing a tree
     * Each node is a field (in schema order), and is traversed by iterating values of the field
     *
     * @param index index of field
     */
    private void enumerate(final int index) throws IOException {
        final TermStream termStream = this.termStreams[index];

        if (index < this.termCount - 1) {
            while (termStream.hasNext()) {
                // The outer slot keeps its value while deeper fields vary. For example, streams
                // holding 2, 3 and 1 values give 6 collect calls.
                this.reusableTuple.set(index, termStream.nextValue());
                enumerate(index + 1);
            }

            // Rewinds so this field can be iterated again for the next value of the enclosing
            // field.
            termStream.reset();
        } else {
            // last term: collect the tuple directly
            while (termStream.hasNext()) {
                this.reusableTuple.set(index, termStream.nextValue());
                // The same Tuple instance is passed every time and overwritten after collect
                // returns.
                this.collector.collect(this.reusableTuple);
            }

            // The last field is rewound too, so the next outer value replays all of its values.
            termStream.reset();
        }
    }
}
