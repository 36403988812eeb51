/*
 * Collects rows into one value vector per schema field and exposes them as an output batch
 * serialized column by column. initialize must run first to create the vectors; write then appends
 * each tuple at the current row count, flush fixes the vectors' value counts, and close frees
 * them. sliceTransfer hands the vectors to another allocator as a new writer.
 */
package io.siren.federate.core.io.writer;

import com.carrotsearch.hppc.IntArrayList;

import io.siren.federate.core.data.DataId;
import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.io.memory.BufferManager;
import io.siren.federate.core.io.tuple.Tuple;
import io.siren.federate.core.io.upload.SchemaUtils;
import io.siren.federate.core.io.vector.ValueVector;
import io.siren.federate.core.io.vector.VectorSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.arrow.memory.BufferAllocator;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.core.IOUtils;

public class VectorBatchWriter implements BatchWriter {
    private final String jobId;
    private final DataId dataId;
    private final List<String> path;
    private final String sourceId;
    private String[] targetNodes;
    private org.apache.arrow.vector.types.pojo.Schema schema;
    private int rowCount;
    private ValueVector[] vectors;
    /**
     * Shared with every vector through setSizeInBytes in initialize; bytesWritten reads it.
     */
    private final AtomicLong byteCounter = new AtomicLong();
    /**
     * Built lazily from the vectors on first column access and then reused.
     */
    private VectorSerializer[] writers;

    /**
     * Copy used by sliceTransfer: metadata and row count come from that, the byte count is a
     * snapshot rather than the shared counter, and serializers are left null so they are rebuilt
     * for the new vectors.
     */
    private VectorBatchWriter(VectorBatchWriter that, ValueVector[] vectors) {
        this.jobId = that.jobId;
        this.dataId = that.dataId;
        this.path = that.path;
        this.sourceId = that.sourceId;
        this.targetNodes = that.targetNodes;
        this.schema = that.schema;
        this.rowCount = that.rowCount;
        this.byteCounter.set(that.bytesWritten());
        this.vectors = vectors;
    }

    public VectorBatchWriter(String jobId, DataId dataId, List<String> path, String sourceId) {
        // Starts with no target nodes; setTargetNodes can supply them later.
        this(jobId, dataId, path, sourceId, new String[0]);
    }

    public VectorBatchWriter(String jobId, DataId dataId, List<String> path, String sourceId, String[] targetNodes) {
        this.jobId = Objects.requireNonNull(jobId);
        this.dataId = Objects.requireNonNull(dataId);
        this.path = Objects.requireNonNull(path);
        this.sourceId = Objects.requireNonNull(sourceId);
        this.targetNodes = Objects.requireNonNull(targetNodes);
    }

    @Override
    public OutputBatch sliceTransfer(BufferAllocator allocator) {
        final ValueVector[] sharedVectors = new ValueVector[vectors.length];
        try {
            for (int i = 0; i < vectors.length; i++) {
                sharedVectors[i] = vectors[i].splitTransfer(allocator);
            }
            return new VectorBatchWriter(this, sharedVectors);
        } catch (Exception e) {
            // If any split fails, the vectors already split are closed before the exception is
            // rethrown.
            IOUtils.closeWhileHandlingException(sharedVectors);
            throw e;
        }
    }

    @Override
    public int getColumnSize(int vector, boolean isFirst) {
        // Both column methods index the serializer array by vector position, so initialize must
        // have created the vectors before either is called.
        return fieldWriters()[vector].serializedSize(isFirst);
    }

    @Override
    public void writeColumn(int vector, int field, boolean complete, StreamOutput out) throws IOException {
        fieldWriters()[vector].writeField(field, complete, out);
    }

    private VectorSerializer[] fieldWriters() {
        if (writers == null) {
            writers = Arrays.stream(vectors)
                    .map(vector -> vector.serializer((IntArrayList) null))
                    .toArray(VectorSerializer[]::new);
        }
        return writers;
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public DataId getDataId() {
        return dataId;
    }

    @Override
    public String getJobId() {
        return jobId;
    }

    @Override
    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String[] getTargetNodes() {
        return targetNodes;
    }

    public void setTargetNodes(String[] targetNodes) {
        this.targetNodes = targetNodes;
    }

    public void initialize(org.apache.arrow.vector.types.pojo.Schema schema,
                           int initialSizeInBytes,
                           BufferManager bufferManager) {
        this.schema = schema;
        final int nbFields = schema.getFields().size();
        // One vector per schema field, in schema order, matching the holder positions in each
        // written tuple.
        this.vectors = new ValueVector[nbFields];
        for (int i = 0; i < nbFields; i++) {
            this.vectors[i] = SchemaUtils.createVector(schema.getFields().get(i), bufferManager.getAllocator());
            this.vectors[i].allocateInBytes(initialSizeInBytes);
            // Each vector gets the same shared byte counter.
            this.vectors[i].setSizeInBytes(byteCounter);
        }
        // Row count restarts at zero, so writes fill the new vectors from row 0.
        this.rowCount = 0;
    }

    @Override
    public void write(Tuple batch) {
        for (int i = 0; i < vectors.length; i++) {
            // Holder i of the tuple goes to vector i at row rowCount; the third write fills row 2.
            vectors[i].writeHolder(rowCount, batch.getHolder(i));
        }
        rowCount++;
    }

    @Override
    public long bytesWritten() {
        return byteCounter.get();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public org.apache.arrow.vector.types.pojo.Schema getSchema() {
        return schema;
    }

    @Override
    public void flush() {
        // Sets each vector's value count to the rows written so far, so five writes end with five
        // values per vector.
        for (ValueVector vector : vectors) {
            vector.setValueCount(rowCount);
        }
    }

    @Override
    public void close() {
        try {
            IOUtils.close(vectors);
        } catch (IOException e) {
            // An I/O failure while closing is rethrown unchecked with the cause attached.
            throw new ElasticsearchException("failed to close vectors", e);
        }
    }
}
