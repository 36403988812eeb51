/*
 * Applies a function to a single input value and writes the result under the output key. The
 * source variant reads that value from the original record. The target variant reads it from the
 * record being built, so it can transform a value that an earlier action wrote.
 */
package io.siren.federate.connector.ingestion.transform;

import java.util.Map;
import java.util.Objects;

abstract class ValueTransform extends TransformAction.AbstractTransformAction {
    protected final String inputKey;

    private ValueTransform(InputPair inputPair, TransformFunction transformFunction, String output) {
        super(transformFunction, output);
        this.inputKey = Objects.requireNonNull(inputPair, "The inputPair parameter cannot be null.").getValue();
    }

    @Override
    public void apply(Map<String, Object> from, Map<String, Object> to) {
        Object oldValue = from.get(inputKey);
        // A missing or null input skips the function and leaves the output unchanged; a null
        // result likewise writes nothing.
        if (oldValue == null) {
            return;
        }
        Object newValue = this.function.applyToValue(oldValue);
        if (newValue != null) {
            to.put(this.outputKey, newValue);
        }
    }

    final static class SourceValueTransform extends ValueTransform {

        SourceValueTransform(InputPair inputPair, TransformFunction transformFunction, String output) {
            super(inputPair, transformFunction, output);
        }

        @Override
        public void apply(Map<String, Object> from, Map<String, Object> to) {
            super.apply(from, to);
        }

        @Override
        public boolean hasTargets() {
            return false;
        }
    }

    final static class TargetValueTransform extends ValueTransform {

        TargetValueTransform(InputPair inputPair, TransformFunction transformFunction, String output) {
            super(inputPair, transformFunction, output);
        }

        @Override
        public void apply(Map<String, Object> from, Map<String, Object> to) {
            // Passing to as both arguments makes the base apply read its input from the record
            // being built.
            super.apply(to, to);
        }

        @Override
        public boolean hasTargets() {
            return true;
        }
    }
}
