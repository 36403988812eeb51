/*
 * Contract that turns one leaf context into an already filled ResultCollector.
 */
package io.siren.federate.core.collector;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public interface CollectorFactory {

  ResultCollector createCollector(LeafReaderContext leafReaderContext) throws IOException;
}
