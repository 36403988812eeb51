package io.siren.federate.core.io.unsafe.reader;

/**
 * Random access to the short values of a column, by position.
 */
public interface UnsafeShortReader {

    short read(int index);
}
