/*
 * Holds the node selection and three flags that choose which statistics sections each node
 * reports. The flags default to false, so a request asks for nothing until all or a setter turns
 * sections on.
 */
package io.siren.federate.core.action.admin.cluster.nodestats;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class NodesStatsRequest extends BaseNodesRequest<NodesStatsRequest> {

    private boolean planner;
    private boolean memory;
    private boolean cache;

    public NodesStatsRequest(String... nodesIds) {
        super(nodesIds);
    }

    /**
     * Reads the three flags after the base node selection, in writeTo's order of planner, memory,
     * cache; reordering either side would swap sections on the receiving node.
     */
    public NodesStatsRequest(StreamInput in) throws IOException {
        super(in);
        planner = in.readBoolean();
        memory = in.readBoolean();
        cache = in.readBoolean();
    }

    /**
     * Turns on every section and returns this request so calls can chain; none does the reverse.
     */
    public NodesStatsRequest all() {
        this.planner = true;
        this.memory = true;
        this.cache = true;
        return this;
    }

    public NodesStatsRequest none() {
        this.planner = false;
        this.memory = false;
        this.cache = false;
        return this;
    }

    public boolean isPlanner() {
        return planner;
    }

    public NodesStatsRequest setPlanner(boolean planner) {
        this.planner = planner;
        return this;
    }


    public boolean isMemory() {
        return memory;
    }

    public NodesStatsRequest setMemory(boolean memory) {
        this.memory = memory;
        return this;
    }

    public boolean isCache() {
        return cache;
    }

    public NodesStatsRequest setCache(boolean cache) {
        this.cache = cache;
        return this;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(planner);
        out.writeBoolean(memory);
        out.writeBoolean(cache);
    }
}
