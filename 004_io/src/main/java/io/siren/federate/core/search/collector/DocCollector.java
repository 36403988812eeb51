/*
 * Per-segment result of a search: an iterator over matched document ids, optional values, and a
 * close hook.
 */
package io.siren.federate.core.search.collector;

import io.siren.federate.core.search.shard.term.TermProducer;

import java.util.Optional;

public interface DocCollector {

    interface DocIterator {
        boolean hasNext();
        int nextDoc();
    }

    DocIterator iterator();

    Optional<TermProducer> getProducer();

    void close();
}
