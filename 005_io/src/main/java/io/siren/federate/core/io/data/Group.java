package io.siren.federate.core.io.data;

import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.util.List;

/**
 * The data of a partition path, with the fields of its rows.
 */
public interface Group {

    ProjectField[] getFields();

    List<String> getPath();
}
