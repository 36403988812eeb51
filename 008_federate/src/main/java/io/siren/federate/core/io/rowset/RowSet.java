package io.siren.federate.core.io.rowset;

import io.siren.federate.core.io.cache.VectorSource;
import io.siren.federate.core.io.vector.SplitCapable;

import org.elasticsearch.core.Releasable;

/**
 * A collection of rows with access to their field vectors.
 */
public interface RowSet extends VectorSource, SplitCapable<RowSet>, Releasable {
    /**
     * The number of rows this set exposes, which can be fewer than its container holds.
     */
    int getRowCount();

    long getByteSize();

    Schema.SchemaView getSchema();

}
