/*
 * Nodes request with three flags that choose which stats sections (planner, memory, cache) each
 * node gathers. The flags are sent after the base nodes-request fields.
 */
package io.siren.federate.core.nodestats;

import java.io.IOException;

import org.elasticsearch.action.support.nodes.BaseNodesRequest;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;

public class NodeStatsRequest extends BaseNodesRequest<NodeStatsRequest> {

  /**
   * All three flags default to false, so a request sent without enableAll or a setter asks for
   * none of the three sections.
   */
  private boolean planner;
  private boolean memory;
  private boolean cache;

  public NodeStatsRequest() {
  }

  public NodeStatsRequest(String... nodesIds) {
    super(nodesIds);
  }

  /**
   * The setters and enableAll/disableAll return this, so calls can be chained.
   */
  public NodeStatsRequest enableAll() {
    planner = true;
    memory = true;
    cache = true;
    return this;
  }

  public NodeStatsRequest disableAll() {
    planner = false;
    memory = false;
    cache = false;
    return this;
  }

  public boolean getPlanner() {
    return planner;
  }

  public NodeStatsRequest setPlanner(boolean planner) {
    this.planner = planner;
    return this;
  }

  public boolean getMemory() {
    return memory;
  }

  public NodeStatsRequest setMemory(boolean memory) {
    this.memory = memory;
    return this;
  }

  public boolean getCache() {
    return cache;
  }

  public NodeStatsRequest setCache(boolean cache) {
    this.cache = cache;
    return this;
  }

  /**
   * Reads the flags in the same order writeTo writes them: planner, memory, cache.
   */
  @Override
  public void readFrom(StreamInput in) throws IOException {
    super.readFrom(in);
    planner = in.readBoolean();
    memory = in.readBoolean();
    cache = in.readBoolean();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    super.writeTo(out);
    out.writeBoolean(planner);
    out.writeBoolean(memory);
    out.writeBoolean(cache);
  }
}
