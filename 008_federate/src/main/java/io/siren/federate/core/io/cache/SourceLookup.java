package io.siren.federate.core.io.cache;

import io.siren.federate.core.planner.physical.ProjectField;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Looks up output targets, either all of them as a stream or the one at a given path, along with
 * the physical ProjectField nodes of the source.
 */
public interface SourceLookup {
    ProjectField[] getPhysicalNodes();

    Stream<? extends NodeTarget> streamOutputs();


    Optional<? extends NodeTarget> findOutput(List<String> path);
}
