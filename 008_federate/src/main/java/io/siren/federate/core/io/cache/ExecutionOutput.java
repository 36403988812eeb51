/*
 * Describes the result of an execution: its rows as vectors, their schema, byte size, and ids for
 * the data, query and request, plus the nodes it is sent to; it can be split onto another
 * allocator and released.
 */
package io.siren.federate.core.io.cache;

import io.siren.federate.core.io.rowset.Schema;
import io.siren.federate.core.io.vector.SplitCapable;

import java.util.List;

import org.elasticsearch.core.Releasable;

/**
 * Output of an execution.
 */
public interface ExecutionOutput extends VectorSource, SplitCapable<ExecutionOutput>, Releasable {
    Schema.SchemaView getSchema();

    List<String> getPath();

    DataId getDataId();

    String getQueryId();

    int size();

    long getByteSize();

    String getRequestId();

    String[] getTargetNodes();

    /**
     * Implementations decide what this does; RowSetOutput does nothing here.
     */
    void updateRowCount();
}
