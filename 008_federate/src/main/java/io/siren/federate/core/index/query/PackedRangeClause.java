package io.siren.federate.core.index.query;

/**
 * The bounds, inclusive and in the packed form of the field's points, of one range that an input
 * row allows for the field.
 */
public record PackedRangeClause(byte[] lowerPoint, byte[] upperPoint) {
}
