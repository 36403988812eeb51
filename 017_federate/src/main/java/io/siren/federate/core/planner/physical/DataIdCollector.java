/*
 * Gathers the output data IDs of a node's direct inputs that produce data, failing if such an
 * input has none. JoinRel and ScanRel use it to tell their requests which input data they read.
 */
package io.siren.federate.core.planner.physical;

import io.siren.federate.core.io.data.DataId;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;

class DataIdCollector {

    private DataIdCollector() {
    }

    /**
     * Only direct inputs are checked, and inputs that are not DataProducingRel are skipped. When
     * no input qualifies, the result is an empty array.
     */
    public static DataId[] collectDataIds(RelNode root) {
        List<DataId> dataIds = new ArrayList<>();
        for (RelNode relNode : root.getInputs()) {
            if (relNode instanceof DataProducingRel) {
                DataProducingRel dataProducingRel = (DataProducingRel) relNode;
                DataId dataId = dataProducingRel.getDataOutputId()
                        .orElseThrow(() -> new IllegalArgumentException("Unable to get output data ID"));
                dataIds.add(dataId);
            }
        }
        return dataIds.toArray(new DataId[0]);
    }

}
