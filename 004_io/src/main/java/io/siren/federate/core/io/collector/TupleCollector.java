package io.siren.federate.core.io.collector;

import io.siren.federate.core.io.tuple.Tuple;

import java.io.Closeable;
import java.io.IOException;

import org.apache.arrow.vector.types.pojo.Schema;

/**
 * Collects tuples for a {@link TupleCollectorManager}.
 *
 */
public interface TupleCollector extends CancelListener, Closeable {

  /**
   * close here declares no IOException, narrowing Closeable.close, so callers need not catch it.
   */
  Schema getSchema();

  /**
   * @return number of tuples.
   */
  int getTupleCount();

  /**
   * Returns the number of bytes consumed by this collector.
   *
   * @return byte size of all data published by this collector
   */
  long getTotalBytes();

  /**
   * Ensures that this collector is ready for data collection with the provided tuple.
   *
   * @param context       Query context and tuple.
   * @throws IOException
   */
  void open(Tuple context) throws IOException;


  /**
   * Prompts the collector to release collected resources without closing
   * the collector.
   */
  void flush();

  /**
   * Prompts the collector to release collector resources.
   */
  void close();

}
