package io.siren.federate.core.io.data.tuple;

/**
 * The tuple batches of one input segment, in order.
 */
public interface SegmentTuples extends Iterable<TupleBatch> {
}
