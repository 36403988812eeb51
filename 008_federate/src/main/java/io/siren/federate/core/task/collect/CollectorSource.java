package io.siren.federate.core.task.collect;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Collects the documents of one segment that match the query of a task.
 */
public interface CollectorSource {

    DocSet collectLeaf(LeafReaderContext leafReaderContext) throws IOException;
}
