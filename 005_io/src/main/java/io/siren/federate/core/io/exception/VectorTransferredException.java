package io.siren.federate.core.io.exception;

/**
 * Thrown when a vector is used after its buffers were transferred to another vector.
 */
public class VectorTransferredException extends IllegalStateException {

    public VectorTransferredException(Class<?> vectorClass) {
        super("The buffers of this " + vectorClass.getSimpleName() + " have already been transferred");
    }
}
