/*
 * Runs several transform actions in turn against the same source and target maps, building each
 * from one configuration and sharing one set of managed source property names. Actions that read
 * only the source run first, followed by those that also read the record being built, so the later
 * group can see outputs written by the earlier one.
 */
package io.siren.federate.connector.ingestion.transform;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CompositeTransformAction implements TransformAction {

    private final List<TransformAction> actions;

    CompositeTransformAction(Collection<TransformConfiguration> transformConfigurationList, Set<String> managedSourceProperties) {
        List<TransformAction> finalComponents = new ArrayList<>();
        List<TransformAction> targetComponents = new ArrayList<>();
        transformConfigurationList.forEach(transformConfiguration -> {
            TransformAction transformAction = TransformAction.createAction(transformConfiguration, managedSourceProperties);
            if (transformAction.hasTargets()) {
                targetComponents.add(transformAction);
            } else {
                finalComponents.add(transformAction);
            }
        });
        // Appending the target-reading group after the others keeps each group in configuration
        // order, while making sure source-only outputs exist before any action reads them from the
        // target.
        finalComponents.addAll(targetComponents);

        this.actions = Collections.unmodifiableList(finalComponents);
    }

    @Override
    public void apply(Map<String, Object> from, Map<String, Object> to) {
        actions
            .forEach(next -> next.apply(from, to));
    }

    @Override
    public boolean hasTargets() {
        // True as soon as any component reads from the target; an empty composite reports false.
        for (TransformAction component : actions) {
            if (component.hasTargets()) {
                return true;
            }
        }
        return false;
    }
}
