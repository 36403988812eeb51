/*
 * Contract for reading a column whose values come back as long, either by cursor position through
 * valueAt or in order through an Accessor created on each call.
 */
package io.siren.federate.core.vector.read;

import java.io.IOException;

public interface Reader<C extends CursorBase> {
    String getName();

    int getValueCount();

    Reader.Accessor createAccessor();

    interface Accessor<C extends CursorBase> {

        boolean hasNext();

        long readValue() throws IOException;

        C current();

        void seek(C cursor) throws IOException;

        void reset() throws IOException;
    }

    long valueAt(C cursor);
}
