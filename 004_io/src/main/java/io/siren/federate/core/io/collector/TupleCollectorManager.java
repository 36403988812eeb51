package io.siren.federate.core.io.collector;

import io.siren.federate.core.io.tuple.buffer.TupleBuffer;

import java.io.Closeable;

import org.apache.arrow.vector.types.pojo.Schema;
import org.elasticsearch.common.settings.Settings;

/**
 * This interface specifies the methods needed to prepare and manage the
 * {@link TupleCollector}s used for data collection.
 *
 */
public interface TupleCollectorManager extends Closeable {

  /**
   * The factory calls this right after construction, before partitions, target nodes or search
   * shards are set.
   */
  void configure(Settings settings);

  Schema getSchema();

  /**
   * Returns a tuple collector that can be used for data collection.
   * @return a tuple collector.
   */
  TupleCollector getCollector();

  void setBuffers(TupleBuffer[] buffers);

  void addBuffer(TupleBuffer buffer);

  int getNumPartitions();

  long getTotalBytes();

  /**
   * Prepare all preliminary steps needed for collection in here
   */
  void start();

  /**
   * Stops the collection.
   */
  void stop();

  /**
   * Narrows Closeable.close so it declares no IOException.
   */
  void close();

}
