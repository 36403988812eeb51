package io.siren.federate.core.io.partition;

import java.util.stream.Stream;

/**
 * The partitions of a staged data set.
 */
public interface Partitions {

    Stream<Partition> streamOutputs();
}
