package io.siren.federate.core.i.tuples.join;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Reads values of the documents of one segment, one document at a time.
 */
abstract class LeafScan {

    protected final LeafReaderContext leafReaderContext;

    protected LeafScan(final LeafReaderContext leafReaderContext) {
        this.leafReaderContext = leafReaderContext;
    }

    /**
     * Positions the scan on the given document of the segment.
     */
    protected abstract void seekDoc(int atomicDocId);
}
