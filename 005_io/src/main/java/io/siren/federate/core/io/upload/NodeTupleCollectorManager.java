/*
 * Collector manager whose output goes to a settable array of target nodes.
 */
package io.siren.federate.core.io.upload;

public interface NodeTupleCollectorManager extends TupleCollectorManager {

    void setTargetNodes(String[] targetNodes);

    String[] getTargetNodes();
}
