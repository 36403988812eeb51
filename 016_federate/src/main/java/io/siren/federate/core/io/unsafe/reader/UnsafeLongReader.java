package io.siren.federate.core.io.unsafe.reader;

/**
 * Random access to the long values of a column, by position.
 */
public interface UnsafeLongReader {

    long read(int index);
}
