package io.siren.federate.core.vector.read;

/**
 * Position of a value in a vector: its index, counted from zero.
 */
public class Cursor extends CursorBase {
    public int index;
}
