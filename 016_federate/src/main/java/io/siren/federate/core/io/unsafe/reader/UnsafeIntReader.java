package io.siren.federate.core.io.unsafe.reader;

/**
 * Random access to the int values of a column, by position.
 */
public interface UnsafeIntReader {

    int read(int index);
}
