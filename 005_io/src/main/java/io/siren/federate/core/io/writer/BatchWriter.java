/*
 * An output batch filled one tuple at a time that also reports its written byte count.
 */
package io.siren.federate.core.io.writer;

import io.siren.federate.core.io.data.OutputBatch;
import io.siren.federate.core.io.tuple.Tuple;

import java.io.IOException;

public interface BatchWriter extends OutputBatch {

    void write(Tuple batch) throws IOException;

    long bytesWritten();
}
