package io.siren.federate.core.io.cache;

import io.siren.federate.core.planner.physical.ProjectField;

/**
 * Exposes the projected fields, as a ProjectField array, of one output target.
 */
public interface NodeTarget {
    ProjectField[] getNodes();
}
