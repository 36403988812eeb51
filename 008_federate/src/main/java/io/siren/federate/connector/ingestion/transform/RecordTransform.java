/*
 * Turns a source record map into an output record map according to a list of transform
 * configurations. The factory builds one action, or a composite for several configurations, and
 * collects the source property names those actions consume. The managed transform copies every
 * other property unchanged and then lets the action write its outputs. Without configurations,
 * records pass through as they are.
 */
package io.siren.federate.connector.ingestion.transform;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FunctionalInterface
public interface RecordTransform {

    Map<String, Object> transform(Map<String, Object> source);

    static RecordTransform createRecordTransform(List<TransformConfiguration> transformConfigs) {
        if (transformConfigs == null || transformConfigs.isEmpty()) {
            return PassThroughRecordTransform.INSTANCE;
        }

        // Filled by createAction as a side effect, so it is complete before ManagedRecordTransform
        // receives it.
        Set<String> managedSourceProperties = new HashSet<>();
        TransformAction component;
        if (transformConfigs.size() == 1) {
            component = TransformAction.createAction(transformConfigs.get(0), managedSourceProperties);
        } else {
            component = new CompositeTransformAction(transformConfigs, managedSourceProperties);
        }
        return new ManagedRecordTransform(managedSourceProperties, component);
    }

    final class PassThroughRecordTransform implements RecordTransform {

        final static PassThroughRecordTransform INSTANCE = new PassThroughRecordTransform();

        private PassThroughRecordTransform() {
        }

        @Override
        public Map<String, Object> transform(Map<String, Object> source) {
            // Returns the same map instance it was given.
            return source;
        }
    }

    final class ManagedRecordTransform implements RecordTransform {
        private final Set<String> managedProperties;
        private final TransformAction transformAction;

        private ManagedRecordTransform(Set<String> managedProperties, TransformAction parentTransformAction) {
            this.managedProperties = managedProperties;
            this.transformAction = parentTransformAction;
        }

        @Override
        public Map<String, Object> transform(Map<String, Object> source) {
            // Unmanaged properties keep their source order, and transform outputs are added after
            // them or replace a copied value with the same key.
            Map<String, Object> to = new LinkedHashMap<>();
            source.forEach((property, value) -> {
                if (!managedProperties.contains(property)) {
                    // copy only non-managed properties
                    to.put(property, value);
                }
            });
            // The original record is passed as from, so actions can still read the consumed
            // properties that were left out of the output.
            transformAction.apply(source, to);
            return to;
        }
    }
}
