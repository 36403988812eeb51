package io.siren.federate.connector.ingestion.transform;

import java.util.Map;
import java.util.Objects;

/**
 * Transform function with a single input.
 */
abstract class SingleInputTransform extends Transforms.Transform {

    /**
     * The input field. It cannot be null for the construction of the transform but might be null when applyed.
     * The transform will do nothing in this case.
     */
    protected final String inputField;

    /**
     * The constructor is private, so only the two nested classes can extend this class. Only the
     * pair is checked for null; the field name it carries may still be null.
     */
    private SingleInputTransform(final InputPair inputPair, final TransformFunction transformFunction, final String output) {
        super(transformFunction, output);
        this.inputField = Objects.requireNonNull(inputPair, "The inputPair parameter cannot be null.").getField();
    }

    @Override
    public void transform(final Map<String, Object> from, final Map<String, Object> target) {
        // For CopyTransform this is the source document, and for InPlaceTransform it is the
        // target.
        final Object oldValue = from.get(inputField);
        if (oldValue == null) {
            return;
        }
        final Object newValue = this.transformFunction.applyToValue(oldValue);
        // A null result leaves any existing output value untouched.
        if (newValue != null) {
            target.put(this.output, newValue);
        }
    }

    /**
     * Transform function that reads its single input from the source document.
     */
    static final class CopyTransform extends SingleInputTransform {

        CopyTransform(final InputPair inputPair, final TransformFunction transformFunction, final String output) {
            super(inputPair, transformFunction, output);
        }

        @Override
        public void transform(final Map<String, Object> source, final Map<String, Object> target) {
            super.transform(source, target);
        }

        @Override
        public boolean isInPlace() {
            return false;
        }

    }

    /**
     * Transform function that reads its single input from the target document.
     */
    static final class InPlaceTransform extends SingleInputTransform {

        InPlaceTransform(final InputPair inputPair, final TransformFunction transformFunction, final String output) {
            super(inputPair, transformFunction, output);
        }

        @Override
        public void transform(final Map<String, Object> source, final Map<String, Object> target) {
            // Reads from and writes to the target. If output equals the input field, the value is
            // replaced in place.
            super.transform(target, target);
        }

        @Override
        public boolean isInPlace() {
            return true;
        }

    }
}
