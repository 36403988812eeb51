/*
 * Manager kind targeting cluster nodes; the factory hands it sorted resolved node ids.
 */
package io.siren.federate.core.tuple.manager;

public interface NodeTupleCollectorManager extends TupleCollectorManagerBase {
    void setTargetNodes(String[] targetNodes);

    String[] getTargetNodes();
}
