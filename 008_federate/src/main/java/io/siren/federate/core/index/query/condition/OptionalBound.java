package io.siren.federate.core.index.query.condition;

/**
 * Which bounds of a join condition may be missing: a document whose value for that side is
 * missing is then not excluded by the condition. Parsing upper-cases the value of
 * allow_missing_bound before the lookup.
 */
public enum OptionalBound {
    NONE, LEFT, RIGHT, BOTH;

    /**
     * A missing bound only makes sense for a comparison: an equality needs both values.
     */
    public boolean isCompatibleWith(Operator operator) {
        return this == NONE || operator != Operator.EQ;
    }
}
