package io.siren.federate.core.vector.read;

/**
 * Base type of the positions that a {@link Reader} seeks to and reads at.
 */
public abstract class CursorBase {
}
