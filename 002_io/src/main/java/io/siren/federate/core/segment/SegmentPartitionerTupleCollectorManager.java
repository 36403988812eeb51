/*
 * Gathers per-segment writers from partitioners and groups them by shard into ShardCollectors.
 * Within a shard, outputs with the same segment id are appended into one MERGED writer. A shard's
 * merged writers are uploaded through the DataUploader once its buffered tuple count exceeds
 * packetSize, or when flush2 runs. setTargetShards fills the shard-to-node table, and it must run
 * before the first addOutputs for a shard, because a ShardCollector reads its node id once when it
 * is created. close closes any writers never uploaded and always releases the uploader.
 */
package io.siren.federate.core.segment;

import com.carrotsearch.hppc.ObjectObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.exchange.tuple.TupleBatch;
import io.siren.federate.core.exchange.tuple.TupleSchema;
import io.siren.federate.core.exchange.tuple.collector.DataUploader;
import io.siren.federate.core.exchange.tuple.collector.TupleCollector;
import io.siren.federate.core.exchange.tuple.collector.TupleCollectorManager;
import io.siren.federate.core.exchange.tuple.collector.TupleSink;
import io.siren.federate.core.data.DataId;
import io.siren.federate.core.service.DataUploadService;
import io.siren.federate.core.memory.ManagedBufferManager;
import io.siren.federate.core.merge.TupleOutput;
import io.siren.federate.core.merge.TupleWriter;
import io.siren.federate.core.task2.FederateTask;
import io.siren.federate.core.vector.read.ColumnEncoding;
import io.siren.federate.core.vector.write.PayloadKind;

import java.io.Closeable;
import java.io.Flushable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.elasticsearch.cluster.routing.GroupShardsIterator;
import org.elasticsearch.cluster.routing.ShardIterator;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.shard.ShardNotFoundException;
import org.elasticsearch.threadpool.ThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentPartitionerTupleCollectorManager extends TupleCollectorManager implements TupleSink {

  private static final Logger LOG = LoggerFactory.getLogger(SegmentPartitionerTupleCollectorManager.class);
  
  private final DataUploader uploader;
  private final AtomicInteger tupleCount;
  private final AtomicLong byteCount;
  /**
   * Keys are the shard id's hashCode as a decimal string, and they must equal path element 0 of
   * incoming outputs. A shard with no entry gives its collector a null node id.
   */
  private final Map<String, String> nodeIdByShard = new HashMap();
  private final ObjectObjectScatterMap<String, ShardCollector> shardCollectors;
  
  private GroupShardsIterator<ShardIterator> shardIterators;
  
  public SegmentPartitionerTupleCollectorManager(String jobId, DataId dataId, String sourceId, Integer packetSize, TupleSchema tupleSchema, FederateTask.TaskListener taskListener, DataUploadService dataUploadService, ThreadPool threadPool, ManagedBufferManager bufferManager)
  {
    super(jobId, dataId, sourceId, packetSize, tupleSchema, taskListener, dataUploadService, threadPool, bufferManager);
    this.uploader = new DataUploader(taskListener, dataUploadService);
    setUploader(this.uploader);
    this.tupleCount = new AtomicInteger(0);
    this.byteCount = new AtomicLong(0L);
    this.shardCollectors = new ObjectObjectScatterMap();
  }

  @Override
  public void setTargetShards(GroupShardsIterator<ShardIterator> shardIterators)
  {
    this.shardIterators = shardIterators;
    this.nodeIdByShard.clear();
    shardIterators.forEach(shardIterator -> {
      // Only the first routing of each shard iterator is used. An iterator with no routing aborts
      // the whole call with ShardNotFoundException.
      ShardRouting shard = (ShardRouting)shardIterator.nextOrNull();
      if (shard == null) {
        throw new ShardNotFoundException(shardIterator.shardId());
      }
      this.nodeIdByShard.put(Integer.toString(shardIterator.shardId().hashCode()), shard.currentNodeId());
    });
    // The uploader is told the number of distinct shard keys recorded above.
    this.uploader.setShardCount(this.nodeIdByShard.size());
  }

  @Override
  public GroupShardsIterator<ShardIterator> getShardIterators()
  {
    return this.shardIterators;
  }

  @Override
  public void configure(Settings settings)
  {
  }

  /**
   * Each writer holds one (shard, segment) pair, so those two columns carry one value per batch
   * and are encoded SINGLE_VALUED. Every other column is GROWING.
   */
  TupleBatch createColumnStore() {
    TupleSchema tupleSchema = getTupleSchema();
    int shardColumnIndex = tupleSchema.indexOf("_shard_id");
    int segmentColumnIndex = tupleSchema.indexOf("_segment_id");

    ColumnEncoding[] vectorCodecs = new ColumnEncoding[tupleSchema.size()];
    for (int i = 0; i < tupleSchema.size(); ++i) {
      if ((i == shardColumnIndex) || (i == segmentColumnIndex))
        vectorCodecs[i] = new ColumnEncoding(ColumnEncoding.Cardinality.SINGLE_VALUED);
      else {
        vectorCodecs[i] = new ColumnEncoding(ColumnEncoding.Cardinality.GROWING);
      }
    }
    return new TupleBatch(vectorCodecs);
  }

  public SegmentPartitioner createSegmentPartitioner() {
    return new SegmentPartitioner(this);
  }

  @Override
  public TupleCollector createPartitioner() {
    return createSegmentPartitioner();
  }

  /**
   * Synchronized, so concurrent callers cannot interleave updates to the shard map and to a
   * ShardCollector's buffer.
   */
  @Override
  public synchronized void addOutputs(TupleOutput... outputs)
  {
    if (outputs.length > 0) {
      // The shard comes from the first output only, so all outputs passed in one call must share
      // it.
      String shard = (String)outputs[0].getPath().get(0);

      int shardIndex = this.shardCollectors.indexOf(shard);
      if (shardIndex < 0) {
        this.shardCollectors.indexInsert(shardIndex, shard, new ShardCollector(this.jobId, this.dataId, this.sourceId, shard));
        shardIndex = this.shardCollectors.indexOf(shard);
      }
      ShardCollector shardTupleCollector = (ShardCollector)this.shardCollectors.indexGet(shardIndex);
      shardTupleCollector.add(outputs);

      // The comparison is strict: with packetSize 1000, a buffer of 1000 tuples waits and 1001
      // triggers an upload.
      if (shardTupleCollector.getBufferedCount() > this.packetSize) {
        shardTupleCollector.flush();
      }

      // The totals count every output added, whether it has been uploaded or is still buffered.
      this.tupleCount.addAndGet(Arrays.stream(outputs).mapToInt(TupleOutput::getNumTuples).sum());
      this.byteCount.addAndGet(Arrays.stream(outputs).mapToLong(TupleOutput::getSize).sum());
    }
  }

  @Override
  public int getTupleCount()
  {
    return this.tupleCount.get();
  }

  @Override
  public long getByteCount()
  {
    return this.byteCount.get();
  }

  @Override
  public void finish() {
    collectOutputs();
  }

  @Override
  public void flush2()
  {
    // Uploads each shard's pending writers regardless of how many tuples they hold.
    this.shardCollectors.iterator().forEachRemaining(shardCollector -> ((ShardCollector)shardCollector.value).flush());
  }

  @Override
  public void close()
  {
    try {
      // Closes every collector even if some fail, then rethrows the first failure with the others
      // suppressed.
      Throwable throwable = null;
      Iterator localIterator2 = this.shardCollectors.iterator(); while (localIterator2.hasNext()) { ObjectObjectCursor<String, ShardCollector> cursor = (ObjectObjectCursor)localIterator2.next();
        ShardCollector shardTupleCollector = (ShardCollector)cursor.value;
        try {
          shardTupleCollector.close();
        } catch (Throwable t) {
          if (throwable == null) throwable = t; else
            throwable.addSuppressed(t);
        }
      }
      this.shardCollectors.release();

      if (throwable != null)
        throw Throwables.propagate(throwable);
    }
    finally
    {
      // In the finally block, the uploader is released even when closing a collector throws.
      this.uploader.release();
    }
  }
  
  class ShardCollector implements Closeable, Flushable
  {
    /**
     * Maps a segment id string to its merged writer. It is cleared after each upload.
     */
    private final ObjectObjectScatterMap<String, TupleWriter> segmentOutputs = new ObjectObjectScatterMap();
    private final String jobId;
    private final DataId dataId;
    private final String sourceId;
    private final String[] nodeIds;
    private int bufferedCount;

    public ShardCollector(String jobId, DataId dataId  , String sourceId, String shardId) {
      this.jobId = jobId;
      this.dataId = dataId;
      this.sourceId = sourceId;
      // The node id is looked up once here, so later changes to the shard table do not reach an
      // existing collector.
      this.nodeIds = new String[] { SegmentPartitionerTupleCollectorManager.this.nodeIdByShard.get(shardId) };
    }

    int getBufferedCount()
    {
      return this.bufferedCount;
    }

    void add(TupleOutput... outputs) {
      for (TupleOutput output : outputs) {
        String segmentId = (String)output.getPath().get(1);
        int segmentIndex = this.segmentOutputs.indexOf(segmentId);
        if (segmentIndex < 0) {
          // A new merged writer takes the path of the first output seen for its segment, plus this
          // shard's node id.
          TupleWriter o = new TupleWriter(this.jobId, this.dataId, output.getPath(), this.sourceId, this.nodeIds);
          o.open(SegmentPartitionerTupleCollectorManager.this.getTupleSchema(), SegmentPartitionerTupleCollectorManager.this.createColumnStore(), PayloadKind.MERGED, 0, SegmentPartitionerTupleCollectorManager.this.getBufferManager());
          this.segmentOutputs.indexInsert(segmentIndex, segmentId, o);
          segmentIndex = this.segmentOutputs.indexOf(segmentId);
        }
        ((TupleWriter)this.segmentOutputs.indexGet(segmentIndex)).append((TupleWriter)output);
        // bufferedCount counts tuples, not outputs, and it is what addOutputs compares with
        // packetSize.
        this.bufferedCount += output.getNumTuples();
      }
    }

    @Override
    public void flush() {
      // With nothing buffered, no empty upload is sent.
      if (this.segmentOutputs.isEmpty()) return;
      List<TupleOutput> list = new ArrayList();
      this.segmentOutputs.iterator().forEachRemaining(segment -> list.add(segment.value));
      SegmentPartitionerTupleCollectorManager.this.uploader.upload(list);
      // Clearing drops the uploaded writers from the map, so close will not close them.
      this.segmentOutputs.clear();
      this.bufferedCount = 0;
    }

    @Override
    public void close() {
      Throwable throwable = null;
      for (ObjectCursor<TupleWriter> curson : this.segmentOutputs.values()) {
        TupleWriter output = (TupleWriter)curson.value;
        // Any writer still in the map at this point was never uploaded.
        SegmentPartitionerTupleCollectorManager.LOG.debug("[{}][{}][{}] An output in the hash partitioner was not uploaded, likely due to an execution error.", new Object[] { output.getJobId(), output.getSourceId(), output.getDataId() });
        try {
          output.close2();
        } catch (Throwable t) {
          if (throwable == null) throwable = t; else
            throwable.addSuppressed(t);
        }
      }
      this.segmentOutputs.release();

      if (throwable != null)
        throw Throwables.propagate(throwable);
    }
  }

}
