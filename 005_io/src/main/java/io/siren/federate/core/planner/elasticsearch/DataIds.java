/*
 * Gathers the data output ids of a relation's direct NestedLoopJoinRel inputs into an array, in
 * input order, and skips every other input type. A relation without such inputs yields an empty
 * array, and a nested loop join without an id raises IllegalArgumentException.
 */
package io.siren.federate.core.planner.elasticsearch;

import io.siren.federate.core.data.DataId;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;

class DataIds {

    private DataIds() {}

    public static DataId[] collectInputDataIds(RelNode node) {
        List<DataId> dataIds = new ArrayList<>();

        for (RelNode child : node.getInputs()) {
            if (child instanceof NestedLoopJoinRel) {
                DataId dataId = ((NestedLoopJoinRel) child).getDataOutputId()
                        .orElseThrow(() -> new IllegalArgumentException("Unable to get output data ID"));
                dataIds.add(dataId);
            }
        }

        return dataIds.toArray(new DataId[0]);
    }
}
