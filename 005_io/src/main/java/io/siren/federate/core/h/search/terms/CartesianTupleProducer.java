/*
 * Turns the values that one document has for each field into every combination of them, uploading
 * each combination as a tuple. produce advances the first producer, the root, and advances the
 * others only when the root has a value. expandRoot must follow produce for the same document; it
 * recursively fills the tuple's holders index by index and uploads at the last index. The same
 * Tuple is reused for every combination and every document.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.TupleCollector;

import java.io.IOException;

public class CartesianTupleProducer {
    private final TupleCollector collector;
    private final BaseProducer[] termProducers;
    private final BaseProducer rootProducer;
    private final Tuple tuple;
    private final int producerCount;

    public CartesianTupleProducer(TupleCollector collector, BaseProducer[] termProducers, Tuple tuple) {
        this.collector = collector;
        this.tuple = tuple;
        this.termProducers = termProducers;
        // The producer array must not be empty; an empty array fails here.
        this.rootProducer = termProducers[0];
        this.producerCount = termProducers.length;
    }

    public void produce(int atomicDocId) {
        rootProducer.advance(atomicDocId);
        // When the root has no value, the other producers are not advanced, and expandRoot emits
        // nothing for this document.
        if (rootProducer.isSet(0)) {
            for (int i = 1; i < producerCount; i++) {
                termProducers[i].advance(atomicDocId);
            }
        }
    }

    public void expandRoot() throws IOException {
        if (this.rootProducer.isSet(0)) {
            expand(0);
        }
    }

    /**
     * With value counts 2, 3 and 1 this uploads 2×3×1 = 6 tuples; a producer with a count of zero
     * yields none for that document.
     */
    private void expand(int index) throws IOException {
        BaseProducer termProducer = this.termProducers[index];
        if (index < this.producerCount - 1) {
            for (int i = 0; i < termProducer.getValueCount(); i++) {
                termProducer.getValue(i, this.tuple.getHolder(index));
                expand(index + 1);
            }
        } else {
            for (int i = 0; i < termProducer.getValueCount(); i++) {
                termProducer.getValue(i, this.tuple.getHolder(index));
                // Holders at lower indexes still hold the values the outer loops set, so each
                // upload is one complete combination.
                collector.uploadTo(this.tuple);
            }
        }
    }
}
