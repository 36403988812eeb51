package io.siren.federate.core.vector.read;

/**
 * How the values of a column are laid out in its buffers.
 */
public class ColumnEncoding {
    /**
     * The ordinal is written in packet headers, so the order must not change.
     */
    public enum Cardinality {
        FIXED,
        GROWING,
        SINGLE_VALUED
    }

    private final Cardinality cardinality;

    public ColumnEncoding(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public Cardinality getEncoding() {
        return getCardinality();
    }
}
