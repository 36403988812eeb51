package io.siren.federate.core.vector.write;

/**
 * The kind of payload a tuple output writes.
 */
public enum PayloadKind {
    DIRECT,
    BROADCAST,
    PARTITIONED,
    MERGED,
    ADDRESSED;

    /**
     * Gives the capacity of the next buffer from the capacity of the current one.
     */
    public interface GrowingStrategy {
        int newCapacity(int oldCapacity);
    }
}
