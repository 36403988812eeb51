/*
 * Builds the join references kept by a point-in-time context for a plan whose root is a ScanRel.
 * Each direct input that is a NestedLoopJoin adds its output data ID, keyed by input position.
 * These IDs are paired with the planner type of each non-internal scan field. PlannerJob calls
 * this on a first point-in-time request's task relation and stores null when the result is empty.
 */
package io.siren.federate.core.planner.execution.job;

import io.siren.federate.core.io.cache.DataId;
import io.siren.federate.core.planner.physical.NestedLoopJoin;
import io.siren.federate.core.planner.physical.ProjectField;
import io.siren.federate.core.planner.physical.ScanRel;
import io.siren.federate.core.planner.search.elasticsearch.ElasticsearchTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;

public class JoinRefsExtractor {

    private JoinRefsExtractor() {}

    /**
     * Extracts join table references from a given RelNode.
     *
     * @param node the RelNode to extract join references from
     * @return an Optional containing the JoinRefs if available, otherwise an empty Optional
     */
    public static Optional<PitExecutionContext.JoinRefs> extractJoinRefs(final RelNode node) {
        if (node instanceof ScanRel joinRel) {
            final Map<Integer, DataId> dataIds = new HashMap<>();
            for (int path = 0; path < node.getInputs().size(); path++) {
                RelNode child = node.getInput(path);
                if (child instanceof NestedLoopJoin vectorizedHashInnerJoinTaskRel) {
                    // A join input lacking an output data ID aborts the whole extraction instead
                    // of being skipped.
                    DataId dataId = vectorizedHashInnerJoinTaskRel.getDataOutputId().orElseThrow(() ->
                            new IllegalArgumentException("Unable to get output data ID")
                    );
                    // For inputs [scan, join, join] the map becomes {1: id1, 2: id2}.
                    dataIds.put(path, dataId);
                }
            }
            // A non-ScanRel node, or one with no join inputs, returns empty.
            if (!dataIds.isEmpty()) {
                // Collectors.toMap throws IllegalStateException if two kept fields share a name.
                final Map<String, RelDataType> plannerTypes = Arrays.stream(joinRel.createFieldNodes())
                        .filter(f -> !ElasticsearchTable.isInternalField(f.getName2()))
                        .collect(Collectors.toMap(ProjectField::getName2, e -> joinRel.getFieldType(e.getName2())));
                return Optional.of(new PitExecutionContext.JoinRefs(dataIds, plannerTypes));
            }
        }

        return Optional.empty();
    }
}
