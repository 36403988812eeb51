/*
 * Turns one index segment into a DocCollector holding that segment's matches.
 */
package io.siren.federate.core.search.collector;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public interface LeafCollectorFactory {
    DocCollector collectLeaf(LeafReaderContext reader) throws IOException;
}
