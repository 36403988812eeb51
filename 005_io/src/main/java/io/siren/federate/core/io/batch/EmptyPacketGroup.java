/*
 * A packet group with no packets that still reports the projected fields it was given, so a result
 * with no rows keeps its columns; every size and count is zero.
 */
package io.siren.federate.core.io.batch;

import io.siren.federate.core.planner.elasticsearch.ProjectField;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmptyPacketGroup implements PacketGroup {
    private final ProjectField[] fields;

    public EmptyPacketGroup(ProjectField[] fields) {
        this.fields = fields;
    }

    @Override
    public ProjectField[] getFields() {
        return fields;
    }

    @Override
    public List<String> getPath() {
        // No path is kept, so callers reading the path of an empty group must handle null.
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public int sizeInBytes() {
        return 0;
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public Iterator<Packet> iterator() {
        return Collections.emptyIterator();
    }
}
