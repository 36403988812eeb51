/*
 * Routes each incoming tuple to a writer chosen by its shard hash and segment id, which are read
 * as int keys from the "_shard_id" and "_segment_id" columns. collect creates a two-level map of
 * writers lazily, the first time it sees each shard and each segment. collectOutputs then passes
 * each shard's writers to the manager in one addOutputs call and adds their tuple and byte totals
 * to this collector's counters. close closes any writers still held, keeping the first failure and
 * attaching later ones to it.
 */
package io.siren.federate.core.segment;

import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.google.common.base.Throwables;

import io.siren.federate.core.exchange.tuple.collector.AbstractTupleCollector;
import io.siren.federate.core.exchange.tuple.Tuple;
import io.siren.federate.core.merge.TupleWriter;
import io.siren.federate.core.vector.write.PayloadKind;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentPartitioner extends AbstractTupleCollector {
	
	  private static final Logger LOG = LoggerFactory.getLogger(SegmentPartitioner.class);
	  
	  /**
	   * These counters change only in collectOutputs, so they read zero until it runs.
	   */
	  private int tupleCount = 0;
	  private long byteCount = 0L;

	  private final int shardIdColumn;
	  private final int segmentIdColumn;
	  // One writer per segment, grouped by shard hash
	  private final IntObjectScatterMap<IntObjectScatterMap<TupleWriter>> shardSegments = new IntObjectScatterMap();
	  private final OutputFactory outputFactory;

	  public SegmentPartitioner(SegmentPartitionerTupleCollectorManager manager)
	  {
	    super(manager);
	    // Column positions are resolved once here rather than on every tuple.
	    this.shardIdColumn = manager.getTupleSchema().indexOf("_shard_id");
	    this.segmentIdColumn = manager.getTupleSchema().indexOf("_segment_id");
	    this.outputFactory = new OutputFactory();
	  }

	  @Override
	  public int getTupleCount()
	  {
	    return this.tupleCount;
	  }

	  @Override
	  public long getByteCount()
	  {
	    return this.byteCount;
	  }

	  @Override
	  public void onFinish()
	  {
	  }

	  @Override
	  public void collect(Tuple tuple)
	    throws IOException
	  {
	    int shardHash = (int)tuple.getValue(this.shardIdColumn);
	    int segmentId = (int)tuple.getValue(this.segmentIdColumn);

	    // HPPC's indexOf returns a negative slot when the key is absent, and indexInsert takes
	    // that negative value as the place to insert. The lookup is repeated afterwards to get the
	    // real slot for indexGet.
	    int shardIndex = this.shardSegments.indexOf(shardHash);
	    if (shardIndex < 0) {
	      this.shardSegments.indexInsert(shardIndex, shardHash, new IntObjectScatterMap());
	      shardIndex = this.shardSegments.indexOf(shardHash);
	    }
	    IntObjectScatterMap<TupleWriter> segments = (IntObjectScatterMap)this.shardSegments.indexGet(shardIndex);

	    int segmentIndex = segments.indexOf(segmentId);
	    if (segmentIndex < 0) {
	      // A writer is created and opened only the first time a given (shard, segment) pair
	      // appears.
	      segments.indexInsert(segmentIndex, segmentId, this.outputFactory.createOutput(shardHash, segmentId));
	      segmentIndex = segments.indexOf(segmentId);
	    }
	    ((TupleWriter)segments.indexGet(segmentIndex)).writeTuple(tuple);
	  }

	  @Override
	  public void collectOutputs()
	  {
	    for (ObjectCursor<IntObjectScatterMap<TupleWriter>> shard : this.shardSegments.values()) {
	      TupleWriter[] outputs = (TupleWriter[])((IntObjectScatterMap)shard.value).values().toArray(TupleWriter.class);
	      this.tupleCount += Arrays.stream(outputs).mapToInt(output -> output.getNumTuples()).sum();
	      this.byteCount += Arrays.stream(outputs).mapToLong(output -> output.getSize()).sum();
	      // All writers of one shard go to the manager in a single call. Its addOutputs takes the
	      // shard from the first output's path only, so the calls must not mix shards.
	      this.manager.addOutputs(outputs);
	      ((IntObjectScatterMap)shard.value).release();
	    }
	  }

	  @Override
	  public void close()
	  {
	    // Every writer still gets its close2 attempt: the first failure is kept and later ones are
	    // attached as suppressed.
	    Throwable throwable = null;
	    for (ObjectCursor<IntObjectScatterMap<TupleWriter>> shard : this.shardSegments.values()) {
	      for (ObjectCursor<TupleWriter> cursor : ((IntObjectScatterMap)shard.value).values()) {
	        TupleWriter output = (TupleWriter)cursor.value;
	        try
	        {
	          if (output != null) {
	            LOG.debug("[{}][{}][{}] An output in the segment partitioner was not uploaded, likely due to an execution error.", new Object[] { output.getJobId(), output.getSourceId(), output.getDataId() });
	            output.close2();
	          }
	        } catch (Throwable e) {
	          if (throwable == null) throwable = e; else
	            throwable.addSuppressed(e);
	        }
	      }
	      ((IntObjectScatterMap)shard.value).release();
	    }
	    this.shardSegments.release();

	    if (throwable != null)
	      throw Throwables.propagate(throwable);
	  }

	  private class OutputFactory
	  {
	    OutputFactory()
	    {
	    }

	    TupleWriter createOutput(int shardHash, int segmentId)
	    {
	      // The path is [shardHash, segmentId] as strings. The manager reads element 0 as the
	      // shard and element 1 as the segment. No node ids are set here.
	      TupleWriter output = new TupleWriter(SegmentPartitioner.this.manager.getJobId(), SegmentPartitioner.this.manager.getDataId(), Arrays.asList(new String[] { Integer.toString(shardHash), Integer.toString(segmentId) }), SegmentPartitioner.this.manager.getSourceId(), null);
	      output.open(SegmentPartitioner.this.manager.getTupleSchema(), ((SegmentPartitionerTupleCollectorManager)SegmentPartitioner.this.manager).createColumnStore(), PayloadKind.DIRECT, 2048, SegmentPartitioner.this.manager.getBufferManager());
	      return output;
	    }
	  }

}
