package io.siren.federate.connector;

/**
 * An execution context together with the index leaves it runs over.
 */
public final class ExecutionContextWithLeaves<C, L> {

    private final C context;
    private final L leaves;

    private ExecutionContextWithLeaves(C context, L leaves) {
        this.context = context;
        this.leaves = leaves;
    }

    public static <C, L> ExecutionContextWithLeaves<C, L> of(C context, L leaves) {
        return new ExecutionContextWithLeaves<>(context, leaves);
    }
}
