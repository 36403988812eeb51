package io.siren.federate.core.io.data;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.vector.SplitTransferable;

import java.io.IOException;
import java.util.List;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.common.io.stream.StreamOutput;

/**
 * A batch of rows that a task produced for a data id of a job, to be uploaded to the target nodes
 * under a partition path. Its columns are serialized one after the other, each as a sequence of
 * fields (the buffers of the column).
 */
public interface OutputBatch extends SplitTransferable<OutputBatch> {

    Schema getSchema();

    List<String> getPath();

    DataId getDataId();

    String getJobId();

    String getSourceId();

    String[] getTargetNodes();

    int getRowCount();

    /**
     * Completes the columns once the last row is written.
     */
    void flush();

    /**
     * @param column the index of the column in the schema
     * @param isFirst whether this batch is the first one written in its packet
     * @return the number of bytes {@link #writeColumn} writes for the column
     */
    int getColumnSize(int column, boolean isFirst);

    void writeColumn(int column, int field, boolean isFirst, StreamOutput out) throws IOException;

    /**
     * Releases the memory of the batch.
     */
    void close();
}
