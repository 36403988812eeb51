package io.siren.federate.core.planner.aqp.rules;

import java.util.HashSet;
import java.util.Set;

import io.siren.federate.core.planner.aqp.logical.FederatedRelNode;
import io.siren.federate.core.planner.aqp.logical.LogicalJoin;
import io.siren.federate.core.planner.aqp.logical.PlanInspector;

/**
 * A {@link PlanRule} that checks the on conditions of a join for fields
 *   of the {@code federate_object} type.
 *
 * <p>Warning: For sub-objects (parent.child), the join is forbidden
 *    if the parent is one of the runtime fields of object type.
 */
public class ObjectJoinConditionRule extends FederateObjectRule {
    @Override
    public boolean matches(FederatedRelNode node) {
        return node instanceof LogicalJoin;
    }

    /**
     * @throws IllegalArgumentException in case of errors, see {@link #checkJoinField} and {@link PlanInspector.JoinFieldRef}
     */
    @Override
    public FederatedRelNode apply(FederatedRelNode node) {

        // Collects and deduplicate error message for all the join fields
        var join = (LogicalJoin) node;
        // Names come from every scan under the join, so an object field found on either side
        // blocks that name as a key on both sides.
        var objectNames = ObjectFieldCollector.collectRuntimeObjectFields(join);
        // A set, so a message produced for both sides of the same key appears only once.
        var errors = new HashSet<String>();
        var joinRefs = PlanInspector.JoinFieldRef.collectFrom(join);
        joinRefs.forEach(ref -> {
            checkJoinField(ref.getLeft().getName(), objectNames, errors);
            checkJoinField(ref.getRight().getName(), objectNames, errors);
        });
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid join condition: " + String.join(", ", errors)
            );
        }
        return node;
    }

    private void checkJoinField(String fieldName, Set<String> objectNames, Set<String> errors) {
        // Splits at the first dot only: "obj.a.b" gives ["obj", "a.b"]. Any depth below a runtime
        // object field is therefore rejected, while a name without a dot is compared whole.
        String[] parts = fieldName.split("\\.", 2);
        if (objectNames.contains(parts[0])) {
            if (parts.length == 2) {
                errors.add("unable to join on the field [%s] based on [%s] with type [%s]"
                        .formatted(fieldName, parts[0], "federate_object"));
            } else {
                errors.add("unable to join on the field [%s] with type [%s]"
                        .formatted(fieldName, "federate_object"));
            }
        }
    }
}
