package io.siren.federate.core.io.data;

import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Data split into groups, one per partition path, that share the same fields.
 */
public interface DataSource {

    ProjectField[] getFields();

    Stream<? extends Group> groups();

    Optional<? extends Group> group(List<String> path);
}
