/*
 * Narrows a data source so that its groups, streamed or looked up by path, are packet groups, and
 * adds an emptiness check.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.io.data.DataSource;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface PacketSource extends DataSource {

    @Override
    Stream<? extends PacketGroup> groups();

    @Override
    Optional<? extends PacketGroup> group(List<String> path);

    boolean isEmpty();
}
