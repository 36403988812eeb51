/*
 * Contract for a step that processes one leaf's collected results after collection.
 */
package io.siren.federate.core.h.search.terms;

import io.siren.federate.core.collector.ResultCollector;

import java.io.IOException;

public interface LeafConsumer {

  void consume(ResultCollector leafCollector) throws IOException;

}
