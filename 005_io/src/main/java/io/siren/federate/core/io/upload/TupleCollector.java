/*
 * One collector of a manager: it takes tuples through uploadTo, reports packets and bytes
 * uploaded, and is finished, cancelled and closed separately.
 */
package io.siren.federate.core.io.upload;

import java.io.Closeable;
import java.io.IOException;

import io.siren.federate.core.io.tuple.Tuple;

import org.apache.arrow.vector.types.pojo.Schema;

public interface TupleCollector extends CancelListener, Closeable {

    Schema getSchema();

    int getPacketCount();

    long getBytesUploaded();

    void uploadTo(Tuple tuple) throws IOException;

    void finish();

    @Override
    void close();
}
